/*
 * Builds a web preview screen entirely in code, with no layout resource. A vertical root holds a
 * header row, with a back label and a title, above a WebView. The WebView has JavaScript and DOM
 * storage enabled and loads the URL from the "url" intent extra. A certificate error cancels that
 * load. When the extra is absent, only the header and an empty WebView appear.
 */
package com.ralnoro.merchant.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 内嵌网页浏览页
 * 用于预览创客平台等云端链接
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 构建页头
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // setPadding takes raw pixels, so the header spacing varies with screen density.
        header.setPadding(40, 40, 40, 40);
        header.setBackgroundColor(0xFFF8FAFC);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView btnBack = new TextView(this);
        btnBack.setText("❮ 返回");
        btnBack.setTextSize(16);
        btnBack.setTextColor(0xFF3B82F6);
        btnBack.setPadding(0, 0, 40, 0);
        btnBack.setOnClickListener(v -> finish());

        TextView titleLabel = new TextView(this);
        titleLabel.setText("创客空间 · 预览");
        titleLabel.setTextSize(18);
        titleLabel.setTextColor(0xFF0F172A);
        titleLabel.getPaint().setFakeBoldText(true);

        header.addView(btnBack);
        header.addView(titleLabel);

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with overview mode, pages use their declared viewport width and start zoomed
        // out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load and leaves the page unloaded, with no prompt to
                // continue.
                handler.cancel(); // 证书无效时拒绝加载
            }
        });
        
        String url = getIntent().getStringExtra("url");
        // A missing extra skips loading entirely rather than opening a default page.
        if (url != null) {
            webView.loadUrl(url);
        }

        rootLayout.addView(header);
        // As the last child of the vertical layout with MATCH_PARENT, the WebView takes the space
        // left below the header.
        rootLayout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
    }
}
