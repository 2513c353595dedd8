package com.igaworks.image;

/** Hands out the named caches that {@link CacheManager} keeps; the manager must be initialised first. */
public class ImageCacheProvider {
    private static final ImageCacheProvider instance = new ImageCacheProvider();

    public static ImageCacheProvider getInstance() {
        return instance;
    }

    public boolean contains(String key) {
        // Every method here throws NullPointerException before CacheManager.init, because
        // getInstance is then null.
        return CacheManager.getInstance().contains(key);
    }

    public void create(String key, int maxSize) {
        CacheManager.getInstance().create(key, maxSize);
    }

    public ImageCache get(String key) {
        return CacheManager.getInstance().get(key);
    }

    /**
     * The same as get.
     */
    public ImageCache getCache(String key) {
        return get(key);
    }
}
