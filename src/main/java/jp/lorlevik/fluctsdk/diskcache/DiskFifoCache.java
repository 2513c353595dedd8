package jp.lorlevik.fluctsdk.diskcache;

import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * A cache that uses a bounded amount of space on a filesystem. Files are
 * stored using a first-in first-out, straight line insertion strategy and
 * files are removed to keep the cache total size under maxSize bytes.
 */
public final class DiskFifoCache {
    /**
     * Lowercase letters, digits, '_' and '-' only, so a key cannot carry a path separator and
     * always names a file directly inside the directory.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    /**
     * One shared thread for all caches, so eviction runs one at a time and never blocks put.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final File directory;
    private final long maxSize;
    private final Callable<Void> evictTask = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            return evict();
        }

        public Void evict() {
            // Locks on the cache so eviction does not interleave with other synchronized work on
            // the same instance.
            synchronized (DiskFifoCache.this) {
                evictOldFiles();
                return null;
            }
        }
    };

    /**
     * Constructor for a DiskFifoCache.
     *
     * @param directory where to store cache files
     * @param maxSize   maximum number of bytes for the cache
     */
    public DiskFifoCache(File directory, long maxSize) {
        //noinspection ConstantConditions
        if (!directory.exists()) {
            throw new IllegalArgumentException("cache directory doesn't exist: " + directory.getName());
        }
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Writes the stream to a file named after the key, unless that file already exists,
     * and then schedules an eviction run on the background executor.
     */
    public void put(String key, InputStream input) throws IOException {
        validateKey(key);

        File file = new File(directory, key);
        // An existing key is never overwritten, and the input stream is left unread.
        if (file.exists()) return;

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while (-1 != (bytesRead = input.read(buffer))) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            // A partly written file is removed, so the key is not left holding a truncated copy
            // and a later put of that key writes it again.
            IoUtils.closeQuietly(output);
            file.delete();
            throw e;
        } finally {
            // Closes the output even when the copy fails.
            IoUtils.closeQuietly(output);
        }
        // Eviction runs after every put, asynchronously, so the cache can be over maxSize for a
        // short time.
        executor.submit(evictTask);
    }

    /**
     * @return the path where the file is stored, if found, {@code null} otherwise.
     */
    @Nullable
    public String getPath(String key) {
        // The key is not validated here or in remove, unlike in put.
        File file = new File(directory, key);
        if (!file.exists()) return null;

        try {
            return file.getCanonicalPath();
        } catch (IOException ignored) {
            return null;
        }
    }

    public void remove(String key) {
        File file = new File(directory, key);
        if (!file.exists()) return;
        // Failing to delete is an error, and a missing file is not.
        if (!file.delete()) {
            throw new IllegalStateException("can't delete cache file: " + file.getName());
        }
    }

    /**
     * Keys must be 1 to 120 characters of lowercase letters, digits, '_' or '-'.
     */
    @VisibleForTesting
    void validateKey(String key) {
        if (!KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("invalid key for DiskFifoCache: " + key);
        }
    }

    /**
     * Evicts old files when:
     * <ul><li>The cache content is older than 24 hours</li>
     * <li>The remaining cache size is greater than {@link DiskFifoCache#maxSize maxSize}</li></ul>
     * This method is called after each {@code DiskFifoCache#put()} task, synchronized on the cache.
     */
    @VisibleForTesting
    void evictOldFiles() {
        // listFiles returns null if the directory is gone, and asList then throws
        // NullPointerException.
        List<File> files = Arrays.asList(directory.listFiles());
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareByLastModified(lhs, rhs);
            }

            public int compareByLastModified(File lhs, File rhs) {
                // Sorts newest first, so the size total counts the newest files and the oldest
                // ones go once it passes maxSize.
                return lhs.lastModified() < rhs.lastModified() ? 1 : lhs.lastModified() == rhs.lastModified() ? 0 : -1;
            }
        });

        long size = 0;
        for (File file : files) {
            // True when the file is more than 24 hours old (86,400,000 ms); such files are deleted
            // and not counted in the size.
            final boolean outdated = DateUtils.DAY_IN_MILLIS < System.currentTimeMillis() - file.lastModified();
            if (outdated) {
                if (!file.delete()) {
                    throw new IllegalStateException("can't delete outdated cache files");
                }
                continue;
            }

            // Size includes the current file before the check, so the file that pushes the total
            // over maxSize is deleted too, and so is every older one. Deleted files still count,
            // so e.g. with maxSize 100 and files of 60, 60 and 10 bytes, both the 60 and the 10
            // after the first are deleted.
            size += file.length();
            if (maxSize < size && !file.delete()) {
                throw new IllegalStateException("can't delete excessive cache files");
            }
        }
    }
}
