/*
 * Builds a credits screen in code: a header with the app logo and a back button, a title and
 * subtitle, and a scrolling panel with two developer entries whose e-mail buttons open a mail app.
 * onCreate detects the device profile once and stores it, and every later step reads it to choose
 * television or handheld sizes. On television the screen stays on and the system bars are hidden
 * again on each resume. On touch layouts the root padding grows by the system-bar and cutout
 * insets, and all sizes are converted through dp.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

public final class CreditsActivity extends Activity {

    /**
     * Set in onCreate before buildInterface or onResume read it, so both can rely on it being
     * non-null.
     */
    private FreeTvDeviceProfile deviceProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Detection must come before buildInterface, because every size and spacing choice below
        // branches on the profile.
        deviceProfile = FreeTvDeviceProfile.detect(this);
        if (deviceProfile.isTelevision()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode();
        }
        buildInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars can come back after a swipe or after returning from another activity such as
        // the mail app, so they are hidden again here.
        if (deviceProfile.isTelevision()) {
            enterImmersiveMode();
        }
    }

    private void buildInterface() {
        boolean television = deviceProfile.isTelevision();
        int padding = television ? 72 : 16;

        LinearLayout root = column();
        root.setPadding(dp(padding), dp(television ? 24 : 14), dp(padding), dp(television ? 20 : 14));
        root.setBackgroundColor(getColor(R.color.freetv_background));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the logo take whatever horizontal space the fixed-width back
        // button leaves.
        header.addView(new FreeTvLogoView(this, television), new LinearLayout.LayoutParams(0, dp(58), 1));

        TextView back = button("‹  Retour");
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(television ? 180 : 128), dp(52)));
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));

        TextView title = label(getString(R.string.credits_title), television ? 34 : 28, Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = wrap();
        titleParams.topMargin = dp(18);
        root.addView(title, titleParams);

        TextView subtitle = label(getString(R.string.credits_subtitle), television ? 19 : 16,
                getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        LinearLayout.LayoutParams subtitleParams = wrap();
        subtitleParams.topMargin = dp(6);
        root.addView(subtitle, subtitleParams);

        LinearLayout panel = column();
        panel.setPadding(dp(television ? 42 : 20), dp(television ? 28 : 20), dp(television ? 42 : 20),
                dp(television ? 28 : 20));
        panel.setBackgroundResource(R.drawable.hero_background);
        // Only the second entry asks for a leading divider, so exactly one divider sits between
        // the two entries.
        addDeveloper(panel, R.string.credits_thomas_name, R.string.credits_thomas_email, false);
        addDeveloper(panel, R.string.credits_geraud_name, R.string.credits_geraud_email, true);

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the panel, and its background, to the full viewport height when
        // the entries are shorter than the screen.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all height left below the header, title and
        // subtitle.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        panelParams.topMargin = dp(18);
        root.addView(scrollView, panelParams);

        setContentView(root);
        // The inset listener is installed after setContentView, and the explicit request forces a
        // new inset pass so the padding is applied even if insets were already dispatched.
        if (deviceProfile.isTouchLayout()) {
            prepareHandheldWindow(root);
            ViewCompat.requestApplyInsets(root);
        }
        // Gives D-pad navigation a starting focus. Without it no control may be focused on first
        // show.
        back.requestFocus();
    }

    private void addDeveloper(LinearLayout panel, int nameRes, int emailRes, boolean leadingDivider) {
        if (leadingDivider) {
            android.view.View divider = new android.view.View(this);
            divider.setBackgroundColor(getColor(R.color.freetv_border));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            dividerParams.topMargin = dp(24);
            dividerParams.bottomMargin = dp(24);
            panel.addView(divider, dividerParams);
        }

        TextView name = label(getString(nameRes), deviceProfile.isTelevision() ? 26 : 22,
                Color.WHITE, Typeface.BOLD);
        panel.addView(name, wrap());

        TextView role = label(getString(R.string.credits_developer_role), deviceProfile.isTelevision() ? 17 : 15,
                getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        LinearLayout.LayoutParams roleParams = wrap();
        roleParams.topMargin = dp(4);
        panel.addView(role, roleParams);

        TextView email = button(getString(emailRes));
        // The spoken description combines a fixed French phrase with the name string, so screen
        // readers announce the action instead of the raw address.
        email.setContentDescription("Envoyer un e-mail à " + getString(nameRes));
        email.setOnClickListener(view -> openEmail(getString(emailRes)));
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(deviceProfile.isTelevision() ? 60 : 54));
        emailParams.topMargin = dp(12);
        panel.addView(email, emailParams);
    }

    private void openEmail(String address) {
        try {
            // ACTION_SENDTO with a mailto URI targets only apps that handle e-mail. If none exists
            // startActivity throws, and the catch shows the address in a long toast instead.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
            startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(this, address, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The single-argument setTextSize takes scaled pixels (sp), so the sizes passed here follow
     * the user's font scale.
     */
    private TextView label(String value, int size, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    /**
     * Focusable and clickable let a D-pad focus this text view and trigger its click listener.
     * Single-line keeps long addresses from wrapping inside the fixed-height button.
     */
    private TextView button(String value) {
        TextView view = label(value, 16, Color.WHITE, Typeface.BOLD);
        view.setFocusable(true);
        view.setClickable(true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(18), 0, dp(18), 0);
        view.setSingleLine(true);
        view.setBackgroundResource(R.drawable.button_background);
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void enterImmersiveMode() {
        // Content is laid out behind the system bars. They are then hidden, and a swipe only shows
        // them temporarily.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * The base padding is read once, when the listener is installed, so each inset pass adds
     * insets to the original values instead of stacking them. For example, a 14 dp top (28 px at
     * density 2) plus a 24 px status bar gives 52 px. Returning CONSUMED stops child views from
     * receiving the insets.
     */
    private void prepareHandheldWindow(android.view.View root) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + safe.left, top + safe.top, right + safe.right, bottom + safe.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Multiplies by screen density and rounds to the nearest pixel. At density 1.5, dp(1) =
     * round(1.5) = 2 and dp(58) = 87.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
