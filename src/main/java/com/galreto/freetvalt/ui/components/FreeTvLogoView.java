/*
 * Lays out a horizontal brand row: the app icon as a square mark followed by a two-colour
 * wordmark. The tv flag only enlarges the mark, the text and the gap between them.
 */
package com.galreto.freetvalt.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.ui.theme.FreeTvTheme;

/** Visual brand mark shared by phone and television screens. */
public final class FreeTvLogoView extends LinearLayout {

    public FreeTvLogoView(Context context, boolean tv) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Gives screen readers one label for the row.
        setContentDescription("FreeTV Alt");

        int markSize = FreeTvTheme.dp(context, tv ? 48 : 40);
        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.app_icon);
        // Centre-crop fills the square mark, trimming the icon if its proportions differ.
        mark.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mark, new LayoutParams(markSize, markSize));

        SpannableString text = new SpannableString("FreeTV  ALT");
        // Colours characters from index 4 to the end ("TV  ALT") in the light red, leaving "Free"
        // in white.
        text.setSpan(new ForegroundColorSpan(context.getColor(R.color.freetv_red_light)),
                4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Created with empty text because the styled SpannableString is set just after.
        TextView name = FreeTvTheme.text(context, "", tv ? 24 : 21, 0xffffffff, Typeface.BOLD);
        name.setText(text);
        name.setSingleLine(true);
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.leftMargin = FreeTvTheme.dp(context, tv ? 12 : 9);
        addView(name, nameParams);
    }
}
