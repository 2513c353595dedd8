package com.igaworks.image;

import android.util.LruCache;

/** The platform's LRU cache, holding at most maxSize entries. */
public class LruCache2<K, V> extends LruCache<K, V> {

    public LruCache2(int maxSize) {
        super(maxSize);
    }
}
