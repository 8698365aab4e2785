/*
 * Shows a status screen for an active review mode, with a credits button and an exit button.
 * onCreate sends the user to the AccessActivity exit intent when review mode is not on, so the
 * rest of the screen can assume it is; otherwise it detects the device profile and builds the UI
 * in code. Exiting turns review mode off through ReviewAccessManager, stops AutoMediaService, then
 * opens the access screen and finishes.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreto.freetvalt.auto.AutoMediaService;
import com.galreto.freetvalt.review.ReviewAccessManager;
import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.components.ReviewBadgeView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

public final class ReviewModeSettingsActivity extends Activity {
    private ReviewAccessManager reviewAccessManager;
    private FreeTvDeviceProfile deviceProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reviewAccessManager = new ReviewAccessManager(this);
        // With this guard, a launch after review mode has ended lands on the access screen instead
        // of showing this status.
        if (!reviewAccessManager.isReviewMode()) { startActivity(AccessActivity.afterReviewExit(this)); finish(); return; }
        deviceProfile = FreeTvDeviceProfile.detect(this);
        // Only television keeps the screen awake here.
        if (deviceProfile.isTelevision()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildInterface();
    }

    private void buildInterface() {
        boolean television = deviceProfile.isTelevision();
        LinearLayout root = column(); root.setGravity(Gravity.CENTER); root.setPadding(dp(television ? 64 : 20), dp(television ? 44 : 20), dp(television ? 64 : 20), dp(television ? 44 : 20)); root.setBackgroundColor(getColor(R.color.freetv_background));
        // Horizontal centring keeps the wrap-width badge in the middle rather than at the left
        // edge.
        LinearLayout panel = column(); panel.setGravity(Gravity.CENTER_HORIZONTAL); panel.setPadding(dp(television ? 48 : 24), dp(television ? 34 : 24), dp(television ? 48 : 24), dp(television ? 38 : 28)); panel.setBackgroundResource(R.drawable.dialog_background);
        panel.addView(new FreeTvLogoView(this, television), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(television ? 76 : 58)));
        // The badge has a fixed 32 dp height and takes only the width its content needs.
        ReviewBadgeView badge = new ReviewBadgeView(this, "REVIEW"); LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32)); badgeParams.topMargin = dp(16); panel.addView(badge, badgeParams);
        TextView title = text("Review Mode", television ? 32 : 25, 0xFFFFFFFF, Typeface.BOLD); title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams titleParams = wrap(); titleParams.topMargin = dp(16); panel.addView(title, titleParams);
        TextView status = text("Google Play review environment is currently active.", television ? 19 : 16, getColor(R.color.freetv_text_secondary), Typeface.NORMAL); status.setGravity(Gravity.CENTER); LinearLayout.LayoutParams statusParams = wrap(); statusParams.topMargin = dp(10); panel.addView(status, statusParams);
        TextView isolation = text("Protected Free streams, Free authentication, tokens and DRM licenses are not used.\n\nDemo videos: Blender Foundation open movies, Creative Commons Attribution.", television ? 16 : 14, getColor(R.color.freetv_text_muted), Typeface.NORMAL); isolation.setGravity(Gravity.CENTER); LinearLayout.LayoutParams isolationParams = wrap(); isolationParams.topMargin = dp(18); panel.addView(isolation, isolationParams);
        // Opens CreditsActivity on top of this screen without finishing it, so Back returns here.
        TextView credits = text(getString(R.string.credits_title), television ? 19 : 16, 0xFFFFFFFF, Typeface.BOLD); credits.setGravity(Gravity.CENTER); credits.setFocusable(true); credits.setClickable(true); credits.setBackgroundResource(R.drawable.button_background); credits.setOnClickListener(view -> startActivity(new Intent(this, CreditsActivity.class))); LinearLayout.LayoutParams creditsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(television ? 66 : 56)); creditsParams.topMargin = dp(television ? 24 : 18); panel.addView(credits, creditsParams);
        // Clears review mode and stops AutoMediaService before launching the access screen, then
        // finishes so Back does not return to a status screen for a mode already turned off.
        TextView exit = text("Exit Review Mode", television ? 19 : 16, 0xFFFFFFFF, Typeface.BOLD); exit.setGravity(Gravity.CENTER); exit.setFocusable(true); exit.setClickable(true); exit.setBackgroundResource(R.drawable.button_background); exit.setOnClickListener(view -> { reviewAccessManager.exitReviewMode(); stopService(new Intent(this, AutoMediaService.class)); startActivity(AccessActivity.afterReviewExit(this)); finish(); }); LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(television ? 66 : 56)); exitParams.topMargin = dp(12); panel.addView(exit, exitParams);
        int maxPanelWidth = television ? 820 : 680;
        // This is the same formula as the code screen but capped at 820 on TV: a 1280 dp TV gives
        // min(820, max(280, 1152)) = 820, and a 360 dp phone gives 320.
        int availableWidth = Math.max(280, deviceProfile.widthDp - (television ? 128 : 40));
        root.addView(panel, new LinearLayout.LayoutParams(dp(Math.min(maxPanelWidth, availableWidth)), LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Initial focus on credits gives D-pad users a starting point, with the exit button below
        // it.
        credits.requestFocus();
    }
    /**
     * Builds a label in the sans family; the size is in sp, the default unit of setTextSize.
     */
    private TextView text(String value, int size, int color, int style) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.create("sans", style)); return view; }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout.LayoutParams wrap() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Density-scaled pixels rounded to nearest, so dp(32) at density 3.0 is 96 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
