package com.igaworks.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

    /** The image loader keeps its files on external storage: it needs the storage mounted and the right to write. */
    public static boolean canUseImageCache(Context context) {
        // Both are checked on every call, because storage can be unmounted and a granted
        // permission can be revoked at run time.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Downloads and decodes an image on the calling thread; null when that fails. */
    public static Bitmap loadBitmap(String url) {
        // This blocks on the network, so call it off the main thread, where Android refuses
        // network access. An undecodable image also gives null.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
