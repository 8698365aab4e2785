/*
 * A fixed white-on-badge label that cannot take focus or clicks and is announced as the given
 * label followed by "mode active".
 */
package com.galreto.freetvalt.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.galreto.freetvalt.R;

/** Non-focusable badge indicating an active mode. */
public final class ReviewBadgeView extends TextView {
    public ReviewBadgeView(Context context, String label) {
        super(context);
        setText(label);
        setTextColor(0xffffffff);
        // The single-argument setTextSize uses scaled pixels, so this follows the user's font size
        // setting.
        setTextSize(12f);
        setTypeface(Typeface.create("sans", Typeface.BOLD));
        setGravity(Gravity.CENTER);
        // Only horizontal padding; the badge's height comes from its text and layout.
        setPadding(dp(12), 0, dp(12), 0);
        setBackgroundResource(R.drawable.live_badge_background);
        setFocusable(false);
        setClickable(false);
        setContentDescription(label + " mode active");
    }

    private int dp(int value) {
        // Rounds to whole pixels; at density 1.5, dp(12) is 18px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
