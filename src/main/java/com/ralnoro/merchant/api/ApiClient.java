/*
 * Sends each merchant back-end call as an HTTP request to the configured server and returns the
 * parsed JSON reply through a callback on the main thread. Each public endpoint method only names
 * the HTTP method, the path and key/value pairs and hands them to request. request encodes the
 * pairs, queues the work on a thread pool, attaches the bearer token captured at call time and
 * reads the whole body. A single shared instance holds the token that setAuthToken changes, and
 * the base URL is reread from a system property for every request. HTTP statuses other than 200,
 * I/O failures and unparsable bodies all end in onError.
 */
package com.ralnoro.merchant.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 商户后台接口客户端（单例）
 * 请求在后台线程执行，回调切回主线程；登录后的令牌随每个请求发送。
 */
public class ApiClient {

    /** 服务器地址设置项（系统属性），未设置时使用本机默认地址 */
    public static final String SERVER_PROPERTY = "merchant.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8686";

    /**
     * Created lazily in getInstance, which is synchronized so that concurrent first calls share
     * one object.
     */
    private static ApiClient instance;

    /**
     * Cached pool: each request runs on a pooled thread that is reused when idle, so several
     * requests can be in flight at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Callbacks are posted to the main looper so they may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a token set on one thread is seen by the next request call; empty means no
     * Authorization header.
     */
    private volatile String authToken = "";

    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    /**
     * Read on every request, so changing the property redirects later calls.
     */
    public static String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public void setAuthToken(String token) {
        // Null is stored as empty, which request treats as no token.
        this.authToken = token != null ? token : "";
    }

    // ---------- 登录与会员 ----------
    public void login(String username, String password, ApiCallback cb) {
        request("POST", "/auth/login", cb, "username", username, "password", password);
    }

    public void getMembers(String tenantId, String email, ApiCallback cb) {
        // A null value is left out of the query, so (T1, null) requests /members?tenantId=T1.
        request("GET", "/members", cb, "tenantId", tenantId, "email", email);
    }

    // ---------- 订单 ----------
    public void getOrders(ApiCallback cb) {
        request("GET", "/orders", cb);
    }

    public void updateOrderPayer(long orderId, String payerName, ApiCallback cb) {
        request("POST", "/orders/payer", cb, "orderId", String.valueOf(orderId), "payerName", payerName);
    }

    // ---------- 挂账流水 ----------
    public void getLedger(ApiCallback cb) {
        request("GET", "/ledger", cb);
    }

    public void claimLedger(long id, ApiCallback cb) {
        request("POST", "/ledger/claim", cb, "id", String.valueOf(id));
    }

    public void updateLedgerPayer(long id, String payerName, ApiCallback cb) {
        request("POST", "/ledger/payer", cb, "id", String.valueOf(id), "payerName", payerName);
    }

    public void deleteLedger(long id, ApiCallback cb) {
        request("POST", "/ledger/delete", cb, "id", String.valueOf(id));
    }

    // ---------- 会话与聊天 ----------
    public void getConversations(ApiCallback cb) {
        request("GET", "/conversations", cb);
    }

    public void getChatMessages(String buyerUid, String buyerName, ApiCallback cb) {
        request("GET", "/chat/messages", cb, "buyerUid", buyerUid, "buyerName", buyerName);
    }

    public void sendChatMessage(String buyerUid, String buyerName, String content, ApiCallback cb) {
        request("POST", "/chat/send", cb, "buyerUid", buyerUid, "buyerName", buyerName, "content", content);
    }

    // ---------- 创客结算 ----------
    public void getCreators(ApiCallback cb) {
        request("GET", "/creators", cb);
    }

    public void getSettlements(ApiCallback cb) {
        request("GET", "/settlements", cb);
    }

    public void submitSettlement(String creatorTenantId, double amount, String channel, ApiCallback cb) {
        // The amount is sent as Java's double text, so 12.5 goes as 12.5 and 100 as 100.0.
        request("POST", "/settlements", cb, "creatorTenantId", creatorTenantId,
                "amount", String.valueOf(amount), "channel", channel);
    }

    public void deleteSettlement(long settleId, ApiCallback cb) {
        request("POST", "/settlements/delete", cb, "settleId", String.valueOf(settleId));
    }

    // ---------- 销量榜、银行卡、版本 ----------
    public void getTopGoods(ApiCallback cb) {
        request("GET", "/goods/top", cb);
    }

    public void getBankCards(ApiCallback cb) {
        request("GET", "/bankcards", cb);
    }

    public void setDefaultBankCard(long cardId, ApiCallback cb) {
        request("POST", "/bankcards/default", cb, "cardId", String.valueOf(cardId));
    }

    public void getLatestVersion(ApiCallback cb) {
        request("GET", "/app/version", cb);
    }

    /** 参数按 key, value 成对给出；GET 拼在地址后，POST 作为表单正文 */
    private void request(String method, String path, ApiCallback cb, String... params) {
        // Pairs are encoded on the calling thread; a key name with value "a b" gives name=a+b.
        StringBuilder form = new StringBuilder();
        try {
            // Stepping by two and stopping at i + 1 drops a trailing key that has no value.
            for (int i = 0; i + 1 < params.length; i += 2) {
                // A null value drops the whole pair.
                if (params[i + 1] == null) continue;
                if (form.length() > 0) form.append('&');
                form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            // Naming UTF-8 by string makes URLEncoder declare an encoding exception, which is an
            // IOException; it reaches the caller as an unchecked error, not through the callback.
            throw new IllegalStateException(e);
        }
        // The token is captured now, so a setAuthToken call after queuing does not change this
        // request.
        String token = authToken;
        executor.execute(() -> {
            try {
                boolean isGet = "GET".equals(method);
                // GET appends the form after ?; POST keeps the bare path and writes the form as
                // the body.
                String url = getServerUrl() + path + (isGet && form.length() > 0 ? "?" + form : "");
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Allows 10 s to connect and 15 s per read; a timeout ends in onError.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod(method);
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                if (!isGet) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                // Any other status, other 2xx codes included, is reported through onError as text
                // such as HTTP 500.
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                JSONObject body;
                try (InputStream in = conn.getInputStream()) {
                    // The body must be a JSON object; an array or plain text throws and becomes
                    // onError.
                    body = new JSONObject(readAll(in));
                }
                mainHandler.post(() -> cb.onSuccess(body));
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the callback never
                // gets null.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> cb.onError(message));
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        // Decodes the collected bytes as UTF-8 in one step, so multi-byte characters split across
        // 4096-byte chunks stay intact.
        return buf.toString("UTF-8");
    }
}
