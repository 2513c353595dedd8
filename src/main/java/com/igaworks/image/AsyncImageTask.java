package com.igaworks.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.concurrent.Callable;

/** Runs an image callable off the main thread and hands the bitmap to the callback on it; a failure is dropped. */
public class AsyncImageTask extends AsyncTask<Void, Void, Bitmap> {
    private Callable<Bitmap> callable;
    private BitmapCallback callback;

    public void setCallable(Callable<Bitmap> callable) {
        this.callable = callable;
    }

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // callable must be set before the task runs; a null one throws here and is dropped
            // like any other failure.
            return callable.call();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread. A null bitmap, from a failure or an undecodable image, never
        // reaches the callback.
        if (bitmap != null && callback != null) callback.callback(bitmap);
    }
}
