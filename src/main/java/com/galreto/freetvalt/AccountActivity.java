/*
 * Runs the Free account screen: it obtains a pairing code for a new link, polls until that code is
 * accepted, and then lets the user pick a TV profile, refresh rights or log out. onCreate builds
 * the whole view tree once and then enters either the connected state (a usable stored session) or
 * the pairing state. Network calls run one at a time on a background executor, and each result is
 * posted back to the main handler, which alone updates views and the shared polling and
 * pairingInfo fields. The same primary and secondary buttons are reused in every state, and each
 * state rewrites their text and click listeners. Polling stops in onPause, can restart in
 * onResume, and is torn down with all pending posts in onDestroy.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.FreeApiClient;
import com.galreto.freetvalt.disclaimer.DisclaimerGate;
import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountActivity extends Activity {
    /**
     * All view updates and poll scheduling happen through this main-thread handler; background
     * tasks never touch views directly and post their results here instead.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs network calls one after another in submission order, so a pairing
     * check, a profile switch and a rights refresh can never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FreeTvDeviceProfile deviceProfile;

    private CredentialStore credentialStore;
    private FreeApiClient apiClient;
    private TextView title;
    private TextView status;
    private TextView instructions;
    private TextView code;
    private TextView primaryButton;
    private TextView secondaryButton;
    private LinearLayout profiles;
    /**
     * Holds the code currently on screen: set by showPairing, and cleared by requestPairing and
     * showConnected. pollPairing and onResume read it to decide whether checking should continue.
     */
    private FreeApiClient.PairingInfo pairingInfo;
    /**
     * Gate checked by both schedulePoll and pollPairing; once it is false, the loop ends at its
     * next tick even if a check is already in flight.
     */
    private boolean polling;
    /**
     * Computed in buildInterface and read again later to size the code text and profile buttons
     * when the screen changes state.
     */
    private boolean compactLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the gate handles the launch itself, setup stops here and none of the fields below
        // are initialised.
        if (DisclaimerGate.redirectIfRequired(this)) return;
        deviceProfile = FreeTvDeviceProfile.detect(this);
        // Television devices keep the screen awake during pairing, which can take a while, and
        // hide the system bars.
        if (deviceProfile.isTelevision()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode();
        }
        credentialStore = new CredentialStore(this);
        apiClient = new FreeApiClient(credentialStore);
        // The views must exist before either branch below, because showConnected and
        // requestPairing both write into them.
        buildInterface();
        AuthSession session = credentialStore.read();
        // A missing session or one that reports it is not usable both lead to a fresh pairing
        // code.
        if (session != null && session.isUsable()) {
            showConnected(session);
        } else {
            requestPairing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceProfile.isTelevision()) {
            enterImmersiveMode();
        }
        // Polling resumes only when a code was obtained and no session has been stored yet.
        // onPause leaves pairingInfo and polling untouched, so returning from the browser opened
        // by the primary button picks the loop up again.
        if (pairingInfo != null && credentialStore.read() == null) {
            polling = true;
            schedulePoll();
        }
    }

    @Override
    protected void onPause() {
        // Only the pending delayed tick is removed; the polling flag stays set so onResume can
        // restart the loop.
        mainHandler.removeCallbacks(pollPairing);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first so that schedulePoll returns early for any result already in
        // flight. Then every queued post is dropped and the worker is interrupted.
        polling = false;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildInterface() {
        // Both mobile kinds share the compact, stacked layout; any other kind gets the wide layout
        // with side-by-side rows.
        compactLayout = deviceProfile.kind ==
                FreeTvDeviceProfile.Kind.MOBILE_COMPACT ||
                deviceProfile.kind == FreeTvDeviceProfile.Kind.MOBILE_LARGE;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted per device; for example, the wide side padding of
        // 72 at density 2.0 becomes 144 px.
        root.setPadding(
                dp(compactLayout ? 16 : 72), dp(compactLayout ? 14 : 24),
                dp(compactLayout ? 16 : 72), dp(compactLayout ? 14 : 20));
        root.setBackgroundColor(getColor(R.color.freetv_background));

        LinearLayout appBar = new LinearLayout(this);
        appBar.setOrientation(LinearLayout.HORIZONTAL);
        appBar.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 lets the logo take all the bar width that the fixed-width
        // back button leaves.
        appBar.addView(new FreeTvLogoView(this, deviceProfile.isTelevision()),
                new LinearLayout.LayoutParams(0, dp(58), 1));
        TextView back = tvButton("‹  Retour");
        back.setOnClickListener(unused -> finish());
        appBar.addView(back, new LinearLayout.LayoutParams(
                dp(compactLayout ? 128 : 180), dp(52)));
        root.addView(appBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));

        title = label("Compte Free", compactLayout ? 28 : 34,
                Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(18);
        root.addView(title, titleParams);

        status = label("Préparation de la connexion…",
                compactLayout ? 16 : 18,
                getColor(R.color.freetv_red_light), Typeface.BOLD);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(8);
        root.addView(status, statusParams);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(compactLayout ? 18 : 42),
                dp(compactLayout ? 18 : 24),
                dp(compactLayout ? 18 : 42),
                dp(compactLayout ? 18 : 24));
        panel.setBackgroundResource(R.drawable.hero_background);

        instructions = label("", compactLayout ? 17 : 20,
                getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        instructions.setGravity(Gravity.CENTER);
        panel.addView(instructions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Shows the pairing code in large, letter-spaced text. showConnected reuses this view for
        // the profile name with a smaller size and no spacing, and the logout path restores these
        // values.
        code = label("—", compactLayout ? 46 : 58,
                Color.WHITE, Typeface.BOLD);
        code.setGravity(Gravity.CENTER);
        code.setLetterSpacing(0.14f);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(86));
        codeParams.topMargin = dp(18);
        panel.addView(code, codeParams);

        profiles = new LinearLayout(this);
        // Profile buttons stack vertically on compact layouts and line up in a row otherwise,
        // which matches the widths chosen in renderProfiles.
        profiles.setOrientation(compactLayout
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL);
        profiles.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams profilesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        profilesParams.topMargin = dp(18);
        panel.addView(profiles, profilesParams);

        TextView aboutHeading = label(
                getString(R.string.disclaimer_about_heading),
                compactLayout ? 18 : 21,
                Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams aboutHeadingParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        aboutHeadingParams.topMargin = dp(24);
        panel.addView(aboutHeading, aboutHeadingParams);

        TextView warningButton = tvButton(
                getString(R.string.disclaimer_review_entry));
        warningButton.setContentDescription(
                "À propos, relire l'avertissement d'indépendance de FreeTV Alt");
        warningButton.setOnClickListener(unused ->
                startActivity(DisclaimerActivity.reviewIntent(this)));
        LinearLayout.LayoutParams warningParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        warningParams.topMargin = dp(10);
        panel.addView(warningButton, warningParams);

        TextView creditsButton = tvButton(getString(R.string.credits_title));
        creditsButton.setContentDescription(
                "Afficher les crédits de FreeTV Alt");
        creditsButton.setOnClickListener(unused ->
                startActivity(new Intent(this, CreditsActivity.class)));
        LinearLayout.LayoutParams creditsParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        creditsParams.topMargin = dp(10);
        panel.addView(creditsButton, creditsParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(compactLayout
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        primaryButton = tvButton("Ouvrir la page Free");
        secondaryButton = tvButton("Nouveau code");
        // On compact layouts the two actions stack at full width with an 8 dp gap; otherwise they
        // split the row equally through weight 1 and get 10 dp side margins.
        if (compactLayout) {
            LinearLayout.LayoutParams primaryActionParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            primaryActionParams.bottomMargin = dp(8);
            actions.addView(primaryButton, primaryActionParams);
            actions.addView(secondaryButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        } else {
            LinearLayout.LayoutParams primaryActionParams =
                    new LinearLayout.LayoutParams(0, dp(54), 1);
            primaryActionParams.setMargins(dp(10), 0, dp(10), 0);
            LinearLayout.LayoutParams secondaryActionParams =
                    new LinearLayout.LayoutParams(0, dp(54), 1);
            secondaryActionParams.setMargins(dp(10), 0, dp(10), 0);
            actions.addView(primaryButton, primaryActionParams);
            actions.addView(secondaryButton, secondaryActionParams);
        }
        // Only the panel scrolls. A height of 0 with weight 1 gives the scroll view whatever
        // height remains, so the action row and privacy note stay pinned below it.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(12));
        scroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        scrollParams.topMargin = dp(18);
        root.addView(scroll, scrollParams);

        // The action row wraps its content when stacked (two 52 dp buttons plus a margin), but is
        // a single fixed 54 dp row in the wide layout.
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                compactLayout
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : dp(54));
        actionsParams.topMargin = dp(12);
        root.addView(actions, actionsParams);

        TextView privacy = label("Le mot de passe est saisi uniquement sur la page officielle Free/Oqee. FreeTV Alt conserve seulement les jetons fournis par Free, chiffrés par Android.",
                14, getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        privacy.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        privacyParams.topMargin = dp(8);
        privacyParams.bottomMargin = dp(4);
        root.addView(privacy, privacyParams);

        // On touch layouts the content draws under the system bars, so the insets listener must be
        // installed before the view is attached.
        if (deviceProfile.isTouchLayout()) {
            prepareHandheldWindow(root);
        }

        setContentView(root);
        // Asks for insets again after attachment so the listener runs at least once with the
        // current bar sizes.
        if (deviceProfile.isTouchLayout()) {
            ViewCompat.requestApplyInsets(root);
        }
        // Initial focus goes to the back button so a D-pad user has a starting point.
        back.requestFocus();
    }

    private void requestPairing() {
        // Resets the state before a new request: polling stops, and the old code is forgotten so
        // onResume cannot restart checks against it. Old profile buttons are removed as well.
        polling = false;
        pairingInfo = null;
        profiles.removeAllViews();
        title.setText("Connecter un compte Free");
        status.setText("Création d’un code sécurisé…");
        code.setText("•••••");
        instructions.setText("Ouvrez pairing.oqee.net sur votre téléphone ou dans le navigateur, connectez-vous à votre compte Free puis saisissez ce code.");
        primaryButton.setText("Ouvrir la page Free");
        // The page button stays disabled with no listener until a pairing URL arrives in
        // showPairing.
        primaryButton.setEnabled(false);
        primaryButton.setOnClickListener(null);
        secondaryButton.setText("Nouveau code");
        secondaryButton.setOnClickListener(unused -> requestPairing());

        // The code is requested on the worker, and its result or failure is posted back to the
        // main thread.
        executor.execute(() -> {
            try {
                FreeApiClient.PairingInfo info = apiClient.createPairing();
                mainHandler.post(() -> showPairing(info));
            } catch (Exception error) {
                // On failure the screen shows an error in place of the code and moves focus to
                // "Nouveau code", which calls requestPairing again.
                mainHandler.post(() -> {
                    status.setText("Connexion Free indisponible : " + readable(error));
                    code.setText("ERREUR");
                    secondaryButton.requestFocus();
                });
            }
        });
    }

    /**
     * Stores the code, turns polling on, binds the page button to this code's URL and schedules
     * the first check 2.5 s later.
     */
    private void showPairing(FreeApiClient.PairingInfo info) {
        pairingInfo = info;
        polling = true;
        status.setText("Connexion en attente…");
        code.setText(info.code);
        primaryButton.setEnabled(true);
        primaryButton.setOnClickListener(unused -> openPairingPage(info.url));
        primaryButton.requestFocus();
        schedulePoll();
    }

    // Checks the pairing code in the background and reschedules itself until the account is linked.
    private final Runnable pollPairing = new Runnable() {
        @Override
        public void run() {
            // Takes a snapshot of the field on the main thread, so the background check uses the
            // code that was current at this tick even if requestPairing clears the field
            // meanwhile.
            FreeApiClient.PairingInfo info = pairingInfo;
            if (!polling || info == null) return;
            // The next tick is scheduled only after this check's result reaches the main thread.
            // Checks therefore never overlap, and they are spaced 2.5 s plus the network time.
            executor.execute(() -> {
                try {
                    FreeApiClient.PairingResult result = apiClient.checkPairing(info.code);
                    // A successful check is turned into a session by completePairing, which also
                    // runs on the worker, before the connected state is shown.
                    if (result.isSuccess()) {
                        AuthSession session = apiClient.completePairing(result);
                        mainHandler.post(() -> showConnected(session));
                    } else {
                        mainHandler.post(() -> {
                            status.setText("Connexion en attente…");
                            schedulePoll();
                        });
                    }
                } catch (Exception error) {
                    // Errors do not end the loop: the message is shown and another check is
                    // scheduled, as long as polling is still true.
                    mainHandler.post(() -> {
                        status.setText("Vérification impossible : " + readable(error));
                        schedulePoll();
                    });
                }
            });
        }
    };

    private void schedulePoll() {
        if (!polling) return;
        // Removing the callback first keeps at most one tick pending, even when onResume and
        // showPairing both schedule.
        mainHandler.removeCallbacks(pollPairing);
        mainHandler.postDelayed(pollPairing, 2500);
    }

    private void showConnected(AuthSession session) {
        // Clears the pairing state first, so any tick that is pending or already running ends
        // without rescheduling.
        polling = false;
        pairingInfo = null;
        mainHandler.removeCallbacks(pollPairing);
        title.setText("Compte Free connecté");
        // An empty email falls back to a generic authorised message.
        status.setText(session.email.isEmpty()
                ? "Accès TV autorisé par Free"
                : session.email);
        code.setText(session.profileName);
        // The code view now shows a profile name, so it gets a smaller size and normal spacing;
        // confirmLogout puts the code styling back.
        code.setTextSize(compactLayout ? 30 : 38);
        code.setLetterSpacing(0);
        instructions.setText("Choisissez le profil utilisé pour la télévision.");
        renderProfiles(session);
        primaryButton.setText("Actualiser les droits");
        primaryButton.setEnabled(true);
        // Both listeners capture this exact session object, so refresh and logout act on the
        // session that was last displayed.
        primaryButton.setOnClickListener(unused -> refreshRights(session));
        secondaryButton.setText("Se déconnecter");
        secondaryButton.setOnClickListener(unused -> confirmLogout());
        primaryButton.requestFocus();
    }

    private void renderProfiles(AuthSession session) {
        profiles.removeAllViews();
        // Adds one focusable button per profile in the session. Only the button whose id equals
        // session.profileId is marked selected, and this uses equals, so the ids must be non-null.
        for (AuthSession.Profile profile : session.profiles) {
            TextView item = tvButton(profile.name);
            item.setSelected(profile.id.equals(session.profileId));
            item.setOnClickListener(unused -> selectProfile(session, profile));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    compactLayout ? ViewGroup.LayoutParams.MATCH_PARENT
                            : dp(210),
                    dp(54));
            params.setMargins(
                    compactLayout ? 0 : dp(8),
                    compactLayout ? dp(4) : 0,
                    compactLayout ? 0 : dp(8),
                    compactLayout ? dp(4) : 0);
            profiles.addView(item, params);
        }
    }

    /**
     * On success the updated session is shown briefly, the caller receives RESULT_OK and the
     * screen closes. On failure the screen stays open with the reason shown.
     */
    private void selectProfile(AuthSession session, AuthSession.Profile profile) {
        status.setText("Activation du profil " + profile.name + "…");
        executor.execute(() -> {
            try {
                AuthSession updated = apiClient.selectProfile(session, profile);
                mainHandler.post(() -> {
                    showConnected(updated);
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception error) {
                mainHandler.post(() -> status.setText(
                        "Profil refusé : " + readable(error)));
            }
        });
    }

    /**
     * Replaces the displayed session with the refreshed one. A failure keeps the current screen
     * and only updates the status line.
     */
    private void refreshRights(AuthSession session) {
        status.setText("Actualisation des droits TV…");
        executor.execute(() -> {
            try {
                AuthSession refreshed = apiClient.refreshRights(session);
                mainHandler.post(() -> showConnected(refreshed));
            } catch (Exception error) {
                mainHandler.post(() -> status.setText(
                        "Actualisation refusée : " + readable(error)));
            }
        });
    }

    /**
     * Asks for confirmation first. Accepting clears the stored credentials, restores the large
     * letter-spaced code style that showConnected changed, and starts a new pairing.
     */
    private void confirmLogout() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Déconnecter le compte Free ?")
                .setMessage("Les jetons chiffrés seront supprimés de cette box.")
                .setPositiveButton("Déconnecter", (ignored, which) -> {
                    credentialStore.clear();
                    code.setTextSize(compactLayout ? 46 : 58);
                    code.setLetterSpacing(0.14f);
                    requestPairing();
                })
                .setNegativeButton("Annuler", null)
                .create();
        // Focus starts on "Annuler" so that a single D-pad press does not log out by accident.
        dialog.setOnShowListener(unused ->
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        dialog.show();
    }

    /**
     * If no app can open the URL, startActivity throws, and the user is told to open the pairing
     * page on a phone instead.
     */
    private void openPairingPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Toast.makeText(this,
                    "Ouvrez https://pairing.oqee.net/ sur un téléphone",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns an exception into something to show: its message, or its simple class name when the
     * message is null or empty (for example "SocketTimeoutException").
     */
    private String readable(Exception error) {
        String message = error.getMessage();
        return message == null || message.isEmpty()
                ? error.getClass().getSimpleName()
                : message;
    }

    /**
     * Shared factory for text views: the size is in sp, and the typeface is the "sans" family in
     * the requested style.
     */
    private TextView label(String text, int sizeSp, int color,
                           int typefaceStyle) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", typefaceStyle));
        return view;
    }

    /**
     * Builds a focusable, clickable text button for D-pad use. A generated id gives each button an
     * id, and on focus the button scales up to 1.03 over 100 ms and back down when focus leaves.
     * Every state in the color list maps to white.
     */
    private TextView tvButton(String text) {
        TextView view = label(text, 16, Color.WHITE, Typeface.BOLD);
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setClickable(true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(18), 0, dp(18), 0);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackgroundResource(R.drawable.button_background);
        view.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{Color.WHITE, Color.WHITE, Color.WHITE}));
        view.setOnFocusChangeListener((target, focused) ->
                target.animate()
                        .scaleX(focused ? 1.03f : 1f)
                        .scaleY(focused ? 1.03f : 1f)
                        .setDuration(100)
                        .start());
        return view;
    }

    /**
     * Hides the status and navigation bars; a swipe shows them only for a moment. onResume calls
     * this again so the bars are hidden once more after the activity returns.
     */
    private void enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void prepareHandheldWindow(View content) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The base padding is captured once, outside the listener, so each insets pass adds bar
        // sizes to the original values instead of piling up. For example, a 16 dp left padding at
        // density 2.0 (32 px) plus a 48 px cutout gives 80 px.
        int left = content.getPaddingLeft();
        int top = content.getPaddingTop();
        int right = content.getPaddingRight();
        int bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + systemBars.left, top + systemBars.top,
                    right + systemBars.right, bottom + systemBars.bottom);
            // Returning CONSUMED stops the insets from reaching child views, because the root
            // padding already accounts for them.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel; for example, 54
     * at density 1.5 gives 81.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
