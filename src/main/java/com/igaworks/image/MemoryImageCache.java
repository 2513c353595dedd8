/*
 * Keeps decoded bitmaps in memory keyed by URL, in an LruCache that drops the least recently used
 * entry when full; bitmaps arrive directly through put or by decoding a file in loadFile.
 */
package com.igaworks.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

public class MemoryImageCache implements ImageCache {
    private LruCache<String, Bitmap> cache;

    public MemoryImageCache(int maxSize) {
        // With LruCache's default sizing each entry counts as 1, so maxSize is a number of
        // bitmaps, not bytes.
        cache = new LruCache<String, Bitmap>(maxSize);
    }

    @Override
    public void put(String url, Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            cache.put(url, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadFile(String url, File file) {
        /*
        파일에 저장된 Image를 메모리 Cache에 적재
         */

        if (file == null) return;
        try {
            if (!file.exists()) {
                return;
            }
            if (url == null) {
                return;
            }
            // A bitmap already cached for this URL is kept, so the file is decoded only on a miss.
            Bitmap memoryImageCacheBitmap = cache.get(url);
            if (memoryImageCacheBitmap != null) {
                return;
            }

            Bitmap fileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            if (fileBitmap == null) {
                return;
            }

            cache.put(url, fileBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Bitmap get(String url) {
        // LruCache rejects null keys, so a null URL is answered here with null.
        if (url == null) {
            return null;
        }

        return cache.get(url);
    }

}
