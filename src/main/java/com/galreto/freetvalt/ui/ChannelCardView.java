/*
 * Builds a focusable TV card for one channel entirely in code. It uses either a logo-only layout
 * or an artwork layout with channel name, program title and progress bar. The constructor adds the
 * content first, then the number badge and the hidden favorite star, so the badges draw on top.
 * Focus changes animate the card through the theme and are then passed to an optional detail
 * listener. After construction, the only state that changes is the star's visibility and that
 * listener.
 */
package com.galreto.freetvalt.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.data.ImageLoader;
import com.galreto.freetvalt.model.Channel;
import com.galreto.freetvalt.ui.theme.FreeTvTheme;

public final class ChannelCardView extends FrameLayout {
    /**
     * LOGO shows only the channel icon. GRID and PROGRAM both show artwork and labels, with
     * PROGRAM using a taller label band and smaller channel name text.
     */
    public enum Style { GRID, LOGO, PROGRAM }

    private final Channel channel;
    private final TextView favoriteView;
    /**
     * Set after construction and may stay null, so the focus lambda checks it on every change.
     */
    private View.OnFocusChangeListener detailFocusListener;

    public ChannelCardView(Context context, Channel channel, ImageLoader imageLoader) {
        this(context, channel, imageLoader, Style.GRID);
    }

    public ChannelCardView(Context context, Channel channel, ImageLoader imageLoader, Style style) {
        super(context);
        this.channel = channel;
        // Cards are built in code without XML ids, so each one gets a generated unique id.
        setId(View.generateViewId());
        setFocusable(true);
        // Focusable with D-pad or keys, but a touch clicks the card without moving focus to it
        // first.
        setFocusableInTouchMode(false);
        setClickable(true);
        setLongClickable(true);
        setBackgroundResource(R.drawable.card_background);
        setClipChildren(true);
        setClipToPadding(true);
        // Clips the artwork and badges to the outline of the card background drawable.
        setClipToOutline(true);
        setContentDescription("Regarder " + channel.name);
        // LOGO cards get 12 dp horizontal and 9 dp vertical padding; the other styles get 7 dp on
        // every side.
        setPadding(dp(style == Style.LOGO ? 12 : 7), dp(style == Style.LOGO ? 9 : 7),
            dp(style == Style.LOGO ? 12 : 7), dp(style == Style.LOGO ? 9 : 7));

        // A picture counts only if the program exists and its URL is non-null and non-empty. This
        // flag decides both the artwork source and the layout.
        boolean hasProgramPicture = channel.program != null && channel.program.pictureUrl != null
            && !channel.program.pictureUrl.isEmpty();
        if (style == Style.LOGO) {
            addLogoOnly(imageLoader);
        } else {
            addProgramArtwork(imageLoader, hasProgramPicture, style);
        }

        // Channel number badge in the top-left corner, slightly smaller text on LOGO cards.
        TextView number = text(String.valueOf(channel.number), style == Style.LOGO ? 12 : 14, Typeface.BOLD);
        number.setTextColor(Color.WHITE);
        number.setShadowLayer(dp(4), 0, dp(1), Color.BLACK);
        number.setGravity(Gravity.CENTER);
        number.setBackgroundColor(Color.argb(145, 5, 10, 18));
        // Added after the content so it draws above it: 34 dp wide on LOGO cards, 42 dp otherwise,
        // and always 25 dp tall.
        addView(number, new FrameLayout.LayoutParams(dp(style == Style.LOGO ? 34 : 42), dp(25), Gravity.TOP | Gravity.START));

        favoriteView = text("★", 18, Typeface.BOLD);
        favoriteView.setTextColor(context.getColor(R.color.freetv_red_light));
        favoriteView.setGravity(Gravity.CENTER);
        favoriteView.setBackgroundColor(Color.argb(145, 5, 10, 18));
        // Starts hidden and is shown only through setFavorite. It shares the top-end corner with
        // the program logo badge but is added later, so the star draws over that badge.
        favoriteView.setVisibility(View.INVISIBLE);
        addView(favoriteView, new FrameLayout.LayoutParams(dp(34), dp(28), Gravity.TOP | Gravity.END));

        // Runs the theme focus animation first, then forwards the event with the same view and
        // focus flag.
        setOnFocusChangeListener((view, hasFocus) -> {
            FreeTvTheme.animateFocus(view, hasFocus);
            if (detailFocusListener != null) detailFocusListener.onFocusChange(view, hasFocus);
        });
    }

    private void addLogoOnly(ImageLoader imageLoader) {
        ImageView logo = new ImageView(getContext());
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // This inset adds to the card's own LOGO padding, so the icon sits 24 dp from the side
        // edges and 18 dp from the top and bottom.
        logo.setPadding(dp(12), dp(9), dp(12), dp(9));
        addView(logo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // LOGO cards always show channel.iconUrl and never the program picture.
        imageLoader.load(logo, channel.iconUrl);
    }

    private void addProgramArtwork(ImageLoader imageLoader, boolean hasProgramPicture, Style style) {
        ImageView artwork = new ImageView(getContext());
        // A program picture is cropped to fill the area at 90% opacity. Without one, the channel
        // icon is centred inside 24/14/24/8 dp padding at full opacity.
        artwork.setScaleType(hasProgramPicture ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        artwork.setAlpha(hasProgramPicture ? 0.90f : 1f);
        artwork.setPadding(hasProgramPicture ? 0 : dp(24), hasProgramPicture ? 0 : dp(14),
            hasProgramPicture ? 0 : dp(24), hasProgramPicture ? 0 : dp(8));
        // Label band height in dp: 56 for PROGRAM, 53 for GRID.
        int labelsHeight = style == Style.PROGRAM ? 56 : 53;
        FrameLayout.LayoutParams artworkParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
        // The bottom margin is 2 dp less than the band height, so the artwork runs 2 dp under the
        // label band; for GRID the margin is 51 dp against a 53 dp band.
        artworkParams.bottomMargin = dp(labelsHeight - 2);
        addView(artwork, artworkParams);
        imageLoader.load(artwork, hasProgramPicture ? channel.program.pictureUrl : channel.iconUrl);

        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        labels.setPadding(dp(9), dp(4), dp(9), dp(4));
        // Nearly opaque background, so the 2 dp of artwork under the band barely shows through.
        labels.setBackgroundColor(Color.argb(235, 5, 10, 18));

        TextView channelName = text(channel.name, style == Style.PROGRAM ? 13 : 14, Typeface.BOLD);
        channelName.setTextColor(Color.WHITE);
        channelName.setSingleLine(true);
        channelName.setEllipsize(TextUtils.TruncateAt.END);
        // Zero height with weight 1 splits the band evenly between the channel name and the
        // program title.
        labels.addView(channelName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Shows "En direct" when there is no program; a program with a null title gives an empty
        // TextView.
        TextView programName = text(channel.program == null ? "En direct" : channel.program.title, 11, Typeface.NORMAL);
        programName.setTextColor(getContext().getColor(R.color.freetv_text_secondary));
        programName.setSingleLine(true);
        programName.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(programName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        addView(labels, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(labelsHeight), Gravity.BOTTOM));

        // With a program picture the artwork no longer shows the channel icon, so the logo moves
        // to a 68 by 32 dp badge in the top-end corner.
        if (hasProgramPicture) {
            ImageView logo = new ImageView(getContext());
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setBackgroundColor(Color.argb(155, 5, 10, 18));
            logo.setPadding(dp(5), dp(3), dp(5), dp(3));
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(68), dp(32), Gravity.TOP | Gravity.END);
            addView(logo, logoParams);
            imageLoader.load(logo, channel.iconUrl);
        }

        if (channel.program != null) {
            // Shown only when a program exists, as a 4 dp bar along the bottom edge over the lower
            // part of the label band.
            ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            // A maximum of 100 makes progressPercent's return value read directly as a percentage.
            progress.setMax(100);
            // Passes the current time in epoch seconds. The value is computed once at
            // construction, so the bar does not advance unless the card is rebuilt.
            progress.setProgress(channel.program.progressPercent(System.currentTimeMillis() / 1000));
            progress.setProgressTintList(ColorStateList.valueOf(getContext().getColor(R.color.freetv_red)));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.freetv_border)));
            addView(progress, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(4), Gravity.BOTTOM));
        }
    }

    public Channel getChannel() { return channel; }
    public void setFavorite(boolean favorite) { favoriteView.setVisibility(favorite ? VISIBLE : INVISIBLE); }
    public void setDetailFocusListener(View.OnFocusChangeListener listener) { detailFocusListener = listener; }

    /**
     * size is in sp, since setTextSize without a unit uses scaled pixels; style picks bold or
     * normal within the sans family.
     */
    private TextView text(String value, int size, int style) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    /**
     * All card dimensions go through the theme's dp conversion, so they scale with screen density.
     */
    private int dp(int value) { return FreeTvTheme.dp(getContext(), value); }
}
