/*
 * Lazily creates one process-wide bitmap LruCache sized by DeviceInfo, using double-checked
 * locking so concurrent first callers share one instance.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    /**
     * volatile so the unsynchronized first null check sees a fully built cache.
     */
    private static volatile LruCache<String, Bitmap> cache;

    private BitmapCache() {
    }

    /**
     * The context matters only on the first call; later calls return the existing cache.
     */
    public static LruCache<String, Bitmap> getCache(Context context) {
        if (cache == null) {
            synchronized (BitmapCache.class) {
                if (cache == null) {
                    // The limit is in bytes, so each entry counts its bitmap's byte count.
                    BitmapCache.cache = new LruCache<String, Bitmap>(DeviceInfo.getMemoryCacheSize(context)) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                            return value.getByteCount();
                        }
                    };
                }
            }
        }
        return BitmapCache.cache;
    }
}
