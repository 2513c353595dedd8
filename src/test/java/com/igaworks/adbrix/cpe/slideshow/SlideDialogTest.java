/*
 * Checks that a SlideController opens SlideDialog, with SlideView's pager holding the chosen
 * AdItem's slide images, the requested start page and a CirclePageIndicator. It also covers an
 * item without images and an id absent from the config. The static AdRegistry.instance is set by
 * each test, and SlideController.instance is cleared in setUp.
 */
package com.igaworks.adbrix.cpe.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.igaworks.adbrix.core.AdRegistry;
import com.igaworks.adbrix.cpe.common.CirclePageIndicator;
import com.igaworks.adbrix.model.AdItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideDialogTest {
    private Activity activity;

    /**
     * Writes a PNG of the given width and height 2 into the cache directory and returns its file
     * URI. Distinct widths let the test tell the decoded slides apart.
     */
    private String png(String name, int width) throws Exception {
        File file = new File(activity.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    private static AdItem item(int id, List<String> urls) {
        return new AdItem(id, new AdItem.Display(new AdItem.Slide(urls)));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears a controller left over from a previous test, since the assertions read this
        // static.
        SlideController.instance = null;
    }

    @Test
    public void showsTheItemsSlidesInThePagerWithTheCircleIndicator() throws Exception {
        // Item 3 points at a file that does not exist, while item 7 has two real images of widths
        // 6 and 7. Only item 7's slides should reach the pager.
        AdRegistry.instance = new AdRegistry(new AdRegistry.Config(
                List.of(item(3, List.of("file:/none.png")), item(7, List.of(png("a", 6), png("b", 7))))));

        // The third argument 1 is the page the pager is asserted to be on at the end.
        new SlideController(activity, 7, 1);
        ViewGroup pager = SlideView.instance.pager;
        Set<Integer> widths = new HashSet<>();
        // Images decode asynchronously, so this loop idles the main looper up to 250 times, 20 ms
        // apart (about 5 s), until both widths are shown.
        for (int i = 0; i < 250 && widths.size() < 2; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared each round so the set reflects only the drawables present on this pass.
            widths.clear();
            for (int c = 0; c < pager.getChildCount(); c++) {
                BitmapDrawable shown = (BitmapDrawable) ((ImageView) pager.getChildAt(c)).getDrawable();
                if (shown != null) widths.add(shown.getBitmap().getWidth());
            }
        }

        assertTrue(SlideDialog.instance.isShowing());
        assertEquals(Set.of(6, 7), widths);
        assertEquals(1, SlideView.instance.pager.getCurrentItem());
        // The indicator is expected as the second child of SlideView's first child.
        assertTrue(((ViewGroup) SlideView.instance.getChildAt(0)).getChildAt(1) instanceof CirclePageIndicator);
    }

    @Test
    public void anItemWithoutImagesShowsAnEmptyPager() {
        // A null URL list stands for an item with no slides.
        AdRegistry.instance = new AdRegistry(new AdRegistry.Config(List.of(item(5, null))));

        new SlideController(activity, 5, -1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SlideDialog.instance.isShowing());
        assertEquals(0, SlideView.instance.pager.getAdapter().getCount());
    }

    @Test
    public void anIdNotInTheConfigClosesTheSlideshow() {
        AdRegistry.instance = new AdRegistry(new AdRegistry.Config(List.of(item(3, List.of("file:/none.png")))));

        // Without a controller open there is nothing to close.
        new SlideDialog(activity, activity, 99, 0).show();
        // The controller is given id 99, which the config lacks, so it should close the dialog
        // shown just above and clear its own instance.
        new SlideController(activity, 99, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(SlideController.instance);
        assertFalse(SlideDialog.instance.isShowing());
    }
}
