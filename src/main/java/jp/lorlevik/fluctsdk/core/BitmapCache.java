package jp.lorlevik.fluctsdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    private static LruCache<String, Bitmap> cache;

    private BitmapCache() {
    }

    /**
     * One process-wide cache, sized from DeviceInfo when it is first created. Later calls ignore
     * the context and return the same instance.
     */
    public static LruCache<String, Bitmap> getCache(Context context) {
        if (cache == null) {
            synchronized (BitmapCache.class) {
                BitmapCache.cache = new LruCache<>(DeviceInfo.getMemoryCacheSize(context));
            }
        }
        return BitmapCache.cache;
    }
}
