/*
 * DisplayImage shows the placeholder at once; then one of three worker threads fetches the bitmap
 * from the MemoryCache or the network and posts it back to the main thread. There the bitmap is
 * set only if the view still wants that URL. The imageViews map keeps each view's latest URL, so a
 * view reused for another row drops late results for its old one.
 */
package com.melnetor.me852c90dd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread into ImageViews, keeping them in a MemoryCache.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    /**
     * The URL each view wants now; a recycled list row asks for another one.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // Recorded before the early return, so a null or empty URL also voids any load still
        // pending for this view.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap from a failed download or undecodable data leaves the
                        // placeholder in place.
                        if (bitmap != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap == null) {
            try (InputStream input = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(input);
                // A failed decode stores null, which MemoryCache reads as not cached, so the next
                // request downloads again.
                memoryCache.put(url, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
