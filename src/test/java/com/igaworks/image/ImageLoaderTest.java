/*
 * Tests ImageLoader.display against the local AdServer, which runs for the whole class. The three
 * cases are a memory-cache hit, a miss that downloads to the file cache and the memory cache, and
 * a failed download. Each test uses its own cache key, so the ImageCacheProvider singleton's
 * caches do not interfere across tests. Results are posted to the main looper, which Robolectric
 * runs only when the looper is idled, so the download tests idle it in loops.
 */
package com.igaworks.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import localserver.AdServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's TLS runs on the JDK's own provider
public class ImageLoaderTest {
    /**
     * Shared by all tests. Its requests(path) list is how the tests tell whether a download was
     * attempted.
     */
    private static AdServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Bitmaps delivered to callbacks. JUnit builds a new instance per test method, so each test
     * starts with an empty list.
     */
    private final List<Bitmap> loaded = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The callback records each delivered bitmap. Its cache comes from the same provider key that
     * the loader was created with.
     */
    private BitmapCallback callback(String url, ImageView view, String key) {
        return new BitmapCallback(url, view, ImageCacheProvider.getInstance().getCache(key), null) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                loaded.add(bitmap);
            }
        };
    }

    private static File cacheFile(String url) throws Exception {
        // The file a successful download is expected to leave: under igaw in external storage,
        // named by FileNameGenerator for the URL.
        return new File(Environment.getExternalStorageDirectory(), "igaw/" + FileNameGenerator.generate(url));
    }

    /**
     * Idles the main looper every 20 ms for up to millis. When untilLoaded is set, it returns as
     * soon as a callback has recorded a bitmap.
     */
    private void idleFor(long millis, boolean untilLoaded) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (untilLoaded && !loaded.isEmpty()) return;
        }
    }

    @Test
    public void memoryCacheHitIsShownAtOnce() {
        ImageLoader loader = new ImageLoader(ctx, "hit");
        Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // Seeding the memory cache under key hit makes display find the URL without any network
        // access.
        ImageCacheProvider.getInstance().get("hit").put("https://cdn.sdk-assets.example/hit.png", bitmap);
        ImageView view = new ImageView(ctx);

        // The callback gets a null view, yet the view passed to display is asserted below to show
        // the bitmap.
        loader.display("https://cdn.sdk-assets.example/hit.png", view, null, null,
                callback("https://cdn.sdk-assets.example/hit.png", null, "hit"));

        // No idling happens before this check, so a cache hit must reach the callback within the
        // display call itself.
        assertEquals(List.of(bitmap), loaded);
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(server.requests("/hit.png").isEmpty());
    }

    @Test
    public void missDownloadsToTheFileCachesAndCallsBack() throws Exception {
        Bitmap source = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The server returns a real 5 by 4 PNG, so the decoded width of 5 proves the bitmap came
        // from this response.
        server.answer("/img/a.png", 200, "image/png", png.toByteArray());
        String url = "https://cdn.sdk-assets.example/img/a.png";
        ImageLoader loader = new ImageLoader(ctx, "miss");
        ImageView view = new ImageView(ctx);
        ColorDrawable loading = new ColorDrawable();

        loader.display(url, view, loading, null, callback(url, view, "miss"));
        // The loading drawable appears at once, before any download result is posted.
        assertSame(loading, view.getDrawable());
        idleFor(5000, true);

        assertEquals(1, loaded.size());
        assertEquals(5, loaded.get(0).getWidth());
        assertSame(loaded.get(0), ((BitmapDrawable) view.getDrawable()).getBitmap());
        // The memory cache for key miss must now hold the same object that was delivered.
        assertSame(loaded.get(0), ImageCacheProvider.getInstance().get("miss").get(url));
        assertTrue(cacheFile(url).exists());
        assertEquals(1, server.requests("/img/a.png").size());
    }

    @Test
    public void failedDownloadLeavesNothingBehind() throws Exception {
        // A 404 makes the download fail.
        server.answer("/img/gone.png", 404, "text/plain", "no");
        String url = "https://cdn.sdk-assets.example/img/gone.png";
        ImageView view = new ImageView(ctx);
        ColorDrawable loading = new ColorDrawable();

        new ImageLoader(ctx, "fail").display(url, view, loading, null, callback(url, view, "fail"));
        // This loop waits up to about 5 s for the request to reach the server. The extra 500 ms
        // below gives any late callback or view update time to run.
        for (int i = 0; i < 250 && server.requests("/img/gone.png").isEmpty(); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        idleFor(500, false);

        assertEquals(1, server.requests("/img/gone.png").size());
        assertTrue(loaded.isEmpty());
        // After a failure the loading drawable stays, and neither the memory cache nor the cache
        // file keeps an entry for the URL.
        assertSame(loading, view.getDrawable());
        assertNull(ImageCacheProvider.getInstance().get("fail").get(url));
        assertFalse(cacheFile(url).exists());
    }
}
