package com.ralnoro.merchant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.api.ApiClient;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.MerchantServer;

/** Test helper: a fresh merchant stand-in per test, a saved session, and waiting under the PAUSED looper. */
final class StandIn {

    private StandIn() {}

    static MerchantServer start(int latestVersion) throws Exception {
        MerchantServer server = MerchantServer.start(0, latestVersion);
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
        return server;
    }

    /** Logs in against the stand-in and saves the session as LoginActivity does, so the app starts logged in. */
    static void saveSession(Context context, String username, String password) {
        JSONObject[] result = new JSONObject[1];
        ApiClient.getInstance().login(username, password, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) { result[0] = response.optJSONObject("data"); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        waitFor(() -> result[0] != null);
        JSONObject d = result[0];
        context.getSharedPreferences("merchant_auth", Context.MODE_PRIVATE).edit()
                .putString("token", d.optString("token")).putString("username", username)
                .putString("tenantId", d.optString("tenantId")).putString("shopName", d.optString("shopName"))
                .putString("contactEmail", d.optString("contactEmail")).putString("contactPhone", d.optString("contactPhone"))
                .putString("payeeName", d.optString("payeeName")).putString("bankName", d.optString("bankName"))
                .putString("bankCard", d.optString("bankCard")).apply();
        ApiClient.getInstance().setAuthToken(d.optString("token"));
    }

    /** Runs the main looper (and its frames) until the condition holds, or fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Row `position` of a list, after the list has been laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
