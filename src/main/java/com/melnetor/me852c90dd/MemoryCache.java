package com.melnetor.me852c90dd;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps keyed by URL; a null bitmap may be stored and reads as not cached.
 */
public class MemoryCache {
    /**
     * Synchronized because ImageLoader's pool threads read and write it at once. Entries stay
     * until clear is called.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
