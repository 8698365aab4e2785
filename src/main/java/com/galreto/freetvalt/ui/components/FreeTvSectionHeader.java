/*
 * Builds a row with a heading on the left and, when action text is given, a small action label
 * pushed to the right edge. The tv flag enlarges padding and text and makes the action label
 * focusable.
 */
package com.galreto.freetvalt.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.ui.theme.FreeTvTheme;

/** Row header with an optional action label. */
public final class FreeTvSectionHeader extends LinearLayout {

    public FreeTvSectionHeader(Context context, String title, String actionText, boolean tv) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, FreeTvTheme.dp(context, tv ? 10 : 8), 0, FreeTvTheme.dp(context, tv ? 10 : 8));
        TextView heading = FreeTvTheme.text(context, title, tv ? 21 : 20,
                context.getColor(R.color.freetv_text_primary), Typeface.BOLD);
        // Zero width with weight 1 lets the heading absorb the spare width, pushing the action to
        // the end.
        addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // A null or empty action text leaves the row as a bare heading.
        if (actionText != null && !actionText.isEmpty()) {
            TextView action = FreeTvTheme.text(context, actionText, tv ? 15 : 14,
                    context.getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
            action.setGravity(Gravity.CENTER);
            // A 48dp minimum on both sides gives the label a usable touch target.
            action.setMinWidth(FreeTvTheme.dp(context, 48));
            action.setMinHeight(FreeTvTheme.dp(context, 48));
            // Focusable only on TV, where focus drives navigation; no click listener is attached
            // here.
            action.setClickable(true); action.setFocusable(tv);
            addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
