package jp.lorlevik.fluctsdk.shared.io;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.lorlevik.fluctsdk.core.DeviceInfo;
import jp.lorlevik.fluctsdk.diskcache.DiskFifoCache;

/**
 * Files cached by their URL, in a folder of the app's cache. The key of a URL is its SHA-256 in
 * lowercase hex, which meets DiskFifoCache's key rule.
 */
public class CacheService {
    /**
     * Size limit handed to DiskFifoCache: 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private static final long MAX_SIZE = 100L * 1024 * 1024;
    private final DiskFifoCache cache;

    public CacheService(Context context) {
        File directory = new File(context.getCacheDir(), "lorlevik_video");
        // Creates the folder when it is missing. The result is ignored, since an existing folder
        // also returns false.
        directory.mkdirs();
        this.cache = new DiskFifoCache(directory, MAX_SIZE);
    }

    public void put(String url, InputStream input) throws IOException {
        // Every method hashes the URL the same way, so one URL always maps to the same entry.
        cache.put(DeviceInfo.sha256(url), input);
    }

    @Nullable
    public String getPath(String url) {
        return cache.getPath(DeviceInfo.sha256(url));
    }

    public void remove(String url) {
        cache.remove(DeviceInfo.sha256(url));
    }
}
