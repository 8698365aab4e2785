/*
 * Builds a focusable, clickable category tile from an id, symbol, title and optional description.
 * With tv set, the symbol sits above a centred title and the description is never shown; otherwise
 * the symbol sits on the left and the labels fill the remaining width. The id only selects the
 * symbol's accent colour through FreeTvTheme.categoryAccent, and focus changes are passed to
 * FreeTvTheme.animateFocus.
 */
package com.galreto.freetvalt.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.ui.theme.FreeTvTheme;

/** Reusable category entry laid out for phone or television screens. */
public final class FreeTvCategoryCard extends LinearLayout {

    public FreeTvCategoryCard(Context context, String id, String symbol, String title,
                              String description, boolean tv) {
        super(context);
        // Gives each card a distinct id generated at run time, since many cards can come from the
        // same code.
        setId(View.generateViewId());
        setOrientation(tv ? VERTICAL : HORIZONTAL);
        setGravity(tv ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        setPadding(FreeTvTheme.dp(context, tv ? 14 : 16), FreeTvTheme.dp(context, 10),
                FreeTvTheme.dp(context, tv ? 14 : 16), FreeTvTheme.dp(context, 10));
        setBackgroundResource(R.drawable.category_card_background);
        // Focusable for remote navigation and clickable for touch; no click listener is set here.
        setFocusable(true); setClickable(true);

        TextView icon = FreeTvTheme.text(context, symbol, tv ? 31 : 27,
                FreeTvTheme.categoryAccent(context, id), Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        // The icon box is wider than tall on TV (54×48) and taller than wide on phones (48×56).
        addView(icon, new LayoutParams(FreeTvTheme.dp(context, tv ? 54 : 48), FreeTvTheme.dp(context, tv ? 48 : 56)));

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        labels.setGravity(tv ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        TextView titleView = FreeTvTheme.text(context, title, tv ? 16 : 17,
                context.getColor(R.color.freetv_text_primary), Typeface.BOLD);
        titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(tv ? Gravity.CENTER : Gravity.START);
        labels.addView(titleView);
        // The description line is added only on phones and only when it is non-null and non-empty.
        if (!tv && description != null && !description.isEmpty()) {
            TextView details = FreeTvTheme.text(context, description, 13,
                    context.getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
            details.setSingleLine(true); details.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(details);
        }
        // On phones, a zero width with weight 1 lets the labels take whatever space the icon
        // leaves; on TV they span the full width.
        LayoutParams labelParams = new LayoutParams(tv ? LayoutParams.MATCH_PARENT : 0,
                LayoutParams.WRAP_CONTENT, tv ? 0 : 1);
        if (!tv) labelParams.leftMargin = FreeTvTheme.dp(context, 8);
        addView(labels, labelParams);
        setOnFocusChangeListener((view, focused) -> FreeTvTheme.animateFocus(view, focused));
    }
}
