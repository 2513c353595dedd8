/*
 * Shows an image from a URL in an optional ImageView, taking it from a per-key in-memory cache or
 * starting a download. The constructor makes sure CacheManager and ImageCacheProvider each hold an
 * entry for the key, then keeps the provider's cache. On a cache miss, display goes through
 * loadAndShow and shouldLoad to startDownload, which runs an AsyncImageTask over an
 * ImageFileCallable that pairs the URL with a file in external storage. The view's tag is the
 * shared state: it holds the callback of the download that view is waiting for.
 */
package com.igaworks.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.igaworks.core.Logger;

import java.io.File;
import java.util.concurrent.Callable;

public class ImageLoader {
    private  ImageCache cache;
    public ImageLoader(Context cx, String key) {
        /*
            초기화 / 싱글턴 객체
         */
        try {
            // Each provider is checked by key before creating, so several loaders built with the
            // same key reuse one cache; any exception here is logged and leaves cache unset.
            CacheManager.init(cx);
            // 만들어졌는지 여부 확인
            if (!CacheManager.getInstance().contains(key)) {
                CacheManager.getInstance().create(key, 100);
            }

            if (!ImageCacheProvider.getInstance().contains(key)) {
                ImageCacheProvider.getInstance().create(key, 100);
            }

            cache = ImageCacheProvider.getInstance().get(key);
        } catch (Exception e) {
            Logger.log(cx, "IGAW_QA", e.toString(), 0);
        }

    }

    /*
        url : 이미지 주소
        imageView : 이미지를 보여줄 imageView (nullable)
        loadingDrawable: 이미지 로딩 중 보여줄 drawable (nullable)
        callback : AsyncImageTask에서 작업이 모두 끝나고 세팅해줄 것에 대한 callback
     */
    public void display(String url, ImageView imageView, Drawable loadingDrawable, FrameLayout optionalLoader, final BitmapCallback callback) {
        try {
            Bitmap image = cache.get(url);
            if (image == null) {
                // cache에 해당 이미지가 없는 경우
                loadAndShow(url, imageView, loadingDrawable, optionalLoader, callback);
            } else {
                // cache에 이미지가 있는 경우
                callback.callback(image);
                // On a hit the result of shouldLoad is ignored; the call is made for its side
                // effect of marking a pending callback for a different URL as cancelled before the
                // cached image is set.
                shouldLoad(url, imageView);

                if (imageView != null) {
                    imageView.setImageBitmap(image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAndShow(String url, ImageView imageView, Drawable loadingDrawable, FrameLayout optionalLoader, BitmapCallback callback) {
        try {
            if (!shouldLoad(url, imageView)) {
                return;
            }

            if (imageView != null && loadingDrawable != null) {
                imageView.setImageDrawable(loadingDrawable);
            }

            startDownload(url, imageView, optionalLoader, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean shouldLoad(String url, ImageView imageView) {
        /*
            imageView에 같은 url의 callback이 이미 있으면 다시 로드하지 않는다.
            다른 url의 callback이면 그 callback을 취소하고 로드한다.
         */
        if (imageView != null) {
            try {
                // The tag is expected to be the BitmapCallback set by startDownload; a tag of
                // another type throws ClassCastException, which is caught and returns false, so
                // nothing loads for that view.
                BitmapCallback currCallback = (BitmapCallback) (imageView.getTag());
                if (currCallback == null) {
                    return true;
                }
                // Same URL means a download for this view is already pending, so no second one
                // starts; a different URL gets its old callback marked cancelled and loading goes
                // ahead.
                if (currCallback.matchesUrl(url)) {
                    return false;
                } else {
                    currCallback.setCanceled(true);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void startDownload(String url, ImageView imageView, FrameLayout optionalLayout, BitmapCallback callback) {
        try {
            /*
                callable
                - url : 어떤 이미지가 다운로드 할 건지
                - file : 어디에 적재할 건지.
             */

            final File file = getCacheFile(url);

            if (file == null) {
                return;
            }


            final Callable<Bitmap> callable = new ImageFileCallable(url, file);

            if (imageView != null) {
                // The view is tagged before the task is posted, so a later display call for the
                // same view already finds this callback in shouldLoad.
                imageView.setTag(callback);
            }

            // The task is created and executed inside a Runnable posted to the main looper, so it
            // starts on the main thread whatever thread called display.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncImageTask task = new AsyncImageTask();
                    task.setCallable(callable);
                    task.setCallback(callback);
                    task.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getCacheFile(String url) {
        try {

            // Files go in an igaw folder at the root of external storage, named by
            // FileNameGenerator from the URL; null comes back only when an exception is thrown,
            // and startDownload then does nothing.
            String path = "/igaw/";
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);

            if (!file.exists()) {
                file.mkdirs();
            }

            return new File(file, FileNameGenerator.generate(url));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
