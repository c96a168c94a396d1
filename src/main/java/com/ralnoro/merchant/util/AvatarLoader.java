package com.ralnoro.merchant.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像加载：后台下载图片；地址为空或加载失败时显示兜底文字（或按 seed 取色的占位色块）
 */
public final class AvatarLoader {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int MERCHANT_COLOR = 0xFF1E3A8A;
    private static final int[] PALETTE = {0xFF3B82F6, 0xFF16A34A, 0xFFF59E0B, 0xFFDC2626, 0xFF7C3AED, 0xFF0891B2};

    private AvatarLoader() {}

    public static void loadAvatar(ImageView image, TextView fallback, String url, String seed, boolean isMerchant) {
        if (image == null) return;
        // 记下本次请求的地址，被复用的行收到旧请求的结果时丢弃
        image.setTag(url);
        if (url == null || url.isEmpty()) {
            showFallback(image, fallback, seed, isMerchant);
            return;
        }
        POOL.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
                // 加载失败走兜底显示
            }
            Bitmap result = bitmap;
            MAIN.post(() -> {
                if (!url.equals(image.getTag())) return;
                if (result == null) {
                    showFallback(image, fallback, seed, isMerchant);
                } else {
                    image.setImageBitmap(result);
                    image.setVisibility(View.VISIBLE);
                    if (fallback != null) fallback.setVisibility(View.GONE);
                }
            });
        });
    }

    private static void showFallback(ImageView image, TextView fallback, String seed, boolean isMerchant) {
        int color = isMerchant ? MERCHANT_COLOR
                : PALETTE[Math.abs((seed == null ? "" : seed).hashCode() % PALETTE.length)];
        if (fallback != null) {
            image.setVisibility(View.GONE);
            fallback.setVisibility(View.VISIBLE);
            fallback.setBackgroundColor(color);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(new ColorDrawable(color));
        }
    }
}
