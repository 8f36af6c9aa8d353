package com.velvevio.cacomic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a row's picture from its URL on a worker thread into its ImageView, keeping the pictures
 * in a memory cache. A recycled view shows only the picture last asked for it.
 */
public class ImageLoader {
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<>());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public void displayImage(String url, ImageView imageView) {
        imageView.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        if (worker.isShutdown()) return;
        worker.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // the row keeps its empty picture
            }
            if (bitmap == null) return;
            cache.put(url, bitmap);
            Bitmap loaded = bitmap;
            main.post(() -> {
                if (url.equals(imageView.getTag())) imageView.setImageBitmap(loaded);
            });
        });
    }

    public void clearCache() {
        cache.clear();
    }

    public void stopThread() {
        worker.shutdownNow();
    }
}
