package com.igaworks.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Takes a loaded image: puts it in the cache (if given), and unless cancelled shows it in the image view (if given),
 * hides the loading view (if given) and calls onBitmapLoaded.
 */
public class BitmapCallback {
    private final String url;
    private final ImageView imageView;
    private final ImageCache cache;
    private final View loadingView;
    /**
     * volatile so that a cancel set from another thread is seen by callback.
     */
    private volatile boolean canceled;

    public BitmapCallback(String url, ImageView imageView, ImageCache cache, View loadingView) {
        this.url = url;
        this.imageView = imageView;
        this.cache = cache;
        this.loadingView = loadingView;
    }

    /**
     * A hook for subclasses; it runs last, and only when not cancelled.
     */
    public void onBitmapLoaded(Bitmap bitmap) {
    }

    public void callback(Bitmap bitmap) {
        // The cache is filled even when cancelled, so a later request for this url still finds the
        // bitmap.
        if (cache != null) cache.put(url, bitmap);
        if (canceled) return;
        if (imageView != null) imageView.setImageBitmap(bitmap);
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        onBitmapLoaded(bitmap);
    }

    public boolean matchesUrl(String url) {
        // The stored url must not be null; the url passed in may be.
        return this.url.equals(url);
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
