/*
 * Shows a centred title, description and optional button for loading, error or empty screens. The
 * constructor builds all three views with a loading title and a hidden button; setState swaps the
 * text and setAction reveals or hides the button. Both setters can be called repeatedly to move
 * between states.
 */
package com.galreto.freetvalt.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.ui.theme.FreeTvTheme;

/** Reusable loading, error or empty state with an optional action. */
public final class FreeTvStateView extends LinearLayout {

    private final TextView title;
    private final TextView description;
    /**
     * Held so setAction can relabel, rewire and show or hide the button after construction.
     */
    private final TextView action;

    public FreeTvStateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(FreeTvTheme.dp(context, 24), FreeTvTheme.dp(context, 32), FreeTvTheme.dp(context, 24), FreeTvTheme.dp(context, 32));

        title = FreeTvTheme.text(context, "Chargement…", 20,
                context.getColor(R.color.freetv_text_primary), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        addView(title);

        description = FreeTvTheme.text(context, "", 14,
                context.getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        description.setGravity(Gravity.CENTER);
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = FreeTvTheme.dp(context, 8);
        addView(description, descriptionParams);

        action = FreeTvTheme.text(context, "", 15,
                context.getColor(R.color.freetv_text_primary), Typeface.BOLD);
        action.setGravity(Gravity.CENTER);
        action.setBackgroundResource(R.drawable.button_background);
        action.setMinWidth(FreeTvTheme.dp(context, 180));
        action.setMinHeight(FreeTvTheme.dp(context, 48));
        action.setClickable(true); action.setFocusable(true);
        // Hidden until setAction supplies a non-empty label.
        action.setVisibility(GONE);
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                FreeTvTheme.dp(context, 48));
        actionParams.topMargin = FreeTvTheme.dp(context, 18);
        addView(action, actionParams);
    }

    public void setState(String titleText, String descriptionText) {
        title.setText(titleText);
        // A null description is shown as empty text.
        description.setText(descriptionText == null ? "" : descriptionText);
    }

    /**
     * A null or empty label hides the button; the listener is still stored either way.
     */
    public void setAction(String label, View.OnClickListener listener) {
        action.setText(label);
        action.setOnClickListener(listener);
        action.setVisibility(label == null || label.isEmpty() ? GONE : VISIBLE);
    }
}
