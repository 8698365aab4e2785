/*
 * Checks that ImageLoader downloads a logo into an ImageView, that only the latest request for a
 * view sets its image, and that a failed download leaves the view empty. The number in the logo
 * template is the width of the returned bitmap, which lets each assertion tell which request set a
 * view.
 */
package com.galreto.freetvalt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galreto.freetvalt.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String LOGO = "https://img.oqee.net/channels/201/logo_dark_%d.png";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageLoader loader = new ImageLoader(context);

    /**
     * Stops the loader after each test so its worker does not outlive the test.
     */
    @After
    public void shutdown() {
        loader.shutdown();
    }

    @Test
    public void setsTheDownloadedLogo() {
        ImageView view = new ImageView(context);
        loader.load(view, String.format(LOGO, 64));
        TestSupport.waitUntil(() -> view.getDrawable() != null);
        assertEquals(64, width(view));
    }

    @Test
    public void anOlderRequestOrAFailedOneSetsNothing() {
        ImageView cached = new ImageView(context);
        loader.load(cached, String.format(LOGO, 32));
        // This first load finishes before the requests below are made.
        TestSupport.waitUntil(() -> cached.getDrawable() != null);

        ImageView view = new ImageView(context);
        ImageView missing = new ImageView(context);
        loader.load(view, String.format(LOGO, 64));
        loader.load(view, String.format(LOGO, 32));
        loader.load(missing, "https://img.oqee.net/channels/999/logo_dark_64.png");
        // One loader thread: once this later request lands, the earlier ones have finished.
        ImageView last = new ImageView(context);
        loader.load(last, String.format(LOGO, 48));
        TestSupport.waitUntil(() -> last.getDrawable() != null);
        // The 32 px logo must win on view because it was requested last, whichever download
        // finishes first.
        assertEquals(32, width(view));
        // The unknown channel's logo fails to load, and the view gets no drawable.
        assertNull(missing.getDrawable());
    }

    private static int width(ImageView view) {
        // Relies on the loader setting a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }
}
