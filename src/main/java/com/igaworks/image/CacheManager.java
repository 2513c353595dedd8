package com.igaworks.image;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the process's in-memory image caches by name. init makes the one manager; getInstance is null before it.
 */
public class CacheManager {
    private static CacheManager instance;

    private final Map<String, ImageCache> caches = new HashMap<>();

    public static synchronized void init(Context context) {
        // A second init keeps the first manager; context is not used.
        if (instance == null) instance = new CacheManager();
    }

    public static CacheManager getInstance() {
        return instance;
    }

    public synchronized boolean contains(String key) {
        return caches.containsKey(key);
    }

    public synchronized void create(String key, int maxSize) {
        // Replaces any cache already kept under the key.
        caches.put(key, new MemoryImageCache(maxSize));
    }

    /**
     * Package-private; outside code goes through ImageCacheProvider.
     */
    synchronized ImageCache get(String key) {
        return caches.get(key);
    }
}
