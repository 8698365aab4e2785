/*
 * Builds an immutable snapshot of the device from its Configuration, PackageManager features and
 * Build name strings, and turns it into one layout Kind. detect gathers and clamps the raw facts,
 * then hands them to classify, which returns the first match in the order automotive, TV, phone,
 * tablet. The instance then answers layout questions such as whether focus or touch UI applies and
 * how many content columns to show.
 */
package com.galreto.freetvalt.ui.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/** Small, dependency-free device facts used to choose a layout. */
public final class FreeTvDeviceProfile {
    public enum Kind { MOBILE_COMPACT, MOBILE_LARGE, TABLET, TV, AUTOMOTIVE }

    public final Kind kind;
    public final int widthDp;
    public final int heightDp;
    public final boolean landscape;
    public final boolean hasTouchscreen;
    public final boolean hasDpad;

    private FreeTvDeviceProfile(Kind kind, int widthDp, int heightDp, boolean landscape,
            boolean hasTouchscreen, boolean hasDpad) {
        this.kind = kind;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.landscape = landscape;
        this.hasTouchscreen = hasTouchscreen;
        this.hasDpad = hasDpad;
    }

    public static FreeTvDeviceProfile detect(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        PackageManager pm = context.getPackageManager();
        // Masking keeps only the UI mode type bits, so night-mode bits cannot stop the car or
        // television comparisons from matching.
        int uiMode = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
        boolean automotive = uiMode == Configuration.UI_MODE_TYPE_CAR;
        /*
         * A television is recognised by the TV UI mode, the leanback feature
         * or, as a fallback, box-like device/product/model names.
         */
        String modelHints = (Build.DEVICE + " " + Build.PRODUCT + " "
                + Build.MODEL).toLowerCase(Locale.ROOT);
        boolean television = uiMode
                == Configuration.UI_MODE_TYPE_TELEVISION
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || modelHints.contains("_box")
                || modelHints.contains(" tv box");
        boolean hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean hasDpad = configuration.navigation == Configuration.NAVIGATION_DPAD
                || pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD);
        boolean landscape = configuration.orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Clamping to at least 1 keeps later comparisons and column choices sane when the
        // configuration reports an undefined size of 0.
        int width = Math.max(1, configuration.screenWidthDp);
        int height = Math.max(1, configuration.screenHeightDp);
        int smallestWidth = Math.max(1, configuration.smallestScreenWidthDp);
        Kind kind = classify(automotive, television, hasTouch, hasDpad,
                landscape, width, height, smallestWidth);
        return new FreeTvDeviceProfile(kind, width, height, landscape, hasTouch, hasDpad);
    }

    /**
     * Package-private and side-effect free, so the decision can be exercised with plain values;
     * for example, a 960x540 landscape touch screen without a d-pad and with smallest width 540 is
     * not TV, fails the width < 840 phone test, and ends up as TABLET.
     */
    static Kind classify(boolean automotive, boolean television, boolean hasTouch,
            boolean hasDpad, boolean landscape, int width, int height,
            int smallestWidth) {
        if (automotive) return Kind.AUTOMOTIVE;
        /*
         * Wide but short landscape viewports without touch, or with d-pad/gamepad
         * navigation, still get the 10-foot UI.
         */
        boolean compactTenFootFallback = landscape && width >= 900 && height <= 640
                && (!hasTouch || hasDpad);
        // A d-pad alone means TV only on devices without touch, or on touch devices whose smallest
        // width is at least 600.
        if (television || (hasDpad && (!hasTouch || smallestWidth >= 600))
                || compactTenFootFallback) {
            return Kind.TV;
        }
        if (smallestWidth < 600 && width < 840) {
            return width >= 480 ? Kind.MOBILE_LARGE : Kind.MOBILE_COMPACT;
        }
        return Kind.TABLET;
    }

    public boolean isTelevision() { return kind == Kind.TV; }
    public boolean isAutomotive() { return kind == Kind.AUTOMOTIVE; }
    /**
     * Automotive also counts as a touch layout, whatever hasTouchscreen says.
     */
    public boolean isTouchLayout() { return !isTelevision(); }

    public int contentColumns() {
        // For example, a TV at 1280 dp gets 5 columns, one at 960 dp gets 4, and a 1080 dp tablet
        // gets 4.
        if (kind == Kind.TABLET) return widthDp < 1080 ? 3 : 4;
        if (kind == Kind.TV) return widthDp >= 1280 ? 5 : 4;
        if (kind == Kind.AUTOMOTIVE) return 4;
        return 2;
    }
}
