/*
 * Shows the entry screen that offers two ways into the app, signing in with a Free account or
 * entering a review code, and skips straight to the main screen when access already exists.
 * onCreate first lets the disclaimer gate redirect, then detects the device profile, which sets
 * sizes, focus and whether immersive mode or touch insets apply. On every resume, review mode is
 * checked before a stored session, and either one forwards to MainActivity. Launching through
 * afterReviewExit sets a flag that suppresses this forwarding for one resume only.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.disclaimer.DisclaimerGate;
import com.galreto.freetvalt.review.AppModeRepository;
import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

/**
 * Access chooser. TV users get large focus targets; touch devices use ordinary tap targets
 * with the same isolated review-mode decision path.
 */
public final class AccessActivity extends Activity {
    /**
     * Extra key written by afterReviewExit and read once in onCreate.
     */
    private static final String EXTRA_FORCE_SHOW = "force_show";

    /**
     * Stays null when onCreate returns early for the disclaimer redirect, which is why onResume
     * checks it for null.
     */
    private FreeTvDeviceProfile deviceProfile;
    /**
     * One-shot flag that onResume clears after its first check.
     */
    private boolean forceShow;

    /**
     * NEW_TASK with CLEAR_TASK drops the existing back stack so this chooser becomes the only
     * activity. The force extra makes the next resume show the chooser even when review mode or a
     * usable session is still present.
     */
    public static Intent afterReviewExit(Context context) {
        return new Intent(context, AccessActivity.class)
                .putExtra(EXTRA_FORCE_SHOW, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DisclaimerGate.redirectIfRequired(this)) return;
        forceShow = getIntent().getBooleanExtra(EXTRA_FORCE_SHOW, false);
        deviceProfile = FreeTvDeviceProfile.detect(this);
        if (deviceProfile.isTelevision()) {
            // Television sessions keep the display awake while the chooser is shown.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode();
        }
        buildInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceProfile != null && deviceProfile.isTelevision()) enterImmersiveMode();
        // The check runs on every resume, so returning here from AccountActivity or
        // ReviewCodeActivity with access granted forwards at once.
        if (!forceShow && hasApplicationAccess()) {
            continueToApplication();
        }
        // Cleared after the first resume, so later resumes forward normally again.
        forceShow = false;
    }

    private boolean hasApplicationAccess() {
        // Review mode counts as access without reading any stored credentials.
        if (new AppModeRepository(this).isReviewMode()) return true;
        AuthSession session = new CredentialStore(this).read();
        // A missing or unusable session keeps the chooser on screen.
        return session != null && session.isUsable();
    }

    private void buildInterface() {
        final boolean television = deviceProfile.isTelevision();

        LinearLayout root = column();
        root.setGravity(Gravity.CENTER);
        // Padding is 64dp horizontal and 44dp vertical on television, and 20dp on every side on
        // touch devices.
        root.setPadding(dp(television ? 64 : 20), dp(television ? 44 : 20), dp(television ? 64 : 20),
                dp(television ? 44 : 20));
        root.setBackgroundColor(getColor(R.color.freetv_background));

        LinearLayout panel = column();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(television ? 48 : 24), dp(television ? 36 : 24), dp(television ? 48 : 24),
                dp(television ? 40 : 28));
        panel.setBackgroundResource(R.drawable.dialog_background);

        panel.addView(new FreeTvLogoView(this, television),
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(television ? 78 : 62)));

        TextView title = text("Choose how to access FreeTV Alt", television ? 30 : 24,
                Color.WHITE, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = wrap();
        titleParams.topMargin = dp(television ? 24 : 18);
        panel.addView(title, titleParams);

        TextView subtitle = text("Connect your eligible Free account, or use the isolated Google Play review environment.",
                television ? 18 : 15, getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subtitleParams = wrap();
        subtitleParams.topMargin = dp(10);
        subtitleParams.bottomMargin = dp(television ? 28 : 22);
        panel.addView(subtitle, subtitleParams);

        TextView freeAccess = button("Se connecter avec Free");
        freeAccess.setContentDescription("Se connecter avec un compte Free");
        freeAccess.setOnClickListener(view -> startActivity(new Intent(this, AccountActivity.class)));
        panel.addView(freeAccess, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(television ? 66 : 56)));

        TextView reviewAccess = button("Review / Demo access");
        reviewAccess.setContentDescription("Open Google Play review code entry");
        reviewAccess.setOnClickListener(view -> startActivity(new Intent(this, ReviewCodeActivity.class)));
        LinearLayout.LayoutParams reviewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(television ? 66 : 56));
        reviewParams.topMargin = dp(12);
        panel.addView(reviewAccess, reviewParams);

        TextView note = text("Review access never connects to a Free account or protected Free TV streams.",
                television ? 15 : 13, getColor(R.color.freetv_text_muted), Typeface.NORMAL);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = wrap();
        noteParams.topMargin = dp(18);
        panel.addView(note, noteParams);

        int maxPanelWidth = television ? 820 : 680;
        // Panel width is clamped between a 280dp floor and a per-device maximum. A 960dp-wide TV
        // gives 960-128=832, capped to 820. A 360dp phone gives 320. A 300dp screen gives 260,
        // raised to 280.
        int available = Math.max(280, deviceProfile.widthDp - (television ? 128 : 40));
        root.addView(panel, new LinearLayout.LayoutParams(dp(Math.min(maxPanelWidth, available)),
                LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Television focuses the sign-in button for D-pad use. Touch devices need inset padding
        // because their content is drawn edge to edge.
        if (television) freeAccess.requestFocus();
        else prepareTouchInsets(root);
    }

    private void continueToApplication() {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Finishing removes the chooser so Back from MainActivity does not return here.
        finish();
    }

    private TextView button(String value) {
        TextView button = text(value, deviceProfile.isTelevision() ? 19 : 16, Color.WHITE, Typeface.BOLD);
        button.setId(View.generateViewId());
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        // Keeps each tap target at least 48dp tall, even with small text.
        button.setMinHeight(dp(48));
        button.setBackgroundResource(R.drawable.button_background);
        // Grows the focused button by 3% over 110ms so the D-pad selection is visible. It shrinks
        // back to normal size when focus leaves.
        button.setOnFocusChangeListener((view, focused) -> view.animate()
                .scaleX(focused ? 1.03f : 1.0f)
                .scaleY(focused ? 1.03f : 1.0f)
                .setDuration(110)
                .start());
        return button;
    }

    private TextView text(String value, int size, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        // The int size is applied in scaled pixels, so it follows the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Hidden bars reappear only temporarily when the user swipes from the edge.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void prepareTouchInsets(View content) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The base padding is captured once, so each inset pass adds bar sizes to the original
        // values instead of stacking onto earlier results.
        final int left = content.getPaddingLeft();
        final int top = content.getPaddingTop();
        final int right = content.getPaddingRight();
        final int bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // Consuming the insets stops them from being dispatched again to the panel and its
            // children.
            return WindowInsetsCompat.CONSUMED;
        });
        // Triggers the first inset pass so the padding is applied before any later inset change.
        ViewCompat.requestApplyInsets(content);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, 20dp at density 2.0 gives 40px, and at
        // density 1.5 gives 30px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
