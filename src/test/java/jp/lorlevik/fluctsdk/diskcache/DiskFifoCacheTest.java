/*
 * Tests a disk cache that copies input streams into files named by key inside one folder. It
 * checks that put stores a key once and that getPath gives the file's canonical path or null. It
 * also checks that remove clears a key, that keys containing a path are refused, that a failed
 * copy leaves nothing behind, and that evictOldFiles drops files by age and then by total size.
 */
package jp.lorlevik.fluctsdk.diskcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

public class DiskFifoCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns a stream of size zero bytes, for tests where only the length matters.
     */
    private static ByteArrayInputStream bytes(int size) {
        return new ByteArrayInputStream(new byte[size]);
    }

    @Test
    public void putGetPathAndRemove() throws Exception {
        DiskFifoCache cache = new DiskFifoCache(folder.getRoot(), 1000);

        cache.put("video_1", new ByteArrayInputStream(new byte[] {1, 2, 3}));
        String path = cache.getPath("video_1");
        assertEquals(new File(folder.getRoot(), "video_1").getCanonicalPath(), path);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));

        // A stored key is kept as it is.
        cache.put("video_1", new ByteArrayInputStream(new byte[] {9}));
        // The file still holds the first three bytes, so the second put did not overwrite it.
        assertEquals(3, new File(path).length());

        cache.remove("video_1");
        assertNull(cache.getPath("video_1"));
        // A key that was never stored also gives null rather than an exception.
        assertNull(cache.getPath("never_put"));
        try {
            // A key holding a URL is refused with IllegalArgumentException, so no file name can
            // come from a path.
            cache.put("https://cdn.example/a.mp4", bytes(1));
            throw new AssertionError("a key with a path in it was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aCopyThatFailsLeavesNoFileUnderTheKey() throws Exception {
        DiskFifoCache cache = new DiskFifoCache(folder.getRoot(), 1000);
        // Yields ten bytes and then throws, like a connection dropping partway through a copy.
        InputStream failing = new SequenceInputStream(bytes(10), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });

        try {
            cache.put("video_1", failing);
            throw new AssertionError("the failed copy was not reported");
        } catch (IOException expected) {
        }
        // Neither the ten bytes read before the failure nor any other partial file may appear
        // under the key.
        assertNull(cache.getPath("video_1"));

        // The key is still usable after the failure, and a fresh put stores all 20 bytes.
        cache.put("video_1", bytes(20));
        assertEquals(20, new File(cache.getPath("video_1")).length());
    }

    @Test
    public void evictionDropsFilesOlderThanADayAndTheOldestPastMaxSize() throws Exception {
        DiskFifoCache cache = new DiskFifoCache(folder.getRoot(), 100);
        long now = System.currentTimeMillis();
        String[] keys = {"newest", "newer", "older", "stale"};
        int[] sizes = {50, 40, 20, 5};
        // The last age is 25 hours, just past one day; the others are a few seconds old.
        long[] ages = {1_000, 2_000, 3_000, 25 * 60 * 60 * 1000L};
        // Written directly: put would also start evictions that race with the dates set here.
        for (int i = 0; i < keys.length; i++) {
            File file = new File(folder.getRoot(), keys[i]);
            Files.write(file.toPath(), new byte[sizes[i]]);
            assertTrue(file.setLastModified(now - ages[i]));
        }

        // Worked example with a cap of 100 bytes: "stale" goes for its age even though it holds
        // only 5 bytes, which leaves 50 + 40 + 20 = 110 bytes; dropping the oldest, "older",
        // brings the total to 90.
        cache.evictOldFiles();

        assertTrue(new File(folder.getRoot(), "newest").exists());
        assertTrue(new File(folder.getRoot(), "newer").exists());
        assertFalse(new File(folder.getRoot(), "older").exists());
        assertFalse(new File(folder.getRoot(), "stale").exists());
    }
}
