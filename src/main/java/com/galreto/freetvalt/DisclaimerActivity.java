/*
 * Gates entry to the app behind an acknowledgment screen. It can also be reopened for review. When
 * not in review mode and the repository reports that protected features are accessible, it
 * forwards straight to AccessActivity without building any UI. Otherwise it builds a centered
 * panel: the logo, a heading, a scrolling text assembled in a fixed order from string resources by
 * small helper methods, and one button. In gating mode that button records acceptance and
 * forwards; in review mode it only closes the screen. Television gets immersive mode, initial
 * focus on the text and D-pad handling that scrolls before moving focus to the button, while touch
 * devices pad the root for system insets.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galreto.freetvalt.disclaimer.DisclaimerRepository;
import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

import java.util.Locale;

/** Disclaimer shown before the application can be used; can also be reopened for review only. */
public final class DisclaimerActivity extends Activity {

    /**
     * When the extra is absent, getBooleanExtra defaults to false, which selects the gating mode.
     */
    public static final String EXTRA_REVIEW_ONLY = "review_only";
    private DisclaimerRepository repository;
    private boolean reviewOnly;
    private boolean television;
    /**
     * deviceProfile and television are set only when the UI is built. On the early-forward path
     * they stay null and false.
     */
    private FreeTvDeviceProfile deviceProfile;

    public static Intent reviewIntent(Context context) {
        return new Intent(context, DisclaimerActivity.class)
                .putExtra(EXTRA_REVIEW_ONLY, true);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        repository = new DisclaimerRepository(this);
        reviewOnly = getIntent().getBooleanExtra(EXTRA_REVIEW_ONLY, false);
        // The check runs before device detection, so an accepted user is forwarded without the
        // window or layout work below.
        if (!reviewOnly && repository.canAccessProtectedFeatures()) {
            continueToApplication();
            return;
        }
        deviceProfile = FreeTvDeviceProfile.detect(this);
        television = deviceProfile.isTelevision();
        if (television) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode();
        }
        buildInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the cached boolean rather than deviceProfile, which is still null when onCreate
        // forwarded early.
        if (television) {
            enterImmersiveMode();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // In review mode only this screen closes. In gating mode finishAffinity also closes the
        // activities below it with the same affinity, so backing out never leads past the
        // disclaimer.
        if (reviewOnly) {
            finish();
        } else {
            finishAffinity();
        }
    }

    private void buildInterface() {
        LinearLayout root = column();
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(getColor(R.color.freetv_background));
        // The horizontal margin is 64 dp on television, 32 dp when the screen is at least 600 dp
        // wide, and 0 otherwise. A 411 dp phone gets 0, so the panel reaches the screen edges.
        int outerHorizontal = television ? 64 : deviceProfile.widthDp >= 600 ? 32 : 0;
        int verticalMargin = television ? 40 : 0;
        root.setPadding(dp(outerHorizontal), dp(verticalMargin), dp(outerHorizontal),
                dp(verticalMargin));

        LinearLayout panel = column();
        panel.setPadding(dp(television ? 42 : 22), dp(television ? 28 : 18),
                dp(television ? 42 : 22), dp(television ? 30 : 20));
        panel.setBackgroundResource(R.drawable.dialog_background);

        panel.addView(new FreeTvLogoView(this, television), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(television ? 74 : 58)));
        // The same heading string is shown twice: uppercased with French rules as a small colored
        // label, then normal-case as the title below.
        TextView eyebrow = text("ⓘ  " + getString(R.string.disclaimer_information).toUpperCase(Locale.FRENCH),
                television ? 16 : 13, getColor(R.color.freetv_red_light), Typeface.BOLD);
        eyebrow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams eyebrowParams = wrapParams();
        eyebrowParams.topMargin = dp(television ? 18 : 12);
        panel.addView(eyebrow, eyebrowParams);

        TextView title = text(getString(R.string.disclaimer_information),
                television ? 34 : 26, Color.WHITE, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = wrapParams();
        titleParams.topMargin = dp(8);
        titleParams.bottomMargin = dp(television ? 18 : 12);
        panel.addView(title, titleParams);

        ScrollView textScroll = new ScrollView(this);
        // Generated ids are needed because the scroll view and the button refer to each other
        // through next-focus ids further down.
        textScroll.setId(View.generateViewId());
        textScroll.setFillViewport(false);
        textScroll.setVerticalScrollBarEnabled(true);
        textScroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The text is focusable only on television, where the D-pad has to land on it to scroll.
        // Touch users scroll by swiping.
        textScroll.setFocusable(television);
        textScroll.setContentDescription("Texte de l'avertissement FreeTV Alt");
        LinearLayout content = column();
        // The right padding keeps text clear of the inside-overlay scrollbar, and the bottom
        // padding separates the last paragraph from the button.
        content.setPadding(0, 0, dp(television ? 14 : 6), dp(18));

        // The order of these calls is the reading order of the disclaimer. Emphasized paragraphs
        // appear in white bold, the others in secondary color.
        addParagraph(content, R.string.disclaimer_independent, true);
        addParagraph(content, R.string.disclaimer_not_free, false);
        addCallout(content, R.string.disclaimer_not_replacement);
        addParagraph(content, R.string.disclaimer_interface_only, false);
        addParagraph(content, R.string.disclaimer_no_rights, false);
        addParagraph(content, R.string.disclaimer_account_required, false);
        addParagraph(content, R.string.disclaimer_access_subject, false);
        addBullet(content, R.string.disclaimer_bullet_auth);
        addBullet(content, R.string.disclaimer_bullet_rights);
        addBullet(content, R.string.disclaimer_bullet_geo);
        addBullet(content, R.string.disclaimer_bullet_availability);
        addBullet(content, R.string.disclaimer_bullet_rules);
        addParagraph(content, R.string.disclaimer_no_bypass, true);
        addSectionTitle(content, R.string.disclaimer_when);
        addParagraph(content, R.string.disclaimer_official_first, false);
        addParagraph(content, R.string.disclaimer_unsupported_devices, false);
        addParagraph(content, R.string.disclaimer_confirmation, false);

        textScroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(textScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The label, content description and background all switch on reviewOnly, so one control
        // serves as either accept or close.
        TextView accept = text(getString(reviewOnly ? R.string.disclaimer_close
                        : R.string.disclaimer_accept),
                television ? 19 : 16, Color.WHITE, Typeface.BOLD);
        accept.setId(View.generateViewId());
        accept.setGravity(Gravity.CENTER);
        accept.setFocusable(true);
        accept.setClickable(true);
        accept.setMinHeight(dp(48));
        accept.setContentDescription(getString(reviewOnly ? R.string.disclaimer_close
                : R.string.disclaimer_accept));
        accept.setBackgroundResource(reviewOnly ? R.drawable.button_background
                : R.drawable.disclaimer_primary_button);
        // Cancelling first stops an earlier focus animation from fighting this one. Focus scales
        // the button by 2% over 110 ms and raises it 10 dp in z.
        accept.setOnFocusChangeListener((view, focused) -> {
            view.animate().cancel();
            view.animate().scaleX(focused ? 1.02F : 1F).scaleY(focused ? 1.02F : 1F)
                    .setDuration(110L).start();
            view.setTranslationZ(focused ? dp(10) : 0);
        });
        accept.setOnClickListener(view -> {
            if (reviewOnly) {
                finish();
                return;
            }
            // Acceptance is recorded before forwarding. In review mode this branch is never
            // reached, so reopening the screen never records anything.
            repository.acceptCurrentVersion();
            continueToApplication();
        });
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(television ? 68 : 56));
        acceptParams.topMargin = dp(television ? 20 : 14);
        panel.addView(accept, acceptParams);
        textScroll.setNextFocusDownId(accept.getId());
        accept.setNextFocusUpId(textScroll.getId());
        // Only key-down events are handled. Down scrolls 180 dp on television or 100 dp elsewhere
        // until the text cannot scroll further, then moves focus to the button. Up always scrolls
        // and consumes the key, so the D-pad never moves focus upward out of the text. All other
        // keys fall through.
        textScroll.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // canScrollVertically(1) is false at the bottom, and also when the text fits
                // entirely, so the first Down press then goes straight to the button.
                if (!textScroll.canScrollVertically(1)) {
                    accept.requestFocus();
                } else {
                    textScroll.smoothScrollBy(0, dp(television ? 180 : 100));
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                textScroll.smoothScrollBy(0, -dp(television ? 180 : 100));
                return true;
            }
            return false;
        });

        int maximumWidth = television ? 900 : 680;
        // The available width never falls below 280 dp. For a 960 dp television: 960 - 2×64 = 832,
        // min(900, 832) = 832 dp. For an 800 dp tablet: 800 - 64 = 736, capped at 680 dp. Below
        // 600 dp the panel simply fills the width.
        int availableWidth = Math.max(280, deviceProfile.widthDp - outerHorizontal * 2);
        int panelWidth = deviceProfile.widthDp < 600 ? ViewGroup.LayoutParams.MATCH_PARENT
                : dp(Math.min(maximumWidth, availableWidth));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                panelWidth, 0, 1);
        root.addView(panel, panelParams);
        setContentView(root);
        // The television and touch setups are exclusive: television starts with focus in the text,
        // and every other device gets inset padding instead.
        if (television) {
            textScroll.requestFocus();
        } else {
            prepareTouchInsets(root);
        }
    }

    private void addParagraph(LinearLayout parent, int resource, boolean emphasized) {
        TextView paragraph = text(getString(resource), television ? 20 : 16,
                emphasized ? Color.WHITE : getColor(R.color.freetv_text_secondary),
                emphasized ? Typeface.BOLD : Typeface.NORMAL);
        // Line spacing adds nothing and multiplies the line height by 1.14. Bullets below use
        // 1.12.
        paragraph.setLineSpacing(0, 1.14F);
        LinearLayout.LayoutParams params = wrapParams();
        params.bottomMargin = dp(television ? 18 : 14);
        parent.addView(paragraph, params);
    }

    private void addCallout(LinearLayout parent, int resource) {
        TextView callout = text(getString(resource), television ? 20 : 16,
                Color.WHITE, Typeface.BOLD);
        callout.setPadding(dp(14), dp(12), dp(14), dp(12));
        callout.setBackgroundResource(R.drawable.hero_background);
        LinearLayout.LayoutParams params = wrapParams();
        params.bottomMargin = dp(television ? 20 : 16);
        parent.addView(callout, params);
    }

    private void addBullet(LinearLayout parent, int resource) {
        TextView bullet = text("•  " + getString(resource), television ? 19 : 15,
                getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        // Only the left side is padded, so bullets are indented while their right edge lines up
        // with the paragraphs.
        bullet.setPadding(dp(television ? 18 : 10), 0, 0, 0);
        bullet.setLineSpacing(0, 1.12F);
        LinearLayout.LayoutParams params = wrapParams();
        params.bottomMargin = dp(television ? 10 : 8);
        parent.addView(bullet, params);
    }

    private void addSectionTitle(LinearLayout parent, int resource) {
        TextView title = text(getString(resource), television ? 25 : 20,
                Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams params = wrapParams();
        params.topMargin = dp(television ? 12 : 8);
        params.bottomMargin = dp(television ? 14 : 10);
        parent.addView(title, params);
    }

    private void continueToApplication() {
        // CLEAR_TASK together with NEW_TASK starts AccessActivity as the root of a fresh task.
        // Back from there therefore cannot return to this screen, and finish covers the same-task
        // case.
        startActivity(new Intent(this, AccessActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView text(String value, int size, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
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

    private void enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void prepareTouchInsets(View root) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // As on the credits screen, the base padding is captured once so that repeated inset
        // passes add insets to the original values instead of accumulating.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + safe.left, top + safe.top, right + safe.right,
                    bottom + safe.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Unlike the credits screen, the inset request is issued here, right after installing the
        // listener, which is only valid because buildInterface calls this after setContentView.
        ViewCompat.requestApplyInsets(root);
    }

    private int dp(int value) {
        // Converts dp to pixels by density with rounding. At density 2.0, dp(48) gives the button
        // a 96 px minimum height.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
