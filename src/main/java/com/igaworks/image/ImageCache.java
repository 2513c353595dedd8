package com.igaworks.image;

import android.graphics.Bitmap;

import java.io.File;

/** A bitmap cache keyed by image URL. */
public interface ImageCache {
    void put(String url, Bitmap bitmap);

    void loadFile(String url, File file);

    Bitmap get(String url);
}
