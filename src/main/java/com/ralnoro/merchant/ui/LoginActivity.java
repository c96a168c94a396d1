/*
 * Runs the login screen. When the "merchant_auth" preferences already hold a non-empty token, it
 * installs that token on the API client and jumps straight to the main screen. Otherwise it shows
 * a username/password form, calls the login API and saves the returned token and merchant profile
 * into the same preferences before opening the main screen. It also installs crash logging on
 * creation. It checks for updates silently on creation, manually when the version label is tapped,
 * and checks for a pending install on every resume.
 */
package com.ralnoro.merchant.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnoro.merchant.MainActivity;
import com.ralnoro.merchant.R;
import com.ralnoro.merchant.api.ApiClient;
import com.ralnoro.merchant.util.UpdateManager;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText etUsername, etPassword;
    private TextView tvToggleEye, tvVersion;
    private Button btnLogin;
    private ProgressBar pbLogin;
    /**
     * Starts false, so the first tap on the eye switches the field to the visible variant.
     */
    private boolean isPasswordVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        // 检查是否有待安装的更新包
        UpdateManager.getInstance().checkPendingInstall(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 记录运行时异常后交还系统默认处理（结束进程），不带着残缺状态继续运行
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            throwable.printStackTrace();
            android.util.Log.e("RT_LOGIN_CRASH", "登录页捕获后台异常: " + throwable.getMessage(), throwable);
            // Handing the exception to the saved handler lets the system end the process. If no
            // handler was saved, the exception is only logged.
            if (systemHandler != null) systemHandler.uncaughtException(thread, throwable);
        });

        // Runs a nested loop on the main looper, so exceptions thrown while handling main-thread
        // messages surface in this catch. There they are logged and shown in a toast, then
        // rethrown to reach the default handler above. The while loop restarts the nested loop
        // only if it returns without throwing.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            while (true) {
                try {
                    android.os.Looper.loop();
                } catch (Throwable e) {
                    e.printStackTrace();
                    android.util.Log.e("RT_LOGIN_CRASH", "登录页拦截主线程异常: " + e.getMessage(), e);
                    
                    // The toast is wrapped separately so a failure while showing it cannot replace
                    // the original exception that is rethrown next.
                    try {
                        Toast.makeText(LoginActivity.this, 
                            "提示: " + e.getMessage(), 
                            Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {}
                    throw e;
                }
            }
        });

        try {
            // 如果之前已经登录过，直接跳转主界面
            SharedPreferences sp = getSharedPreferences("merchant_auth", MODE_PRIVATE);
            String token = sp.getString("token", "");
            // Returning here skips setContentView and all view setup. An empty token, including
            // one saved after a login response without a token, leads to the login form again.
            if (!token.isEmpty()) {
                ApiClient.getInstance().setAuthToken(token);
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }

            setContentView(R.layout.activity_login);

            etUsername    = findViewById(R.id.etUsername);
            etPassword    = findViewById(R.id.etPassword);
            tvToggleEye   = findViewById(R.id.tvToggleEye);
            btnLogin      = findViewById(R.id.btnLogin);
            pbLogin       = findViewById(R.id.pbLogin);
            tvVersion     = findViewById(R.id.tvVersion);

            // 渲染版本号
            tvVersion.setText("\uD83D\uDCF1 RT创客代理 · v1.8.6 (点击检测升级)");

            // 眼睛交互切换明文与密文
            tvToggleEye.setOnClickListener(v -> {
                isPasswordVisible = !isPasswordVisible;
                if (isPasswordVisible) {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    tvToggleEye.setText("\uD83D\uDD12");
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    tvToggleEye.setText("\uD83D\uDC41");
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // current text.
                etPassword.setSelection(etPassword.getText().length());
            });

            // The callbacks in doLogin use these view fields, so the listener is attached only
            // after they are bound.
            btnLogin.setOnClickListener(v -> doLogin());

            // 点击版本号手动检测升级
            tvVersion.setOnClickListener(v -> UpdateManager.getInstance().checkUpdate(this, true));

            // 进入登录页时静默检测版本升级
            UpdateManager.getInstance().checkUpdate(this, false);
        } catch (Throwable initError) {
            // Any failure during setup is only logged. The screen stays with whatever views were
            // set up before the failure.
            initError.printStackTrace();
            android.util.Log.e("RT_LOGIN_INIT", "登录页初始化异常: " + initError.getMessage(), initError);
        }
    }

    /**
     * Validates the trimmed inputs, then disables the button and shows the spinner while the
     * request runs, which blocks repeat submissions. Both callbacks undo this before doing
     * anything else.
     */
    private void doLogin() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (username.isEmpty()) {
            Toast.makeText(this, "请输入商户号或账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        btnLogin.setEnabled(false);
        pbLogin.setVisibility(View.VISIBLE);

        ApiClient.getInstance().login(username, password, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnLogin.setEnabled(true);
                pbLogin.setVisibility(View.GONE);

                // A response without a code is treated as 200, so it is handled as a success.
                int code = response.optInt("code", 200);
                if (code == 200) {
                    JSONObject data = response.optJSONObject("data");
                    
                    // 提取登录令牌
                    String token = "";
                    if (data != null) {
                        token = data.optString("token", "");
                    }

                    // 从登录返回体中提取商户基础信息
                    String tenantId = data != null ? data.optString("tenantId", username) : username;
                    String shopName = data != null ? data.optString("shopName", "RT创客代理 · 官方代销中心") : "RT创客代理 · 官方代销中心";
                    // Takes "contactEmail" first, then "email", then an empty string.
                    String contactEmail = data != null ? data.optString("contactEmail", data.optString("email", "")) : "";
                    // An email containing this fixed substring is stored as empty instead.
                    if (contactEmail != null && contactEmail.contains("@ralnoro")) contactEmail = "";
                    String payeeName = data != null ? data.optString("payeeName", "") : "";
                    String contactPhone = data != null ? data.optString("contactPhone", "") : "";
                    String bankName = data != null ? data.optString("bankName", "") : "";
                    String bankCard = data != null ? data.optString("bankCard", "") : "";

                    SharedPreferences sp = getSharedPreferences("merchant_auth", MODE_PRIVATE);
                    // All fields are written in one apply() call. Any stored password is removed,
                    // so only the token and profile fields remain in the preferences.
                    sp.edit()
                            .putString("token", token)
                            .putString("username", username)
                            .remove("password")
                            .putString("tenantId", tenantId)
                            .putString("shopName", shopName)
                            .putString("contactEmail", contactEmail)
                            .putString("contactPhone", contactPhone)
                            .putString("payeeName", payeeName)
                            .putString("bankName", bankName)
                            .putString("bankCard", bankCard)
                            .apply();

                    // The token is installed before the main screen starts, so that screen's
                    // requests carry it.
                    ApiClient.getInstance().setAuthToken(token);
                    Toast.makeText(LoginActivity.this, "✔ 生产环境鉴权成功，欢迎掌柜！", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    // A non-200 code shows the server's message, or a fixed fallback, and stays on
                    // the form for another try.
                    String msg = response.optString("msg", "登录鉴权失败");
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                btnLogin.setEnabled(true);
                pbLogin.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, "登录失败: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
