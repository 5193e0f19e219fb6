/*
 * Checks, under Robolectric, how the image targets size, name and hold the views they draw into.
 * Every test uses the shared ImageLoader singleton. It is set up with a default configuration
 * before each test and destroyed after it, and the app's singletons are reset, so nothing carries
 * into the next test. The sizing checks put a bitmap in the memory cache under a key built from
 * the expected size, then ask for the image; the bitmap appears only if the target reports exactly
 * that size.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartadex.app.djmix.vip.AppHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The image targets as Universal Image Loader 1.9.5 uses them. */
@RunWith(RobolectricTestRunner.class)
public class ImageTargetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the same object for every test, so setUp and tearDown must always run as
     * a pair around each one.
     */
    private final ImageLoader loader = ImageLoader.getInstance();

    @Before
    public void setUp() {
        loader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @After
    public void tearDown() {
        loader.destroy();
        // Clears singletons the app keeps, so each test starts fresh.
        AppHost.resetSingletons();
    }

    /**
     * The loader sizes its request (memory cache key uri_WxH) from ImageViewAware: measured size,
     * else layout size, else the max size, else its own maximum (the screen); the cached bitmap is
     * then set.
     */
    @Test
    public void imageViewTargetSizesFromViewAndShowsImages() {
        ImageView laidOut = image(MATCH_PARENT, MATCH_PARENT);
        // An exact 200x150 measure gives a measured size, which wins over the MATCH_PARENT params
        // that give no size of their own.
        laidOut.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        laidOut.layout(0, 0, 200, 150);
        assertShownAtSize(laidOut, "200x150");
        assertShownAtSize(image(120, 80), "120x80");
        ImageView bounded = image(WRAP_CONTENT, MATCH_PARENT);
        // WRAP_CONTENT and MATCH_PARENT give no layout size here, so the 64x48 max size decides.
        bounded.setMaxWidth(64);
        bounded.setMaxHeight(48);
        assertShownAtSize(bounded, "64x48");
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // With no size from measure, layout or max, the expected key is read from the display
        // metrics rather than written out, since it follows Robolectric's display.
        assertShownAtSize(image(WRAP_CONTENT, WRAP_CONTENT), screen.widthPixels + "x" + screen.heightPixels);

        ImageView view = image(WRAP_CONTENT, WRAP_CONTENT);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // CENTER_INSIDE is reported as FIT_INSIDE.
        assertEquals(ViewScaleType.FIT_INSIDE, new ImageViewAware(view).getScaleType());

        // An empty uri shows the options' drawable through setImageDrawable; animations run.
        AnimationDrawable frames = new AnimationDrawable();
        frames.addFrame(new ColorDrawable(Color.RED), 100);
        frames.addFrame(new ColorDrawable(Color.BLUE), 100);
        // The empty uri selects the showImageForEmptyUri drawable, so no cache entry is needed for
        // this case.
        loader.displayImage("", new ImageViewAware(view), new DisplayImageOptions.Builder().showImageForEmptyUri(frames).build());
        assertSame(frames, view.getDrawable());
        assertTrue(frames.isRunning());
    }

    /** NonViewAware has no view: its size and scale type stay as given, and its id comes from its key. */
    @Test
    public void nonViewTargetKeepsSizeAndKeyId() {
        NonViewAware target = new NonViewAware("key", new ImageSize(30, 20), ViewScaleType.FIT_INSIDE);
        assertEquals(30, target.getWidth());
        assertEquals(20, target.getHeight());
        assertEquals(ViewScaleType.FIT_INSIDE, target.getScaleType());
        // Same key with a different size and scale type gives an equal id, so the id depends on
        // the key alone.
        assertEquals(new NonViewAware("key", new ImageSize(1, 1), ViewScaleType.CROP).getId(), target.getId());
        assertNotEquals(new NonViewAware("other", new ImageSize(30, 20), ViewScaleType.FIT_INSIDE).getId(), target.getId());
        NonViewAware unnamed = new NonViewAware(null, new ImageSize(30, 20), ViewScaleType.CROP);
        // Two targets with null keys do not share an id.
        assertNotEquals(new NonViewAware(null, new ImageSize(30, 20), ViewScaleType.CROP).getId(), unnamed.getId());
        // With no view to draw into, setting a bitmap still reports true.
        assertTrue(target.setImageBitmap(bitmap()));
        assertFalse(target.isCollected());
    }

    /** ViewAware lets go of its view: off the main thread it sets nothing, and a collected view is gone. */
    @Test
    public void viewTargetHoldsItsViewWeakly() throws Exception {
        final ImageView view = image(10, 10);
        final ImageViewAware target = new ImageViewAware(view);
        final AtomicBoolean set = new AtomicBoolean(true);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                set.set(target.setImageBitmap(bitmap()));
            }
        });
        worker.start();
        // Waits at most 5 s; if the worker has not finished by then, set is still true and the
        // next assert fails.
        worker.join(5000);
        assertFalse(set.get());
        assertNull(view.getDrawable());

        // Only the target and a weak probe refer to a dropped view: the collector may take it.
        ImageAware[] dropped = new ImageAware[1];
        // The view is made in a helper's frame, so no local here keeps it reachable.
        WeakReference<View> probe = targetOnDroppedView(dropped);
        // At most 50 rounds of gc plus a 20 ms sleep, about 1 s in all, stopping once the probe is
        // cleared.
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull("the view was not collected", probe.get());
        assertTrue(dropped[0].isCollected());
        assertNull(dropped[0].getWrappedView());
        assertFalse(dropped[0].setImageBitmap(bitmap()));
    }

    private WeakReference<View> targetOnDroppedView(ImageAware[] out) {
        ImageView view = image(10, 10);
        out[0] = new ImageViewAware(view);
        return new WeakReference<View>(view);
    }

    /**
     * For example, with size "120x80" the bitmap is cached as "uri_120x80". It is shown only if
     * the target's size builds that same key, and assertSame rejects any other bitmap.
     */
    private void assertShownAtSize(ImageView view, String size) {
        Bitmap bitmap = bitmap();
        loader.getMemoryCache().put("uri_" + size, bitmap);
        loader.displayImage("uri", new ImageViewAware(view));
        assertTrue("not shown at " + size, view.getDrawable() instanceof BitmapDrawable);
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /**
     * The view gets layout params but no parent and no layout pass, so only its params or a later
     * measure can give it a size.
     */
    private ImageView image(int width, int height) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private static Bitmap bitmap() {
        // A small 2x2 bitmap; only its identity is checked, never its pixels.
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }
}
