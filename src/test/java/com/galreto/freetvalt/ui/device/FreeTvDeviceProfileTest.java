/*
 * Checks the order in which FreeTvDeviceProfile.classify decides a device kind. The automotive
 * flag comes first, then the television flag and d-pad or landscape cues, then phone and tablet
 * sizes from width, height and smallest width.
 */
package com.galreto.freetvalt.ui.device;

import static com.galreto.freetvalt.ui.device.FreeTvDeviceProfile.Kind.AUTOMOTIVE;
import static com.galreto.freetvalt.ui.device.FreeTvDeviceProfile.Kind.MOBILE_COMPACT;
import static com.galreto.freetvalt.ui.device.FreeTvDeviceProfile.Kind.MOBILE_LARGE;
import static com.galreto.freetvalt.ui.device.FreeTvDeviceProfile.Kind.TABLET;
import static com.galreto.freetvalt.ui.device.FreeTvDeviceProfile.Kind.TV;
import static com.galreto.freetvalt.ui.device.FreeTvDeviceProfile.classify;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreeTvDeviceProfileTest {
    @Test
    public void carComesFirstThenTenFootThenSizes() {
        // automotive, television, touch, d-pad, landscape, width, height, smallest width
        assertEquals(AUTOMOTIVE, classify(true, true, false, true, true, 1920, 1080, 1080));
        // The television flag wins over touch and a small portrait screen.
        assertEquals(TV, classify(false, true, true, false, false, 360, 640, 360));
        // Without touch, a d-pad alone makes a TV.
        assertEquals(TV, classify(false, false, false, true, false, 360, 640, 360));
        // Touch with a d-pad stays a compact phone at smallest width 360, but the same flags at
        // 600 give a TV.
        assertEquals(MOBILE_COMPACT, classify(false, false, true, true, false, 360, 640, 360));
        assertEquals(TV, classify(false, false, true, true, false, 600, 960, 600));
        // Wide, short landscape viewports without touch or with a d-pad.
        assertEquals(TV, classify(false, false, false, false, true, 960, 540, 540));
        assertEquals(TV, classify(false, false, true, true, true, 900, 640, 540));
        // Touch without a d-pad keeps a wide landscape screen a tablet.
        assertEquals(TABLET, classify(false, false, true, false, true, 960, 540, 540));
        // Height 640 is the limit for the landscape TV case: 641 gives a tablet.
        assertEquals(TABLET, classify(false, false, false, false, true, 960, 641, 540));
        // The same size without the landscape flag is a tablet.
        assertEquals(TABLET, classify(false, false, false, false, false, 960, 540, 540));
        // Phones: both limits must hold.
        assertEquals(MOBILE_LARGE, classify(false, false, true, false, true, 780, 360, 360));
        // Width 840 is too wide for a phone, though the smallest width is 360.
        assertEquals(TABLET, classify(false, false, true, false, true, 840, 360, 360));
        // Compact and large phones split at smallest width 480, and 600 is a tablet.
        assertEquals(MOBILE_COMPACT, classify(false, false, true, false, false, 479, 800, 479));
        assertEquals(MOBILE_LARGE, classify(false, false, true, false, false, 480, 800, 480));
        assertEquals(TABLET, classify(false, false, true, false, false, 600, 960, 600));
    }
}
