/*
 * Gates entry to review mode behind a typed code. onCreate first defers to DisclaimerGate, then
 * skips straight to MainActivity if review mode is already on, and otherwise builds a code-entry
 * form in code. Sizes, padding and focus adapt to a television or touch profile that is detected
 * once in onCreate and kept in deviceProfile, which buildInterface and button read. Submitting
 * through the button or the keyboard's done or Enter action runs validateCode, which asks
 * ReviewAccessManager to activate the code and then either shows an error or clears the task and
 * opens MainActivity.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galreto.freetvalt.auto.AutoMediaService;
import com.galreto.freetvalt.disclaimer.DisclaimerGate;
import com.galreto.freetvalt.review.ReviewAccessManager;
import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

public final class ReviewCodeActivity extends Activity {
    /**
     * Created in onCreate before the review-mode check; validateCode relies on it being set.
     */
    private ReviewAccessManager reviewAccessManager;
    /**
     * Stays null when onCreate returns early, which is why onResume checks it before use.
     */
    private FreeTvDeviceProfile deviceProfile;
    private EditText codeInput;
    /**
     * Starts empty and gets text only after a rejected code.
     */
    private TextView validationMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the gate reports true, nothing else here runs, so no profile or UI is set up.
        if (DisclaimerGate.redirectIfRequired(this)) {
            return;
        }
        reviewAccessManager = new ReviewAccessManager(this);
        // An already activated review mode bypasses the form entirely.
        if (reviewAccessManager.isReviewMode()) {
            enterApplication();
            return;
        }
        deviceProfile = FreeTvDeviceProfile.detect(this);
        if (deviceProfile.isTelevision()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode();
        }
        // Resize mode lets the centred panel shrink above the soft keyboard instead of being
        // covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        buildInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceProfile != null && deviceProfile.isTelevision()) {
            // Reapplied on every resume so the system bars are hidden again after the activity
            // returns to the foreground.
            enterImmersiveMode();
        }
    }

    private void buildInterface() {
        boolean television = deviceProfile.isTelevision();
        // Every size goes through dp: the phone padding dp(20) is 40 px at density 2.0, and the TV
        // padding dp(64) is 128 px.
        LinearLayout root = column(); root.setGravity(Gravity.CENTER); root.setPadding(dp(television ? 64 : 20), dp(television ? 40 : 20), dp(television ? 64 : 20), dp(television ? 40 : 20)); root.setBackgroundColor(getColor(R.color.freetv_background));
        LinearLayout panel = column(); panel.setPadding(dp(television ? 48 : 24), dp(television ? 34 : 24), dp(television ? 48 : 24), dp(television ? 38 : 28)); panel.setBackgroundResource(R.drawable.dialog_background);
        panel.addView(new FreeTvLogoView(this, television), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(television ? 76 : 58)));
        TextView title = text("Google Play Review", television ? 32 : 25, 0xFFFFFFFF, Typeface.BOLD); title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams titleParams = wrap(); titleParams.topMargin = dp(television ? 22 : 18); panel.addView(title, titleParams);
        TextView subtitle = text("This access is reserved for application review.", television ? 18 : 15, getColor(R.color.freetv_text_secondary), Typeface.NORMAL); subtitle.setGravity(Gravity.CENTER); LinearLayout.LayoutParams subtitleParams = wrap(); subtitleParams.topMargin = dp(8); subtitleParams.bottomMargin = dp(television ? 24 : 18); panel.addView(subtitle, subtitleParams);
        TextView label = text("Review code", television ? 17 : 14, 0xFFFFFFFF, Typeface.BOLD); panel.addView(label, wrap());
        codeInput = new EditText(this);
        // Generated ids let the focus links set below point at these views for D-pad navigation.
        codeInput.setId(View.generateViewId());
        codeInput.setSingleLine(true);
        codeInput.setTextColor(0xFFFFFFFF);
        codeInput.setHintTextColor(getColor(R.color.freetv_text_muted));
        codeInput.setHint("Review code");
        codeInput.setTextSize(television ? 22 : 18);
        codeInput.setPadding(dp(18), 0, dp(18), 0);
        // The visible-password variation with no suggestions keeps the keyboard from suggesting or
        // correcting words while the code stays readable.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        int imeOptions = EditorInfo.IME_ACTION_DONE;
        // The no-personalized-learning flag exists only from API 26, so older devices get the done
        // action alone.
        if (Build.VERSION.SDK_INT >= 26) imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        codeInput.setImeOptions(imeOptions);
        codeInput.setPrivateImeOptions("com.google.android.inputmethod.latin.noMicrophoneKey;nm");
        // Keeps autofill services from offering or saving values for the code field.
        codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        codeInput.setBackgroundResource(R.drawable.hero_background);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(television ? 66 : 56)); inputParams.topMargin = dp(8); panel.addView(codeInput, inputParams);
        // A minimum height reserves the error row, so the button below does not shift when a
        // message appears.
        validationMessage = text("", television ? 16 : 14, getColor(R.color.freetv_red_light), Typeface.BOLD); validationMessage.setGravity(Gravity.CENTER); validationMessage.setMinHeight(dp(television ? 42 : 36)); panel.addView(validationMessage, wrap());
        TextView enterButton = button("Enter Review Mode");
        enterButton.setId(View.generateViewId());
        enterButton.setOnClickListener(view -> validateCode());
        panel.addView(enterButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(television ? 66 : 56)));
        TextView note = text("This mode uses demonstration video streams and does not access protected Free TV streams.", television ? 16 : 13, getColor(R.color.freetv_text_muted), Typeface.NORMAL); note.setGravity(Gravity.CENTER); LinearLayout.LayoutParams noteParams = wrap(); noteParams.topMargin = dp(16); panel.addView(note, noteParams);
        codeInput.setNextFocusDownId(enterButton.getId());
        enterButton.setNextFocusUpId(codeInput.getId());
        // Handles both the soft keyboard's done action and a hardware Enter key; returning true
        // consumes the event so it goes no further.
        codeInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { validateCode(); return true; }
            return false;
        });
        int maxPanelWidth = television ? 800 : 680;
        // Width is the screen width minus the root's horizontal padding, floored at 280 and capped
        // by maxPanelWidth: a 360 dp phone gives max(280, 320) = 320, a 960 dp TV gives min(800,
        // 832) = 800, and a 300 dp phone falls to the 280 floor.
        int availableWidth = Math.max(280, deviceProfile.widthDp - (television ? 128 : 40));
        root.addView(panel, new LinearLayout.LayoutParams(dp(Math.min(maxPanelWidth, availableWidth)), LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Only touch layouts pad for system bars; on TV the bars are hidden by enterImmersiveMode
        // instead.
        if (!television) {
            prepareTouchInsets(root);
        }
        codeInput.requestFocus();
    }

    private void validateCode() {
        // The raw text is passed without trimming; the result of activate is the only check.
        boolean accepted = reviewAccessManager.activate(codeInput.getText().toString());
        // Selecting the rejected text lets the next typing replace it rather than append to it.
        if (!accepted) { validationMessage.setText("Invalid review code."); codeInput.selectAll(); codeInput.requestFocus(); return; }
        codeInput.setText("");
        // Stops any running AutoMediaService before switching into review mode.
        stopService(new Intent(this, AutoMediaService.class));
        enterApplication();
    }

    private void enterApplication() {
        // Clearing the task removes this screen from the back stack, so Back from MainActivity
        // does not return to the code form.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private TextView button(String value) {
        TextView button = text(value, deviceProfile.isTelevision() ? 19 : 16, 0xFFFFFFFF, Typeface.BOLD); button.setGravity(Gravity.CENTER); button.setFocusable(true); button.setClickable(true); button.setBackgroundResource(R.drawable.disclaimer_primary_button);
        // A focused button grows to 103% over 110 ms and shrinks back when focus leaves, giving
        // D-pad users a visible cue.
        button.setOnFocusChangeListener((view, focused) -> view.animate().scaleX(focused ? 1.03f : 1f).scaleY(focused ? 1.03f : 1f).setDuration(110).start());
        return button;
    }
    private TextView text(String value, int size, int color, int style) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.create("sans", style)); return view; }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout.LayoutParams wrap() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }
    private void enterImmersiveMode() {
        // Draws edge to edge and hides the status and navigation bars; a swipe shows them briefly
        // before they hide again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void prepareTouchInsets(View content) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The padding set in buildInterface is captured once, so each inset pass adds the bars to
        // that base instead of stacking on the previous result.
        final int left = content.getPaddingLeft();
        final int top = content.getPaddingTop();
        final int right = content.getPaddingRight();
        final int bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + bars.left, top + bars.top,
                    right + bars.right, bottom + bars.bottom);
            // Consuming the insets keeps them from being passed on to child views.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for an inset pass now, because the listener is attached after setContentView.
        ViewCompat.requestApplyInsets(content);
    }
    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, dp(13) = round(19.5) = 20.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
