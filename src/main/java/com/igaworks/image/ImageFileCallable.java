package com.igaworks.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads an image into its cache file, unless the file is already there, and decodes it. A failed download
 * leaves no file behind and throws.
 */
public class ImageFileCallable implements Callable<Bitmap> {
    private final String url;
    private final File file;

    public ImageFileCallable(String url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    public Bitmap call() throws Exception {
        // An existing file is taken as complete and is decoded without downloading again.
        if (!file.exists()) {
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream; the loop also stops on 0.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception e) {
                // The partial file is removed, so the next call downloads again instead of
                // decoding a cut file.
                file.delete();
                throw e;
            }
        }
        // An undecodable file gives null, which is returned, not thrown.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
