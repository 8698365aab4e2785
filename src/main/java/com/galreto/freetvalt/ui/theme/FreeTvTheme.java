/*
 * Stateless static helpers that keep sizing, text styling, focus motion and category colours
 * consistent across views. They convert dp to pixels, build styled TextViews, animate focus
 * feedback and map category ids to accent colours.
 */
package com.galreto.freetvalt.ui.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.galreto.freetvalt.R;

import java.util.Locale;

/** Centralized visual constants, motion and TV focus helpers. */
public final class FreeTvTheme {
    private FreeTvTheme() {}

    public static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context context, String value, int sp, int color, int style) {
        TextView view = new TextView(context);
        view.setText(value);
        // The single-argument setTextSize treats the value as sp, so text follows the user's font
        // scale.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    public static void animateFocus(View view, boolean focused) {
        // Cancelling first stops a pending scale animation from a quick focus change from
        // finishing after this one; the elevation jumps immediately and is not animated.
        view.animate().cancel();
        view.setTranslationZ(focused ? dp(view.getContext(), 10) : 0f);
        view.animate().scaleX(focused ? 1.03f : 1f).scaleY(focused ? 1.03f : 1f)
                .setDuration(focused ? 130 : 105).start();
    }

    public static int categoryAccent(Context context, String id) {
        if (id == null) return context.getColor(R.color.freetv_red);
        // Lower-casing with Locale.ROOT makes matching independent of the device language; the
        // first matching keyword wins, so "sport-news" gets the sport green.
        String key = id.toLowerCase(java.util.Locale.ROOT);
        if (key.contains("sport")) return 0xFF72C644;
        if (key.contains("news") || key.contains("info")) return 0xFF3D86F5;
        if (key.contains("cinema") || key.contains("film")) return 0xFFFF3B43;
        if (key.contains("serie")) return 0xFF9B5DE5;
        if (key.contains("jeun") || key.contains("kid")) return 0xFFFFA43A;
        if (key.contains("culture") || key.contains("music")) return 0xFF26B8C9;
        return context.getColor(R.color.freetv_red);
    }
}
