package com.ralnoro.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralnoro.merchant.api.ApiClient;
import com.ralnoro.merchant.ui.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import standin.MerchantServer;

/** LoginActivity keeps the main looper busy with its crash guard, so it is driven on the main thread (see the build recipe). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LoginActivityTest {

    private final Instrumentation main = ShadowInstrumentation.getInstrumentation();
    private MerchantServer server;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    private void open(int latestVersion) throws Exception {
        server = StandIn.start(latestVersion);
        main.runOnMainSync(() -> controller = Robolectric.buildActivity(LoginActivity.class).setup());
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Polls on the main thread until the value is non-null, or fails after 10 s. */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        Object[] result = new Object[1];
        while (result[0] == null) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            main.waitForIdleSync();
            main.runOnMainSync(() -> result[0] = value.get());
            Thread.sleep(20);
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private void logIn(String username, String password) {
        main.runOnMainSync(() -> {
            ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
            ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
            activity.findViewById(R.id.btnLogin).performClick();
        });
    }

    private SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("merchant_auth", Context.MODE_PRIVATE);
    }

    @Test
    public void goodLoginSavesTheSessionAndOpensMain() throws Exception {
        open(186);
        logIn("100001", "merchant123");
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(session().getString("token", "").isEmpty());
        assertEquals("100001", session().getString("tenantId", ""));
        assertEquals("RT创客代理 · 官方代销中心", session().getString("shopName", ""));
        assertFalse(session().contains("password"));
    }

    @Test
    public void loginWithoutBankOrPayeeSavesThemEmpty() throws Exception {
        open(186);
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/auth/login", ex -> {
            byte[] body = "{\"code\":200,\"data\":{\"token\":\"t-1\",\"tenantId\":\"100003\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bare.start();
        System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + bare.getAddress().getPort());
        try {
            logIn("100003", "pw");
            await(() -> shadowOf(activity).getNextStartedActivity());
        } finally {
            bare.stop(0);
        }
        assertEquals("", session().getString("payeeName", null));
        assertEquals("", session().getString("bankName", null));
        assertEquals("", session().getString("bankCard", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        open(186);
        logIn("100001", "wrong");
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("", session().getString("token", ""));
    }

    @Test
    public void emptyAccountIsRefusedBeforeSending() throws Exception {
        open(186);
        logIn("", "merchant123");
        main.waitForIdleSync();
        assertEquals("请输入商户号或账号", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLogin).getVisibility());
    }

    @Test
    public void savedTokenSkipsTheLoginScreen() throws Exception {
        session().edit().putString("token", "saved-token").apply();
        open(186);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eyeTogglesThePasswordVisibility() throws Exception {
        open(186);
        EditText password = activity.findViewById(R.id.etPassword);
        TextView eye = activity.findViewById(R.id.tvToggleEye);
        main.runOnMainSync(eye::performClick);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        main.runOnMainSync(eye::performClick);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void newerVersionDownloadsAndIsOfferedAgainOnResume() throws Exception {
        open(187);
        AlertDialog offer = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        main.runOnMainSync(() -> offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ralnoro.merchant.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(activity.getFilesDir(), "updates/merchant-187.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("stand-in package, versionCode 187"));

        // back from the installer: asked again, "later" leaves the login form usable, "install" opens it again
        main.runOnMainSync(() -> controller.pause().resume());
        AlertDialog again = await(() -> ShadowDialog.getLatestDialog() != offer ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        main.runOnMainSync(() -> again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        await(() -> again.isShowing() ? null : true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        main.runOnMainSync(() -> controller.pause().resume());
        AlertDialog third = await(() -> ShadowDialog.getLatestDialog() != again ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        main.runOnMainSync(() -> third.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(install.getData(), await(() -> shadowOf(activity).getNextStartedActivity()).getData());
    }

    @Test
    public void manualCheckWithoutNewerVersionSaysLatest() throws Exception {
        open(186);
        main.runOnMainSync(() -> activity.findViewById(R.id.tvVersion).performClick());
        await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void manualCheckSaysWhenTheServerCannotBeReached() throws Exception {
        open(186);
        server.stop();
        main.runOnMainSync(() -> activity.findViewById(R.id.tvVersion).performClick());
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("无法连接升级服务器") ? true : null);
    }

    @Test
    public void pendingPackageNoNewerThanInstalledIsCleared() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/merchant-186.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        SharedPreferences pending = RuntimeEnvironment.getApplication().getSharedPreferences("merchant_update", Context.MODE_PRIVATE);
        pending.edit().putString("pendingApk", apk.getPath()).putInt("pendingVersion", 186).apply();
        open(186);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(apk.exists());
        assertEquals("", pending.getString("pendingApk", ""));
    }
}
