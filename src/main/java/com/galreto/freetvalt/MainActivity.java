/*
 * Drives the home screen. After two entry gates it builds either a television layout (sidebar,
 * focus hero with preview and guide strip) or a touch layout (app bar, tabs, hero, category grid,
 * bottom bar). It then loads the catalog asynchronously and renders chips, feature rows and a
 * paged channel grid from selectedCategory, searchQuery and page, through filteredChannels and
 * renderPage. Repository callbacks are posted back with runOnUiThread, and delayed work runs as
 * Runnables on one main-thread Handler, which onPause partly and onDestroy fully clear. Favourites
 * and recents live in shared preferences and are re-read on resume. Focusing a card fills the
 * hero, and playing checks the stream id and session first.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CatalogRepository;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.ImageLoader;
import com.galreto.freetvalt.data.LocalPreviewRepository;
import com.galreto.freetvalt.disclaimer.DisclaimerGate;
import com.galreto.freetvalt.model.Catalog;
import com.galreto.freetvalt.model.Category;
import com.galreto.freetvalt.model.Channel;
import com.galreto.freetvalt.model.ProgramInfo;
import com.galreto.freetvalt.model.ProgramTheme;
import com.galreto.freetvalt.review.AppAccessGate;
import com.galreto.freetvalt.review.AppModeRepository;
import com.galreto.freetvalt.ui.ChannelCardView;
import com.galreto.freetvalt.ui.PreviewPlayerView;
import com.galreto.freetvalt.ui.ProgramScheduleView;
import com.galreto.freetvalt.ui.components.FreeTvCategoryCard;
import com.galreto.freetvalt.ui.components.FreeTvLogoView;
import com.galreto.freetvalt.ui.components.FreeTvSectionHeader;
import com.galreto.freetvalt.ui.components.FreeTvStateView;
import com.galreto.freetvalt.ui.components.ReviewBadgeView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;
import com.galreto.freetvalt.ui.theme.FreeTvTheme;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Navigation Oqee optimisée Android TV : DASH, recherche locale et guide dynamique. */
public final class MainActivity extends Activity {
    /**
     * Preferences file holding the favourite ids as a string set and the recent ids as one
     * comma-joined string.
     */
    private static final String PREFS = "freetv_alt";
    private static final String PREF_FAVORITES = "favorites";
    private static final String PREF_RECENTS = "recents";
    /**
     * Cards per grid page. renderPage derives the page count from it: 50 channels give (50 + 23) /
     * 24 = 3 pages.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * onResume refreshes programs at once only when the last refresh is at least this old.
     * Otherwise it just schedules the next one.
     */
    private static final long RESUME_PROGRAM_REFRESH_DELAY_MS = 60_000L;
    /**
     * Wait before a guide fetch. While focus keeps moving across cards, each move cancels the
     * pending fetch, so only the card that focus rests on is requested.
     */
    private static final long GUIDE_FOCUS_DELAY_MS = 350L;
    /**
     * A cached guide younger than five minutes is shown without a new request.
     */
    private static final long GUIDE_CACHE_DURATION_MS = 5 * 60_000L;

    /**
     * Every delayed task is posted on this one main-thread handler, so onPause and onDestroy can
     * remove them in one place.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by category id, or by a "tab:"-prefixed id for the touch tabs, in insertion order.
     * renderCategories rebuilds it, and updateSelectedChip and wireFocusNavigation read it.
     */
    private final Map<String, View> categoryChips = new LinkedHashMap<>();
    private final Map<String, TextView> bottomNavItems = new LinkedHashMap<>();
    /**
     * Grid cards of the current page in grid order. The index arithmetic with columns in
     * wireFocusNavigation depends on this order.
     */
    private final List<ChannelCardView> visibleCards = new ArrayList<>();
    private final List<ChannelCardView> popularCards = new ArrayList<>();
    private final List<ChannelCardView> recentCards = new ArrayList<>();
    private final List<TextView> sidebarItems = new ArrayList<>();
    /**
     * Digits typed on the remote, at most three, which numericTune reads and then clears.
     */
    private final StringBuilder numericBuffer = new StringBuilder();
    /**
     * Last guide fetched per channel id. guideCacheTimes holds the matching fetch time, and
     * refreshProgramCards clears both maps together.
     */
    private final Map<String, List<ProgramInfo>> guideCache = new HashMap<>();
    private final Map<String, Long> guideCacheTimes = new HashMap<>();

    private CatalogRepository repository;
    private ImageLoader imageLoader;
    private ScrollView gridScroll;
    private LinearLayout root;
    private LinearLayout categoryContainer;
    private GridLayout categoryGrid;
    private LinearLayout popularContainer;
    private LinearLayout recentSection;
    private LinearLayout recentContainer;
    private GridLayout channelGrid;
    private LinearLayout contentColumn;
    private LinearLayout paginationRow;
    private LinearLayout mobileTabsContainer;
    private ImageView heroArtwork;
    private PreviewPlayerView previewPlayer;
    private TextView heroNumber;
    private TextView heroTitle;
    private TextView heroProgram;
    private TextView heroDescription;
    private TextView sourceView;
    private TextView clockView;
    private TextView pagePrevious;
    private TextView pageNext;
    private TextView pageInfo;
    private TextView accountButton;
    private ImageButton searchButton;
    private TextView sidebarHome;
    /**
     * Chip that D-pad right from the sidebar jumps to. It is reset to null and reassigned every
     * time the chips are rebuilt.
     */
    private View firstContentFocus;
    private SharedPreferences preferences;
    private Catalog catalog;
    private Channel focusedChannel;

    private FreeTvDeviceProfile deviceProfile;
    /**
     * Read once in onCreate. It selects the public repository, disables local previews and skips
     * every credential check.
     */
    private boolean reviewMode;
    /**
     * Set in buildInterface from the device profile: compact layout on touch devices, while the
     * focus-driven hero with preview and guide exists only on televisions.
     */
    private boolean compactLayout;
    private boolean showHero;
    private int columns;
    private int contentHorizontalPaddingDp;
    private boolean activityResumed;
    /**
     * Set when favourites or programs changed while the screen was not resumed, so that onResume
     * rebuilds the cards once.
     */
    private boolean programUiDirty;
    /**
     * Keeps onResume from starting a second rights reload while one runs. showCatalog or the
     * reload's error path clears it.
     */
    private boolean catalogReloadInFlight;
    private ProgramScheduleView programSchedule;
    /**
     * Bumped by every showChannelGuide call. A guide answer is shown only if the generation it
     * captured still matches, so late answers from earlier focus changes are dropped.
     */
    private int guideRequestGeneration;
    private Channel pendingGuideChannel;
    /**
     * Profile id plus a hash of the rights token of the session the current catalog was loaded
     * with. It is empty without a session and fixed to "REVIEW" in review mode.
     */
    private String loadedRightsIdentity = "";
    private long lastProgramRefreshAt;
    /**
     * True while repository.refreshPrograms runs. In that state refreshPrograms and
     * scheduleProgramRefresh start nothing new.
     */
    private boolean programRefreshInFlight;
    private int page;
    private Set<String> favorites = new HashSet<>();
    /**
     * One of "all", "favorites", "recent", a "program:" theme id or a catalog category id.
     * filteredChannels has one branch for each of these forms.
     */
    private String selectedCategory = "all";
    /**
     * Which bottom-bar entry and which "tab:" chip is highlighted on touch layouts.
     */
    private String mobileSection = "home";
    private String searchQuery = "";

    private final Runnable programRefresh = this::refreshPrograms;

    /**
     * Runs GUIDE_FOCUS_DELAY_MS after showChannelGuide. The channel and generation are captured
     * before the request, so both callbacks can compare them with the state at the time the answer
     * arrives. It does nothing when focus has already moved to another channel.
     */
    private final Runnable guideLoader = () -> {
        final Channel requested = pendingGuideChannel;
        final int generation = guideRequestGeneration;
        if (!showHero || requested == null || focusedChannel == null
                || !requested.id.equals(focusedChannel.id)) return;
        repository.loadChannelGuide(requested.id, new CatalogRepository.ChannelGuideCallback() {
            @Override public void onLoaded(List<ProgramInfo> programs) {
                runOnUiThread(() -> {
                    // The answer is cached even when it is no longer shown, so coming back to this
                    // channel within five minutes needs no fetch.
                    guideCache.put(requested.id, programs);
                    guideCacheTimes.put(requested.id, System.currentTimeMillis());
                    // Only the newest request for the channel that still has focus updates the
                    // strip. A changed generation means showChannelGuide ran again in the
                    // meantime.
                    if (generation == guideRequestGeneration
                            && focusedChannel != null
                            && requested.id.equals(focusedChannel.id)) {
                        programSchedule.setPrograms(requested.name, programs);
                    }
                });
            }

            @Override public void onError() {
                runOnUiThread(() -> {
                    if (generation == guideRequestGeneration
                            && focusedChannel != null
                            && requested.id.equals(focusedChannel.id)) {
                        // On failure the strip shows only the channel's current program, or an
                        // empty list when it has none. Nothing is cached, so the next focus on
                        // this channel tries again.
                        List<ProgramInfo> fallback = new ArrayList<>();
                        if (requested.program != null) fallback.add(requested.program);
                        programSchedule.setPrograms(requested.name, fallback);
                    }
                });
            }
        });
    };

    /**
     * Posted 850 ms after a channel is shown in the hero. It reads focusedChannel at run time, so
     * it plays whichever channel holds focus by then.
     */
    private final Runnable previewStarter = () -> {
        Channel channel = focusedChannel;
        if (showHero && channel != null && previewPlayer != null && channel.previewUrl != null) {
            previewPlayer.play(channel.previewUrl);
        }
    };

    /**
     * Repaints the clock every 30 s by posting itself again. buildInterface starts it on
     * televisions only, and removeCallbacksAndMessages in onDestroy ends the loop.
     */
    private final Runnable clockUpdater = new Runnable() {
        @Override public void run() {
            if (clockView != null) {
                clockView.setText(new SimpleDateFormat("EEE d MMM  •  HH:mm", Locale.FRENCH)
                        .format(new Date()));
            }
            mainHandler.postDelayed(this, 30_000L);
        }
    };

    private LocalPreviewRepository localPreviewRepository;
    /**
     * Last index received from the local preview repository. It is kept so that showCatalog can
     * still apply an index that arrived before the catalog.
     */
    private LocalPreviewRepository.PreviewIndex previewIndex;

    /**
     * Fires 850 ms after the last digit key. The buffer is capped at three digits, so parseInt
     * cannot overflow: keys 1 then 2 give 12, which tunes the first channel numbered 12 in catalog
     * order.
     */
    private final Runnable numericTune = () -> {
        if (numericBuffer.length() == 0 || catalog == null) return;
        int requested = Integer.parseInt(numericBuffer.toString());
        // The buffer is cleared before the search, so after a miss, shown as a toast, the next
        // digits start a fresh number.
        numericBuffer.setLength(0);
        for (Channel channel : catalog.channels) {
            if (channel.number == requested) {
                play(channel);
                return;
            }
        }
        Toast.makeText(this, "Chaîne " + requested + " introuvable", Toast.LENGTH_SHORT).show();
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A gate that returns true has started another screen, and setup stops here. onDestroy
        // null-checks every resource it releases.
        if (DisclaimerGate.redirectIfRequired(this)) return;
        if (AppAccessGate.redirectIfRequired(this)) return;
        reviewMode = new AppModeRepository(this).isReviewMode();
        deviceProfile = FreeTvDeviceProfile.detect(this);
        // On televisions the screen stays on and the system bars are hidden. onResume hides them
        // again, because they may come back while the screen is away.
        if (deviceProfile.isTelevision()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode();
        }
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The stored set is copied, so later edits to favorites never change the instance handed
        // back by the preferences.
        Set<String> stored = preferences.getStringSet(PREF_FAVORITES, null);
        if (stored != null) favorites = new HashSet<>(stored);
        imageLoader = new ImageLoader(this);
        // Review mode reads a separate public catalog and never looks up local previews.
        repository = reviewMode ? CatalogRepository.forPublicReview(this) : new CatalogRepository(this);
        localPreviewRepository = reviewMode ? null : new LocalPreviewRepository(this);
        buildInterface();
        // From API 33 back gestures also arrive through the back dispatcher. Both that path and
        // onBackPressed end in handleBackNavigation.
        if (Build.VERSION.SDK_INT >= 33) Api33Back.register(this);
        // Skeleton cards fill the grid until the catalog or an error arrives.
        showLoading(reviewMode
                ? "Chargement du catalogue public de démonstration…"
                : "Chargement des chaînes Free…");
        // The callbacks may run off the main thread, so each result is posted back with
        // runOnUiThread before any view is touched.
        repository.load(new CatalogRepository.Callback() {
            @Override public void onLoaded(Catalog loadedCatalog) {
                runOnUiThread(() -> showCatalog(loadedCatalog));
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> showHomeError(message));
            }
        });
        // The preview index loads alongside the catalog. applyPreviewIndex copes with either one
        // arriving first.
        if (deviceProfile.isTelevision() && localPreviewRepository != null) {
            localPreviewRepository.load(index -> runOnUiThread(() -> applyPreviewIndex(index)));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (deviceProfile.isTelevision()) enterImmersiveMode();
        // The player and Android Auto write favourites too, so the store is read again and the
        // cards, if any are shown yet, are rebuilt when it changed while this screen was away.
        Set<String> stored = preferences.getStringSet(PREF_FAVORITES, new HashSet<>());
        if (!stored.equals(favorites)) {
            favorites = new HashSet<>(stored);
            if (catalog != null) programUiDirty = true;
        }
        // No session is read in review mode, and updateAccountButton then shows the review
        // description.
        AuthSession session = reviewMode ? null : new CredentialStore(this).read();
        updateAccountButton(session);
        // A catalog loaded for another account or rights token is reloaded. Before sign-in the
        // identity is "" and after it is "profile:hash", so coming back from the account screen
        // triggers this. The early return is safe because showCatalog redraws and reschedules when
        // the reload ends.
        if (!reviewMode && catalog != null && !catalogReloadInFlight
                && !loadedRightsIdentity.equals(rightsIdentity(session))) {
            reloadCatalogForRights();
            return;
        }
        // The hero follows the card that kept focus while the screen was away.
        ChannelCardView focused = focusedCard();
        if (focused != null) showChannelDetails(focused.getChannel());
        if (programUiDirty) {
            programUiDirty = false;
            refreshProgramCards();
        }
        // After 90 s away the programs are refreshed right now. After 20 s away the next refresh
        // is only scheduled.
        if (catalog != null && System.currentTimeMillis() - lastProgramRefreshAt >= RESUME_PROGRAM_REFRESH_DELAY_MS) {
            refreshPrograms();
        } else {
            scheduleProgramRefresh();
        }
    }

    /**
     * Replaces the catalog after a change of account or rights. On success showCatalog clears the
     * in-flight flag and redraws. On error the old catalog stays on screen, and periodic refresh
     * resumes on it.
     */
    private void reloadCatalogForRights() {
        catalogReloadInFlight = true;
        // Stops the periodic refresh so that it cannot run against the catalog being replaced.
        mainHandler.removeCallbacks(programRefresh);
        sourceView.setText("Mise à jour des chaînes incluses dans votre abonnement…");
        repository.load(new CatalogRepository.Callback() {
            @Override public void onLoaded(Catalog loadedCatalog) {
                runOnUiThread(() -> showCatalog(loadedCatalog));
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    catalogReloadInFlight = false;
                    // catalog is non-null here, since onResume only reloads once a catalog exists.
                    sourceView.setText(catalog.source + "  •  mise à jour impossible");
                    scheduleProgramRefresh();
                });
            }
        });
    }

    /**
     * Work tied to visibility stops here: refresh, preview start, guide fetch and the playing
     * preview. With activityResumed false, scheduleProgramRefresh will not re-arm until onResume.
     */
    @Override protected void onPause() {
        activityResumed = false;
        mainHandler.removeCallbacks(programRefresh);
        mainHandler.removeCallbacks(previewStarter);
        mainHandler.removeCallbacks(guideLoader);
        if (previewPlayer != null) previewPlayer.stop();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Drops every pending Runnable, including the self-posting clock, before the background
        // resources shut down.
        mainHandler.removeCallbacksAndMessages(null);
        if (repository != null) repository.shutdown();
        if (localPreviewRepository != null) localPreviewRepository.shutdown();
        if (imageLoader != null) imageLoader.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() { handleBackNavigation(); }

    /**
     * The API 33 callback type is only touched inside this nested class, which runs only after the
     * version check in onCreate passes.
     */
    @RequiresApi(33)
    private static final class Api33Back {
        private static void register(MainActivity activity) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::handleBackNavigation);
        }
    }

    /**
     * Each back press takes one step. On a television, focus outside the sidebar first goes to the
     * home item. Then pages step back, then a category other than "all" returns to "all", and only
     * then does the screen close. Page index 2 of Films goes back to 1, then 0, then all channels,
     * then exits.
     */
    private void handleBackNavigation() {
        if (deviceProfile != null && deviceProfile.isTelevision() && sidebarHome != null) {
            View currentFocus = getCurrentFocus();
            if (!sidebarItems.contains(currentFocus)) {
                sidebarHome.requestFocus();
                return;
            }
        }
        if (page > 0) {
            page--;
            renderPage(true);
            return;
        }
        if (!"all".equals(selectedCategory)) {
            selectCategory("all", true);
            return;
        }
        finishAfterTransition();
    }

    /**
     * Digit keys are taken before any focused view sees them, but only once a catalog exists. Each
     * digit restarts the 850 ms timer, and a fourth digit is dropped yet still restarts it. The
     * hero labels show the number being typed.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int digit = digitForKeyCode(event.getKeyCode());
            if (digit >= 0 && catalog != null) {
                if (numericBuffer.length() < 3) numericBuffer.append(digit);
                heroNumber.setText("ACCÈS DIRECT  •  CHAÎNE " + numericBuffer);
                heroTitle.setText("Relâchez pour regarder");
                mainHandler.removeCallbacks(numericTune);
                mainHandler.postDelayed(numericTune, 850L);
                return true;
            }
            // MENU toggles the favourite of the focused card. Without a focused card the key goes
            // on to the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                ChannelCardView focused = focusedCard();
                if (focused != null) {
                    toggleFavorite(focused);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void buildInterface() {
        // These fields must be set before either builder runs, because the builders size their
        // views from them.
        compactLayout = !deviceProfile.isTelevision();
        showHero = deviceProfile.isTelevision();
        columns = deviceProfile.contentColumns();
        // Horizontal content padding in dp: 0 on televisions, where the root has its own padding,
        // 24 on tablets and 16 on other touch devices.
        contentHorizontalPaddingDp = deviceProfile.isTelevision() ? 0
                : deviceProfile.kind == FreeTvDeviceProfile.Kind.TABLET ? 24 : 16;
        if (deviceProfile.isTelevision()) buildTvInterface();
        else buildTouchInterface();

        setContentView(root);
        // Touch layouts draw edge to edge, and the insets listener then pads root by the system
        // bars.
        if (deviceProfile.isTouchLayout()) {
            prepareHandheldWindow(root);
            ViewCompat.requestApplyInsets(root);
        }
        if (deviceProfile.isTelevision()) mainHandler.post(clockUpdater);
    }

    /**
     * Vertical touch layout: app bar, tab row, a scrolling content column and a bottom bar. The
     * content column holds the hero, the hidden guide strip, the category grid, popular and recent
     * rows, the "En direct" heading with the status label, the pagination row and the channel
     * grid.
     */
    private void buildTouchInterface() {
        root = column();
        root.setBackgroundColor(getColor(R.color.freetv_background));
        root.setClipChildren(true);

        LinearLayout appBar = row();
        appBar.setGravity(Gravity.CENTER_VERTICAL);
        appBar.setPadding(dp(contentHorizontalPaddingDp), dp(4), dp(contentHorizontalPaddingDp), 0);
        FreeTvLogoView logo = new FreeTvLogoView(this, false);
        appBar.addView(logo, new LinearLayout.LayoutParams(0,
                dp(deviceProfile.isAutomotive() ? 72 : 60), 1f));
        if (reviewMode) {
            LinearLayout.LayoutParams review = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
            review.rightMargin = dp(8);
            appBar.addView(new ReviewBadgeView(this, "REVIEW"), review);
        }
        searchButton = searchIconButton();
        searchButton.setContentDescription("Rechercher une chaîne ou un programme");
        searchButton.setOnClickListener(view -> showSearchDialog());
        appBar.addView(searchButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        accountButton = tvButton("⋮");
        accountButton.setTextSize(24f);
        accountButton.setContentDescription("Compte et paramètres");
        accountButton.setOnClickListener(view -> openAccount());
        LinearLayout.LayoutParams account = new LinearLayout.LayoutParams(dp(48), dp(48));
        account.leftMargin = dp(4);
        appBar.addView(accountButton, account);
        root.addView(appBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(deviceProfile.isAutomotive() ? 76 : 64)));

        mobileTabsContainer = row();
        mobileTabsContainer.setGravity(Gravity.CENTER_VERTICAL);
        mobileTabsContainer.setPadding(dp(contentHorizontalPaddingDp), 0, dp(contentHorizontalPaddingDp), 0);
        root.addView(mobileTabsContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(deviceProfile.isAutomotive() ? 70 : 52)));

        gridScroll = createMainScroll();
        contentColumn = column();
        contentColumn.setPadding(dp(contentHorizontalPaddingDp), dp(12), dp(contentHorizontalPaddingDp), dp(24));
        gridScroll.addView(contentColumn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(gridScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        buildTouchHero();
        programSchedule = new ProgramScheduleView(this);
        // The strip stays hidden on touch layouts. showChannelGuide runs only when showHero is
        // true, which holds on televisions only.
        programSchedule.setVisibility(View.GONE);
        LinearLayout.LayoutParams guideLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(deviceProfile.isAutomotive() ? 112 : 94));
        guideLayout.topMargin = dp(12);
        contentColumn.addView(programSchedule, guideLayout);

        contentColumn.addView(new FreeTvSectionHeader(this, "Catégories", "", false));
        categoryGrid = new GridLayout(this);
        // Tablets lay category cards out in as many columns as the channel grid. Other touch
        // devices use two per row.
        categoryGrid.setColumnCount(deviceProfile.kind == FreeTvDeviceProfile.Kind.TABLET ? columns : 2);
        categoryGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        categoryGrid.setClipChildren(false);
        contentColumn.addView(categoryGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FreeTvSectionHeader popularHeader = new FreeTvSectionHeader(this, "Chaînes populaires", "Voir tout  ›", false);
        // Its action shows every channel, as the bottom bar's "En direct" does.
        popularHeader.getChildAt(1).setOnClickListener(view -> bottomNavItems.get("live").performClick());
        contentColumn.addView(popularHeader);
        popularContainer = row();
        contentColumn.addView(horizontalRow(popularContainer,
                deviceProfile.isAutomotive() ? 126 : 92));

        recentSection = column();
        recentSection.addView(new FreeTvSectionHeader(this, "Reprendre la lecture", "", false));
        recentContainer = row();
        recentSection.addView(horizontalRow(recentContainer,
                deviceProfile.isAutomotive() ? 170 : 138));
        contentColumn.addView(recentSection);

        LinearLayout channelHeading = row();
        channelHeading.setGravity(Gravity.CENTER_VERTICAL);
        channelHeading.addView(new FreeTvSectionHeader(this, "En direct", "", false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Status line for loading, errors, catalog source and channel count, which several methods
        // overwrite.
        sourceView = label("Catalogue sécurisé", 12, getColor(R.color.freetv_text_muted),
                Typeface.NORMAL);
        sourceView.setSingleLine(true);
        sourceView.setEllipsize(TextUtils.TruncateAt.END);
        sourceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        channelHeading.addView(sourceView, new LinearLayout.LayoutParams(
                dp(deviceProfile.widthDp >= 480 ? 220 : 120), dp(48)));
        contentColumn.addView(channelHeading);

        buildPagination(false);
        contentColumn.addView(paginationRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        setupChannelGrid();
        contentColumn.addView(channelGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added last, so the bottom bar sits below the weighted scroll view.
        addTouchBottomNavigation();
    }

    private void buildTouchHero() {
        // Hero height follows the width. A 400 dp phone with 16 dp padding gives a width of 368,
        // and 368 × 0.48 = 176.64 rounds to 177 dp, inside the 158–248 range. Large fonts add 36
        // dp, capped at 280.
        final int width = Math.max(280, deviceProfile.widthDp - contentHorizontalPaddingDp * 2);
        int heroHeight = Math.max(158, Math.min(248, Math.round(width * 0.48f)));
        if (getResources().getConfiguration().fontScale >= 1.25f) {
            heroHeight = Math.min(280, heroHeight + 36);
        }

        FrameLayout hero = new FrameLayout(this);
        hero.setBackgroundResource(R.drawable.hero_background);
        hero.setClipToOutline(true);
        hero.setClickable(true);
        hero.setContentDescription("Programme mis en avant");
        // A tap plays whatever channel the hero shows at that moment. Nothing happens before the
        // first channel is shown.
        hero.setOnClickListener(view -> { if (focusedChannel != null) play(focusedChannel); });

        heroArtwork = new ImageView(this);
        heroArtwork.setImageResource(R.drawable.app_banner);
        heroArtwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(heroArtwork, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout overlay = column();
        overlay.setGravity(Gravity.BOTTOM);
        overlay.setPadding(dp(18), dp(14), dp(18), dp(16));
        overlay.setBackgroundResource(R.drawable.hero_overlay);

        heroNumber = label("●  EN DIRECT", 12, Color.WHITE, Typeface.BOLD);
        heroNumber.setGravity(Gravity.CENTER);
        heroNumber.setPadding(dp(9), 0, dp(9), 0);
        heroNumber.setBackgroundResource(R.drawable.live_badge_background);
        overlay.addView(heroNumber, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));

        heroTitle = label("Free TV. Partout.", 22, Color.WHITE, Typeface.BOLD);
        heroTitle.setSingleLine(true);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        overlay.addView(heroTitle);

        heroProgram = label("Même sur Android Auto.", 17, Color.WHITE, Typeface.BOLD);
        heroProgram.setSingleLine(true);
        heroProgram.setEllipsize(TextUtils.TruncateAt.END);
        overlay.addView(heroProgram);

        heroDescription = label("L’alternative TV compatible avec une large gamme d’appareils.",
                13, getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        heroDescription.setSingleLine(true);
        heroDescription.setEllipsize(TextUtils.TruncateAt.END);
        overlay.addView(heroDescription);

        hero.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentColumn.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(heroHeight)));
    }

    /**
     * Horizontal television layout: a 250 dp sidebar with the logo and navigation, then a main
     * column. The main column holds a header (title, status, search, account, clock), a scrolling
     * content column and the guide strip. The content column holds the focus hero, category chips,
     * popular and recent rows, pagination and the channel grid.
     */
    private void buildTvInterface() {
        root = row();
        root.setBackgroundColor(getColor(R.color.freetv_background));
        root.setPadding(dp(48), dp(32), dp(48), dp(32));
        root.setClipChildren(false);

        LinearLayout sidebar = column();
        sidebar.setPadding(0, 0, dp(18), 0);
        sidebar.addView(new FreeTvLogoView(this, true), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(78)));
        ScrollView sidebarScroll = new ScrollView(this);
        sidebarScroll.setVerticalScrollBarEnabled(false);
        sidebarScroll.setClipChildren(false);
        sidebarScroll.setClipToPadding(false);
        LinearLayout sidebarNavigation = column();
        sidebarNavigation.setPadding(dp(6), 0, dp(6), dp(8));
        sidebarNavigation.setClipChildren(false);
        sidebarScroll.addView(sidebarNavigation, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sidebar.addView(sidebarScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // sidebarHome is the target of every left-edge key and of the first back press from the
        // content.
        sidebarHome = addSidebarItem(sidebarNavigation, "⌂", "Accueil", () -> {
            selectCategory("all", true);
            gridScroll.smoothScrollTo(0, 0);
        });
        // Home starts selected, since the screen opens on all channels.
        sidebarHome.setSelected(true);
        addSidebarItem(sidebarNavigation, "▣", "Chaînes TV", () -> {
            selectCategory("all", true);
            scrollToView(channelGrid);
        });
        addSidebarItem(sidebarNavigation, "☷", "Guide TV", this::openTvGuide);
        // These "program:" ids are filtered through ProgramTheme.matches in filteredChannels, not
        // by category id.
        addSidebarItem(sidebarNavigation, "▶", "Films", () -> selectCategory("program:film", true));
        addSidebarItem(sidebarNavigation, "▤", "Séries", () -> selectCategory("program:series", true));
        addSidebarItem(sidebarNavigation, "↶", "Récentes", () -> selectCategory("recent", true));
        addSidebarItem(sidebarNavigation, "♡", "Favoris", () -> selectCategory("favorites", true));
        addSidebarItem(sidebarNavigation, "⚙", "Paramètres", this::openAccount);
        // Runs after every item is added, because each item's up and down links come from the full
        // list.
        wireSidebarNavigation();
        root.addView(sidebar, new LinearLayout.LayoutParams(
                dp(250), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout main = column();
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        mainParams.leftMargin = dp(22);
        root.addView(main, mainParams);

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heading = column();
        TextView title = label("Bienvenue sur FreeTV Alt", 29, Color.WHITE, Typeface.BOLD);
        heading.addView(title);
        sourceView = label("Vos chaînes préférées. Partout. À tout moment.", 16, getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        sourceView.setSingleLine(true);
        sourceView.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(sourceView);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(72), 1f));
        if (reviewMode) {
            LinearLayout.LayoutParams reviewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
            reviewParams.rightMargin = dp(14);
            header.addView(new ReviewBadgeView(this, "REVIEW"), reviewParams);
        }
        searchButton = searchIconButton();
        searchButton.setContentDescription("Rechercher une chaîne ou un programme");
        searchButton.setOnClickListener(view -> showSearchDialog());
        header.addView(searchButton, new LinearLayout.LayoutParams(dp(52), dp(52)));
        accountButton = tvButton("⚙");
        accountButton.setContentDescription("Compte et paramètres");
        accountButton.setOnClickListener(view -> openAccount());
        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        accountParams.leftMargin = dp(10);
        header.addView(accountButton, accountParams);
        clockView = label("", 15, getColor(R.color.freetv_text_secondary), Typeface.BOLD);
        clockView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(dp(170), dp(52));
        clockParams.leftMargin = dp(16);
        header.addView(clockView, clockParams);
        main.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(80)));

        gridScroll = createMainScroll();
        contentColumn = column();
        contentColumn.setPadding(0, dp(4), dp(12), dp(24));
        gridScroll.addView(contentColumn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(gridScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        buildTvFocusHero();
        contentColumn.addView(new FreeTvSectionHeader(this, "En direct", "", true));
        HorizontalScrollView categoryScroll = new HorizontalScrollView(this);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.setClipChildren(false);
        categoryContainer = row();
        categoryContainer.setGravity(Gravity.CENTER_VERTICAL);
        categoryScroll.addView(categoryContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentColumn.addView(categoryScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(122)));

        contentColumn.addView(new FreeTvSectionHeader(this, "Chaînes populaires", "", true));
        popularContainer = row();
        contentColumn.addView(horizontalRow(popularContainer, 104));

        recentSection = column();
        recentSection.addView(new FreeTvSectionHeader(this, "Reprendre la lecture", "", true));
        recentContainer = row();
        recentSection.addView(horizontalRow(recentContainer, 156));
        contentColumn.addView(recentSection);

        contentColumn.addView(new FreeTvSectionHeader(this, "Toutes les chaînes", "", true));
        buildPagination(true);
        contentColumn.addView(paginationRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        setupChannelGrid();
        contentColumn.addView(channelGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The strip is added to main outside the scroll view, so it stays in view while the
        // content scrolls.
        programSchedule = new ProgramScheduleView(this);
        programSchedule.setElevation(dp(10));
        LinearLayout.LayoutParams guideLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(deviceProfile.heightDp <= 540 ? 84 : 96));
        guideLayout.topMargin = dp(12);
        main.addView(programSchedule, guideLayout);
    }

    /**
     * Text column on the left and a 250 × 118 dp preview player on the right. previewPlayer is
     * created only here, so every other use null-checks it for touch layouts.
     */
    private void buildTvFocusHero() {
        LinearLayout hero = row();
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(24), dp(14), dp(16), dp(14));
        hero.setBackgroundResource(R.drawable.hero_background);

        LinearLayout text = column();
        text.setGravity(Gravity.CENTER_VERTICAL);
        heroNumber = label("EN DIRECT", 13, getColor(R.color.freetv_red_light), Typeface.BOLD);
        heroTitle = label("Free TV. Partout.", 26, Color.WHITE, Typeface.BOLD);
        heroTitle.setSingleLine(true);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        heroProgram = label("Même sur Android Auto.", 17, getColor(R.color.freetv_text_secondary), Typeface.BOLD);
        heroProgram.setSingleLine(true);
        heroProgram.setEllipsize(TextUtils.TruncateAt.END);
        heroDescription = label("Sélectionnez une chaîne pour afficher son programme et son aperçu.", 14, getColor(R.color.freetv_text_muted), Typeface.NORMAL);
        heroDescription.setSingleLine(true);
        heroDescription.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(heroNumber);
        text.addView(heroTitle);
        text.addView(heroProgram);
        text.addView(heroDescription);
        hero.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        previewPlayer = new PreviewPlayerView(this, imageLoader);
        LinearLayout.LayoutParams preview = new LinearLayout.LayoutParams(dp(250), dp(118));
        preview.leftMargin = dp(18);
        hero.addView(previewPlayer, preview);
        contentColumn.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(146)));
    }

    /**
     * The scroll view itself takes no focus but lets its descendants take it, so D-pad moves land
     * on cards. Children are not clipped, so focus-scaled cards are not cut at the edges.
     */
    private ScrollView createMainScroll() {
        ScrollView view = new ScrollView(this);
        view.setFillViewport(true);
        view.setVerticalScrollBarEnabled(false);
        view.setClipChildren(false);
        view.setClipToPadding(false);
        view.setSmoothScrollingEnabled(true);
        view.setFocusable(false);
        view.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        return view;
    }

    /**
     * The row is WRAP_CONTENT wide inside a fixed height, so it scrolls sideways once its cards
     * are wider than the screen.
     */
    private HorizontalScrollView horizontalRow(LinearLayout container, int heightDp) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(heightDp)));
        return scroll;
    }

    private void setupChannelGrid() {
        channelGrid = new GridLayout(this);
        // The column count is fixed here. wireFocusNavigation's row and column arithmetic assumes
        // this same value.
        channelGrid.setColumnCount(columns);
        channelGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        channelGrid.setClipChildren(false);
        channelGrid.setPadding(0, dp(6), 0, dp(24));
    }

    /**
     * Previous button, page label and next button aligned right, larger on televisions. renderPage
     * sets their visibility and text.
     */
    private void buildPagination(boolean television) {
        paginationRow = row();
        paginationRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        pagePrevious = tvButton("‹");
        pagePrevious.setContentDescription("Page précédente");
        pagePrevious.setOnClickListener(view -> changePage(-1));
        paginationRow.addView(pagePrevious, new LinearLayout.LayoutParams(
                dp(television ? 52 : 44), dp(television ? 50 : 44)));

        pageInfo = label("", television ? 14 : 12, getColor(R.color.freetv_text_secondary), Typeface.BOLD);
        pageInfo.setGravity(Gravity.CENTER);
        pageInfo.setSingleLine(true);
        paginationRow.addView(pageInfo, new LinearLayout.LayoutParams(
                dp(television ? 100 : 76), dp(television ? 50 : 44)));

        pageNext = tvButton("›");
        pageNext.setContentDescription("Page suivante");
        pageNext.setOnClickListener(view -> changePage(1));
        paginationRow.addView(pageNext, new LinearLayout.LayoutParams(
                dp(television ? 52 : 44), dp(television ? 50 : 44)));
    }

    /**
     * Each item gets a generated id for the focus links. A click clears selection on every item
     * and then selects this one before the action runs, so a single item shows as selected.
     */
    private TextView addSidebarItem(LinearLayout sidebar, String symbol, String text, Runnable action) {
        TextView item = label(symbol + "   " + text, 17, Color.WHITE, Typeface.BOLD);
        item.setId(View.generateViewId());
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(20), 0, dp(12), 0);
        item.setFocusable(true);
        item.setClickable(true);
        item.setSingleLine(true);
        item.setBackgroundResource(R.drawable.nav_item_background);
        item.setContentDescription(text);
        item.setOnClickListener(view -> {
            for (TextView sidebarItem : sidebarItems) sidebarItem.setSelected(false);
            item.setSelected(true);
            action.run();
        });
        item.setOnFocusChangeListener((view, hasFocus) -> FreeTvTheme.animateFocus(view, hasFocus));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        params.bottomMargin = dp(5);
        sidebar.addView(item, params);
        sidebarItems.add(item);
        return item;
    }

    /**
     * Up and down links clamp at both ends: the first item's up and the last item's down point to
     * the item itself, so focus does not leave the list vertically. Right jumps to
     * firstContentFocus, which stays null until the chips exist.
     */
    private void wireSidebarNavigation() {
        for (int i = 0; i < sidebarItems.size(); i++) {
            TextView item = sidebarItems.get(i);
            item.setNextFocusUpId(sidebarItems.get(Math.max(0, i - 1)).getId());
            item.setNextFocusDownId(sidebarItems.get(Math.min(sidebarItems.size() - 1, i + 1)).getId());
            item.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && firstContentFocus != null) {
                    firstContentFocus.requestFocus();
                    return true;
                }
                return false;
            });
        }
    }

    private void addTouchBottomNavigation() {
        LinearLayout bottom = row();
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(8), dp(3), dp(8), dp(3));
        bottom.setBackgroundColor(getColor(R.color.freetv_background));
        // Bar height in dp, 88 on automotive and 66 elsewhere. Each entry is 6 dp shorter to leave
        // room for the bar's padding.
        final int h = deviceProfile.isAutomotive() ? 88 : 66;

        TextView home = bottomButton("⌂\nAccueil", true);
        // The keys "home", "live", "guide" and "more" are the values mobileSection takes, which
        // updateMobileNavigation compares against.
        bottomNavItems.put("home", home);
        home.setOnClickListener(view -> {
            mobileSection = "home";
            updateMobileNavigation();
            selectCategory("all", false);
            gridScroll.smoothScrollTo(0, 0);
        });
        bottom.addView(home, new LinearLayout.LayoutParams(0, dp(h - 6), 1f));

        TextView live = bottomButton("▣\nEn direct", false);
        bottomNavItems.put("live", live);
        live.setOnClickListener(view -> {
            mobileSection = "live";
            updateMobileNavigation();
            selectCategory("all", false);
            scrollToView(channelGrid);
        });
        bottom.addView(live, new LinearLayout.LayoutParams(0, dp(h - 6), 1f));

        TextView guide = bottomButton("☷\nGuide TV", false);
        bottomNavItems.put("guide", guide);
        guide.setOnClickListener(view -> {
            mobileSection = "guide";
            updateMobileNavigation();
            openTvGuide();
        });
        bottom.addView(guide, new LinearLayout.LayoutParams(0, dp(h - 6), 1f));

        TextView more = bottomButton("•••\nPlus", false);
        bottomNavItems.put("more", more);
        more.setOnClickListener(view -> {
            mobileSection = "more";
            updateMobileNavigation();
            openAccount();
        });
        bottom.addView(more, new LinearLayout.LayoutParams(0, dp(h - 6), 1f));
        root.addView(bottom, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(h)));
        updateMobileNavigation();
    }

    /**
     * Touch-only entry that takes no focus. The content description joins the two label lines with
     * a space.
     */
    private TextView bottomButton(String text, boolean selected) {
        TextView view = label(text, deviceProfile.isAutomotive() ? 16 : 12,
                getColor(selected ? R.color.freetv_red_light : R.color.freetv_text_secondary),
                selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setGravity(Gravity.CENTER);
        view.setClickable(true);
        view.setFocusable(false);
        view.setMinWidth(dp(48));
        view.setMinHeight(dp(48));
        view.setContentDescription(text.replace('\n', ' '));
        return view;
    }

    /**
     * Highlights the entry matching mobileSection. On televisions the map is empty and nothing
     * happens.
     */
    private void updateMobileNavigation() {
        for (Map.Entry<String, TextView> entry : bottomNavItems.entrySet()) {
            boolean selected = entry.getKey().equals(mobileSection);
            entry.getValue().setTextColor(getColor(selected ? R.color.freetv_red_light : R.color.freetv_text_secondary));
            entry.getValue().setTypeface(Typeface.create("sans", selected ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    private void openTvGuide() {
        startActivity(new Intent(this, TvGuideActivity.class));
    }

    /**
     * Posted so that target.getTop() is read after pending layout. A grid whose top is at 900 px
     * scrolls to 900 px minus 12 dp, and never above 0.
     */
    private void scrollToView(View target) {
        if (gridScroll == null || target == null) return;
        mainHandler.post(() -> gridScroll.smoothScrollTo(0, Math.max(0, target.getTop() - dp(12))));
    }

    /**
     * Shared by the first load, retries and rights reloads. It records the rights identity and
     * refresh time, merges any preview index, rebuilds chips and the grid, shows the first
     * filtered channel and schedules the next program refresh.
     */
    private void showCatalog(Catalog loadedCatalog) {
        catalog = loadedCatalog;
        catalogReloadInFlight = false;
        // Review mode stores a fixed identity. onResume never compares identities in review mode.
        loadedRightsIdentity = reviewMode ? "REVIEW"
                : rightsIdentity(new CredentialStore(this).read());
        lastProgramRefreshAt = System.currentTimeMillis();
        sourceView.setText((reviewMode ? "REVIEW  •  " : "") + catalog.source
                + "  •  " + catalog.channels.size() + " chaînes");
        // Applies an index that arrived before the catalog. A null index is ignored.
        applyPreviewIndex(previewIndex);
        renderCategories();
        renderPage(false);
        List<Channel> initialChannels = filteredChannels();
        // When the filter yields nothing, for example no favourites, the hero keeps its earlier
        // content.
        if (!initialChannels.isEmpty()) showChannelDetails(initialChannels.get(0));
        if (deviceProfile.isTelevision() && firstContentFocus != null) {
            // The 180 ms delay lets the new chips attach and lay out before one takes focus.
            mainHandler.postDelayed(() -> firstContentFocus.requestFocus(), 180L);
        }
        scheduleProgramRefresh();
    }

    /**
     * Only one refresh runs at a time, and a call while busy or before a catalog just reschedules.
     * Results are dropped once the activity is finishing. When programs changed, cards are rebuilt
     * at once if resumed, otherwise the rebuild is left to onResume.
     */
    private void refreshPrograms() {
        if (catalog == null || programRefreshInFlight) {
            scheduleProgramRefresh();
            return;
        }
        programRefreshInFlight = true;
        repository.refreshPrograms(catalog, new CatalogRepository.ProgramRefreshCallback() {
            @Override public void onRefreshed(int updatedPrograms) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    programRefreshInFlight = false;
                    lastProgramRefreshAt = System.currentTimeMillis();
                    if (updatedPrograms > 0) {
                        if (activityResumed) refreshProgramCards();
                        else programUiDirty = true;
                    }
                    scheduleProgramRefresh();
                });
            }

            @Override public void onError() {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    programRefreshInFlight = false;
                    // A failure also records the time, so onResume does not retry right away.
                    lastProgramRefreshAt = System.currentTimeMillis();
                    scheduleProgramRefresh();
                });
            }
        });
    }

    private void scheduleProgramRefresh() {
        // Any pending run is removed first, so at most one refresh is ever queued. The delay comes
        // from the repository based on the catalog.
        mainHandler.removeCallbacks(programRefresh);
        if (!activityResumed || catalog == null || programRefreshInFlight) return;
        mainHandler.postDelayed(programRefresh, CatalogRepository.nextProgramRefreshDelay(catalog));
    }

    /**
     * Rebuilds chips and grid after program data changed while keeping scroll position and focus.
     * Guides are cleared because their programs may be stale. Restoration is posted so it runs
     * after the new cards are laid out. Only grid cards are searched, so focus on a feature-row
     * card is not restored.
     */
    private void refreshProgramCards() {
        ChannelCardView focused = focusedCard();
        // The focused card wins. Without one, the hero's channel is used, which may be null.
        final String focusedId = focused != null
                ? focused.getChannel().id
                : focusedChannel == null ? null : focusedChannel.id;
        final int previousScroll = gridScroll.getScrollY();
        guideCache.clear();
        guideCacheTimes.clear();
        renderCategories();
        renderPage(false);
        mainHandler.post(() -> {
            gridScroll.scrollTo(0, previousScroll);
            if (focusedId == null) return;
            for (ChannelCardView replacement : visibleCards) {
                if (focusedId.equals(replacement.getChannel().id)) {
                    replacement.requestFocus();
                    break;
                }
            }
        });
    }

    /**
     * Rebuilds every chip, card and tab, then checks that the selection still exists. Chips come
     * from the themes found in the current programs, then the catalog categories, then favourites
     * and recent on televisions.
     */
    private void renderCategories() {
        if (categoryContainer != null) categoryContainer.removeAllViews();
        if (categoryGrid != null) categoryGrid.removeAllViews();
        if (mobileTabsContainer != null) mobileTabsContainer.removeAllViews();
        categoryChips.clear();
        firstContentFocus = null;

        if (deviceProfile.isTelevision()) addCategoryChip("all", "Toutes");
        else {
            addMobileTab("tab:home", "⌂  Accueil");
            addMobileTab("tab:live", "▣  En direct");
            addMobileTab("tab:favorites", "♡  Favoris");
        }

        // A theme is listed when any channel's current program classifies as it, or when any
        // channel's category maps to it by default. An empty string means no theme.
        Set<String> themes = new HashSet<>();
        for (Channel channel : catalog.channels) {
            String theme = ProgramTheme.classify(channel.program);
            if (!theme.isEmpty()) themes.add(theme);
            String fallback = ProgramTheme.defaultForChannelCategory(channel.categoryId);
            if (!fallback.isEmpty()) themes.add(fallback);
        }
        // Theme chips follow the DEFINITIONS order, not the catalog order.
        for (ProgramTheme.Definition theme : ProgramTheme.DEFINITIONS) {
            if (themes.contains(theme.id)) addCategoryChip(theme.id, theme.label);
        }
        if (deviceProfile.isTelevision()) {
            // Catalog categories come next, skipping ids a theme chip already took. On touch
            // layouts favourites is a tab and recent has no chip.
            for (Category category : catalog.categories) {
                if (!categoryChips.containsKey(category.id)) addCategoryChip(category.id, category.name);
            }
            addCategoryChip("favorites", "Favoris");
            addCategoryChip("recent", "Récentes");
        } else {
            for (Category category : catalog.categories) {
                if (!categoryChips.containsKey(category.id)) addCategoryChip(category.id, category.name);
            }
        }
        // When no chip has the selected id, nor a "tab:" chip stands for it, the selection goes
        // back to "all" and the first page. "all" itself, a chip on TV only, keeps its page.
        if (!"all".equals(selectedCategory) && !categoryChips.containsKey(selectedCategory)
                && !categoryChips.containsKey("tab:" + selectedCategory)) {
            selectedCategory = "all";
            page = 0;
        }
        // Also reapplies the selected state, since every chip was just created unselected.
        updateSelectedChip();
    }

    /**
     * Touch layouts get a grid card instead. On televisions the chip is a focusable card in the
     * horizontal row. Left from the first chip goes to the sidebar, and right stops at the last
     * chip.
     */
    private void addCategoryChip(String id, String label) {
        if (!deviceProfile.isTelevision()) {
            addMobileCategory(id, label);
            return;
        }
        FreeTvCategoryCard chip = new FreeTvCategoryCard(this, id, categorySymbol(id),
                label.toUpperCase(Locale.FRENCH), "", true);
        chip.setOnClickListener(view -> selectCategory(id, true));
        chip.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // The index is read at key time, so only the chip currently at position 0 sends left
            // to the sidebar.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && categoryContainer.indexOfChild(view) == 0 && sidebarHome != null) {
                sidebarHome.requestFocus();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(146), dp(108));
        params.rightMargin = dp(10);
        categoryContainer.addView(chip, params);
        int index = categoryContainer.indexOfChild(chip);
        if (index > 0) {
            View previous = categoryContainer.getChildAt(index - 1);
            previous.setNextFocusRightId(chip.getId());
            chip.setNextFocusLeftId(previous.getId());
        } else if (sidebarHome != null) chip.setNextFocusLeftId(sidebarHome.getId());
        // Points right to itself for now. The next chip added overwrites this link, so only the
        // last chip keeps it and right stops there.
        chip.setNextFocusRightId(chip.getId());

        categoryChips.put(id, chip);
        // firstContentFocus becomes the first chip added, or "all" whenever it is added. On
        // televisions "all" comes first, so it wins.
        if (firstContentFocus == null || "all".equals(id)) firstContentFocus = chip;
    }

    /**
     * Tabs share categoryChips under "tab:" ids. updateSelectedChip compares them with
     * mobileSection, not with selectedCategory.
     */
    private void addMobileTab(String id, String label) {
        TextView tab = label(label, getResources().getConfiguration().fontScale >= 1.25f ? 13 : 15,
                getColor(R.color.text_secondary), Typeface.BOLD);
        tab.setId(View.generateViewId());
        tab.setFocusable(false);
        tab.setClickable(true);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(dp(8), 0, dp(8), 0);
        tab.setBackgroundResource(R.drawable.mobile_tab_background);
        tab.setTextColor(getColorStateList(R.color.chip_text));
        tab.setOnClickListener(view -> {
            if ("tab:live".equals(id)) {
                mobileSection = "live";
                updateMobileNavigation();
                selectCategory("all", false);
                scrollToView(channelGrid);
            } else if ("tab:home".equals(id)) {
                mobileSection = "home";
                updateMobileNavigation();
                selectCategory("all", false);
                gridScroll.smoothScrollTo(0, 0);
            } else {
                mobileSection = "favorites";
                updateMobileNavigation();
                selectCategory("favorites", false);
                scrollToView(channelGrid);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        mobileTabsContainer.addView(tab, params);
        categoryChips.put(id, tab);
    }

    /**
     * Cards fill the grid row by row. With 2 columns the fifth card, index 4, lands in row 2,
     * column 0. Width 0 with weight 1 makes the columns share the width equally.
     */
    private void addMobileCategory(String id, String label) {
        FreeTvCategoryCard card = new FreeTvCategoryCard(this, id, categorySymbol(id), label,
                categorySubtitle(id), false);
        card.setFocusable(false);
        card.setOnClickListener(view -> {
            mobileSection = "live";
            updateMobileNavigation();
            selectCategory(id, false);
            scrollToView(channelGrid);
        });
        int index = categoryGrid.getChildCount();
        int columns = categoryGrid.getColumnCount();
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
        params.width = 0;
        params.height = dp(deviceProfile.isAutomotive() ? 106 : 92);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        categoryGrid.addView(card, params);
        categoryChips.put(id, card);
    }

    /**
     * A new selection always starts on the first page, and focusGrid moves focus to its first
     * card.
     */
    private void selectCategory(String id, boolean focusGrid) {
        selectedCategory = id;
        page = 0;
        updateSelectedChip();
        renderPage(focusGrid);
    }

    /**
     * "tab:" entries are selected by mobileSection. All other chips are selected by
     * selectedCategory.
     */
    private void updateSelectedChip() {
        for (Map.Entry<String, View> entry : categoryChips.entrySet()) {
            boolean selected = entry.getKey().startsWith("tab:")
                    ? entry.getKey().equals("tab:" + mobileSection)
                    : entry.getKey().equals(selectedCategory);
            entry.getValue().setSelected(selected);
        }
    }

    /**
     * Substring checks on the lower-cased id, first match wins. An id containing both "sport" and
     * "info" gets the news symbol, because that check comes first.
     */
    private String categorySymbol(String id) {
        if (id == null) return "•";
        String value = id.toLowerCase(java.util.Locale.ROOT);
        if ("all".equals(value)) return "◉";
        if (value.contains("news") || value.contains("info")) return "▤";
        if (value.contains("sport")) return "●";
        if (value.contains("film") || value.contains("cinema")) return "▶";
        if (value.contains("serie")) return "▣";
        if (value.contains("kids") || value.contains("jeun")) return "★";
        if (value.contains("document") || value.contains("culture")) return "⌂";
        if (value.contains("music")) return "♫";
        if (value.contains("favorite")) return "♡";
        if (value.contains("recent")) return "↶";
        return "◆";
    }

    /**
     * Same order of substring checks as categorySymbol, used for the touch category cards.
     */
    private String categorySubtitle(String id) {
        if (id == null) return "Chaînes en direct";
        String value = id.toLowerCase(java.util.Locale.ROOT);
        if (value.contains("news") || value.contains("info")) return "Infos en continu";
        if (value.contains("sport")) return "En direct et magazines";
        if (value.contains("film") || value.contains("cinema")) return "Cinéma à l’antenne";
        if (value.contains("serie")) return "Séries en cours";
        if (value.contains("kids") || value.contains("jeun")) return "Pour toute la famille";
        if (value.contains("document") || value.contains("culture")) return "Découverte et savoir";
        return "Chaînes et programmes";
    }

    /**
     * Rebuilds the feature rows and the current page of the grid from filteredChannels, then
     * relinks D-pad focus. Without a catalog nothing is drawn.
     */
    private void renderPage(boolean focusFirst) {
        if (catalog == null) return;
        List<Channel> channels = filteredChannels();
        renderFeatureRows(channels);

        // 49 channels give (49 + 23) / 24 = 3 pages. 0 channels give max(1, 0) = 1, so page can
        // always be clamped to a valid index.
        int pageCount = Math.max(1, (channels.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping lets changePage and back step past either end safely: they land on the nearest
        // page.
        page = Math.max(0, Math.min(page, pageCount - 1));
        paginationRow.setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
        pagePrevious.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        pageNext.setVisibility(page + 1 < pageCount ? View.VISIBLE : View.INVISIBLE);
        // One page shows the channel count instead, for example "12 TV".
        pageInfo.setText(pageCount > 1
                ? (page + 1) + " / " + pageCount
                : channels.size() + " TV");

        channelGrid.removeAllViews();
        visibleCards.clear();
        // The old cards are gone, so focus, a pending preview start and a playing preview are all
        // dropped. Without the focus-driven hero (phone), the hero keeps the channel it shows.
        if (showHero) focusedChannel = null;
        mainHandler.removeCallbacks(previewStarter);
        if (previewPlayer != null) previewPlayer.stop();

        // Picks the empty message: an active search first, then the favourites view, then a plain
        // empty category.
        if (channels.isEmpty()) {
            FreeTvStateView empty = new FreeTvStateView(this);
            if (!searchQuery.isEmpty()) {
                empty.setState("Aucun résultat",
                        "Essayez un autre nom de chaîne ou de programme.");
            } else if ("favorites".equals(selectedCategory)) {
                empty.setState("Aucune chaîne favorite",
                        "Ajoutez vos chaînes préférées pour les retrouver ici.");
            } else {
                empty.setState("Aucune chaîne",
                        "Aucune chaîne dans cette catégorie pour le moment.");
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = availableGridWidth();
            params.height = dp(180);
            channelGrid.addView(empty, params);
            return;
        }

        int start = page * PAGE_SIZE;
        int end = Math.min(channels.size(), start + PAGE_SIZE);
        int margin = compactLayout ? 5 : 7;
        // At density 2 with a 1600 px grid, 4 columns and a 7 dp margin: 1600 − dp(56) = 1488, and
        // 1488 / 4 = 372 px per card. The width never drops below dp(120).
        int cardWidth = Math.max(dp(120), (availableGridWidth() - dp(columns * margin * 2)) / columns);
        boolean largeText = getResources().getConfiguration().fontScale >= 1.25f;

        for (int i = start; i < end; i++) {
            Channel channel = channels.get(i);
            ChannelCardView card = new ChannelCardView(this, channel, imageLoader,
                    ChannelCardView.Style.GRID);
            card.setFavorite(favorites.contains(channel.id));
            card.setOnClickListener(view -> play(channel));
            card.setOnLongClickListener(view -> {
                toggleFavorite(card);
                return true;
            });
            card.setDetailFocusListener((view, hasFocus) -> {
                if (hasFocus) showChannelDetails(channel);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cardWidth;
            // Touch cards are 160 dp high, 174 with large fonts. Television cards are 166 dp.
            params.height = dp(compactLayout ? (largeText ? 174 : 160) : 166);
            params.setMargins(dp(margin), dp(margin), dp(margin), dp(margin));
            channelGrid.addView(card, params);
            visibleCards.add(card);
        }
        wireFocusNavigation();
        if (focusFirst && !visibleCards.isEmpty()) {
            // The 80 ms delay lets the new cards attach before the first one takes focus.
            mainHandler.postDelayed(() -> {
                visibleCards.get(0).requestFocus();
                scrollToView(channelGrid);
            }, 80L);
        }
    }

    /**
     * Popular holds the first 9 (television) or 10 filtered channels, so it follows the category
     * and the search. Recents come from the whole catalog, most recent first, skip ids no longer
     * present and stop at 10. The section hides when it has none.
     */
    private void renderFeatureRows(List<Channel> sourceChannels) {
        popularContainer.removeAllViews();
        recentContainer.removeAllViews();
        popularCards.clear();
        recentCards.clear();

        int popularLimit = Math.min(deviceProfile.isTelevision() ? 9 : 10, sourceChannels.size());
        for (int i = 0; i < popularLimit; i++) {
            Channel channel = sourceChannels.get(i);
            ChannelCardView card = featureCard(channel, ChannelCardView.Style.LOGO);
            final int width = deviceProfile.isTelevision() ? 158
                    : deviceProfile.isAutomotive() ? 168 : 104;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(width), ViewGroup.LayoutParams.MATCH_PARENT);
            params.rightMargin = dp(deviceProfile.isTelevision() ? 12 : 8);
            popularContainer.addView(card, params);
            popularCards.add(card);
        }

        Map<String, Channel> index = new HashMap<>();
        for (Channel channel : catalog.channels) index.put(channel.id, channel);
        for (String id : recentIds()) {
            Channel channel = index.get(id);
            if (channel == null) continue;
            ChannelCardView card = featureCard(channel, ChannelCardView.Style.PROGRAM);
            final int width = deviceProfile.isTelevision() ? 238
                    : deviceProfile.isAutomotive() ? 260 : 218;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(width), ViewGroup.LayoutParams.MATCH_PARENT);
            params.rightMargin = dp(deviceProfile.isTelevision() ? 12 : 9);
            recentContainer.addView(card, params);
            recentCards.add(card);
            if (recentCards.size() >= 10) break;
        }
        recentSection.setVisibility(recentCards.isEmpty() ? View.GONE : View.VISIBLE);
        wireFeatureRow(popularCards);
        wireFeatureRow(recentCards);
    }

    /**
     * Gives feature cards the same play, long-press favourite and focus-to-hero handlers as grid
     * cards.
     */
    private ChannelCardView featureCard(Channel channel, ChannelCardView.Style style) {
        ChannelCardView card = new ChannelCardView(this, channel, imageLoader, style);
        card.setFavorite(favorites.contains(channel.id));
        card.setOnClickListener(view -> play(channel));
        card.setOnLongClickListener(view -> {
            toggleFavorite(card);
            return true;
        });
        card.setDetailFocusListener((view, hasFocus) -> {
            if (hasFocus) showChannelDetails(channel);
        });
        return card;
    }

    /**
     * Left from the first card goes to the sidebar, or to the card itself without one. Right from
     * the last card stays put. On televisions the key listener repeats the left jump.
     */
    private void wireFeatureRow(List<ChannelCardView> row) {
        for (int i = 0; i < row.size(); i++) {
            ChannelCardView card = row.get(i);
            card.setNextFocusLeftId(i > 0 ? row.get(i - 1).getId() : sidebarHome == null ? card.getId() : sidebarHome.getId());
            card.setNextFocusRightId(i + 1 < row.size() ? row.get(i + 1).getId() : card.getId());
            final boolean first = i == 0;
            card.setOnKeyListener((view, keyCode, event) -> {
                if (deviceProfile.isTelevision() && first && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && sidebarHome != null) {
                    sidebarHome.requestFocus();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Builds the base list for the selected category, then keeps only the entries matching the
     * search. Catalog order is kept, except for "recent", which follows the most recent first.
     */
    private List<Channel> filteredChannels() {
        List<Channel> base;
        if ("favorites".equals(selectedCategory)) {
            base = new ArrayList<>();
            for (Channel channel : catalog.channels) {
                if (favorites.contains(channel.id)) base.add(channel);
            }
        } else if ("recent".equals(selectedCategory)) {
            Map<String, Channel> index = new HashMap<>();
            for (Channel channel : catalog.channels) index.put(channel.id, channel);
            base = new ArrayList<>();
            for (String id : recentIds()) {
                Channel channel = index.get(id);
                if (channel != null) base.add(channel);
            }
        } else if ("all".equals(selectedCategory)) {
            base = new ArrayList<>(catalog.channels);
        } else if (selectedCategory.startsWith("program:")) {
            base = new ArrayList<>();
            for (Channel channel : catalog.channels) {
                if (ProgramTheme.matches(selectedCategory, channel.categoryId, channel.program)) {
                    base.add(channel);
                }
            }
        } else {
            base = new ArrayList<>();
            for (Channel channel : catalog.channels) {
                if (selectedCategory.equals(channel.categoryId)) base.add(channel);
            }
        }
        if (searchQuery.isEmpty()) return base;

        // Both sides are normalized, so the query "JOURNAL" matches a channel whose current
        // program is "Le journal". The search looks in the channel name and the current program
        // title only.
        String needle = normalized(searchQuery);
        List<Channel> results = new ArrayList<>();
        for (Channel channel : base) {
            String program = channel.program == null ? "" : channel.program.title;
            String haystack = normalized(channel.name + " " + program);
            if (haystack.contains(needle)) results.add(channel);
        }
        return results;
    }

    /**
     * Sets explicit D-pad links for the grid. With 4 columns and 10 cards, card 5 goes up to 1 and
     * down to 9. Card 6 is in the bottom row (6 + 4 ≥ 10), so its down link points to itself.
     */
    private void wireFocusNavigation() {
        // If the selected category has no chip, the up targets fall back to the account button.
        View selectedChip = categoryChips.get(selectedCategory);
        int topChipId = selectedChip == null ? accountButton.getId() : selectedChip.getId();
        // The static up target of the top row is the first recent card, else the first popular
        // card, else the chip.
        int popularId = popularCards.isEmpty() ? topChipId : popularCards.get(0).getId();
        int recentId = recentCards.isEmpty() ? popularId : recentCards.get(0).getId();

        for (int index = 0; index < visibleCards.size(); index++) {
            ChannelCardView card = visibleCards.get(index);
            final int column = index % columns;
            card.setNextFocusLeftId(column > 0 ? visibleCards.get(index - 1).getId()
                    : sidebarHome == null ? card.getId() : sidebarHome.getId());
            card.setNextFocusRightId(column + 1 < columns && index + 1 < visibleCards.size()
                    ? visibleCards.get(index + 1).getId()
                    : card.getId());
            card.setNextFocusUpId(index >= columns
                    ? visibleCards.get(index - columns).getId()
                    : recentId);
            card.setNextFocusDownId(index + columns < visibleCards.size()
                    ? visibleCards.get(index + columns).getId()
                    : card.getId());

            final boolean topRow = index < columns;
            final boolean bottomRow = index + columns >= visibleCards.size();
            card.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Overrides the static link whenever a chip exists: up picks the feature card in
                // the same column, clamped. Column 3 with two recent cards goes to the second one.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && topRow && selectedChip != null) {
                    if (!recentCards.isEmpty()) {
                        recentCards.get(Math.min(column, recentCards.size() - 1)).requestFocus();
                    } else if (!popularCards.isEmpty()) {
                        popularCards.get(Math.min(column, popularCards.size() - 1)).requestFocus();
                    } else {
                        selectedChip.requestFocus();
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && column == 0
                        && deviceProfile.isTelevision() && sidebarHome != null) {
                    sidebarHome.requestFocus();
                    return true;
                }
                // Down from the bottom row turns to the next page when there is one.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && bottomRow
                        && pageNext.getVisibility() == View.VISIBLE) {
                    changePage(1);
                    return true;
                }
                return false;
            });
        }
        // Down from the selected chip enters the popular row, or the grid when that row is empty.
        if (selectedChip != null && !visibleCards.isEmpty()) {
            selectedChip.setNextFocusDownId(!popularCards.isEmpty()
                    ? popularCards.get(0).getId()
                    : visibleCards.get(0).getId());
        }
        // On televisions the selected chip and the search button link to each other vertically.
        if (deviceProfile.isTelevision() && selectedChip != null && searchButton != null) {
            selectedChip.setNextFocusUpId(searchButton.getId());
            searchButton.setNextFocusDownId(selectedChip.getId());
            if (sidebarHome != null) searchButton.setNextFocusLeftId(sidebarHome.getId());
        }
        wireVerticalFeatureFocus(selectedChip);
        if (!visibleCards.isEmpty()) {
            pagePrevious.setNextFocusDownId(visibleCards.get(0).getId());
            pageNext.setNextFocusDownId(visibleCards.get(0).getId());
        }
    }

    /**
     * Links the popular and recent rows to the chip above and the row below by position, clamped
     * to the shorter row. Popular card 5 over three recent cards goes down to recent card 2.
     */
    private void wireVerticalFeatureFocus(View selectedChip) {
        for (int i = 0; i < popularCards.size(); i++) {
            ChannelCardView card = popularCards.get(i);
            if (selectedChip != null) card.setNextFocusUpId(selectedChip.getId());
            if (!recentCards.isEmpty()) {
                card.setNextFocusDownId(recentCards.get(Math.min(i, recentCards.size() - 1)).getId());
            } else if (!visibleCards.isEmpty()) {
                card.setNextFocusDownId(visibleCards.get(Math.min(i, visibleCards.size() - 1)).getId());
            }
        }
        for (int i = 0; i < recentCards.size(); i++) {
            ChannelCardView card = recentCards.get(i);
            if (!popularCards.isEmpty()) {
                card.setNextFocusUpId(popularCards.get(Math.min(i, popularCards.size() - 1)).getId());
            }
            if (!visibleCards.isEmpty()) {
                card.setNextFocusDownId(visibleCards.get(Math.min(i, visibleCards.size() - 1)).getId());
            }
        }
    }

    /**
     * Puts a channel in the hero and remembers it as focusedChannel. On televisions it also shows
     * the preview frame, queues the preview start and loads the guide strip.
     */
    private void showChannelDetails(Channel channel) {
        focusedChannel = channel;
        mainHandler.removeCallbacks(previewStarter);
        if (heroArtwork != null) {
            // Only the touch hero has artwork: the program picture when present, otherwise the
            // channel icon.
            String picture = channel.program == null ? "" : channel.program.pictureUrl;
            imageLoader.load(heroArtwork, picture != null && !picture.isEmpty()
                    ? picture : channel.iconUrl);
            heroArtwork.setContentDescription("Illustration du programme sur " + channel.name);
        }
        if (showHero && previewPlayer != null) {
            previewPlayer.show(channel);
            // The preview starts only if focus stays on this channel for 850 ms, because showing
            // another channel removes the pending start.
            if (channel.previewUrl != null) mainHandler.postDelayed(previewStarter, 850L);
            showChannelGuide(channel);
        }
        String categoryName = categoryName(channel.categoryId);
        // Televisions show the channel number and category name, while touch layouts keep the live
        // badge.
        heroNumber.setText(deviceProfile.isTelevision()
                ? "CANAL " + channel.number + "  •  " + categoryName.toUpperCase(Locale.FRENCH)
                : "●  EN DIRECT");
        heroTitle.setText(channel.name);

        ProgramInfo program = channel.program;
        if (program == null) {
            heroProgram.setText("En direct");
            heroDescription.setText(channel.freeAccess
                    ? compactLayout
                    ? "Disponible avec votre accès Free. Touchez pour regarder."
                    : "Disponible avec votre accès Free. Appuyez sur OK pour regarder."
                    : "Selon votre abonnement Free. Les droits sont vérifiés par Oqee.");
            return;
        }
        heroProgram.setText(program.title);
        // The subtitle is preferred, then the description, then a default text when both are
        // empty.
        String description = !program.subtitle.isEmpty() ? program.subtitle : program.description;
        heroDescription.setText(description.isEmpty() ? "Programme en cours" : description);
    }

    /**
     * Cancels any pending fetch and bumps the generation, so answers for earlier channels are
     * ignored. A guide cached 4 minutes ago is shown at once, while one 5 minutes old or more
     * shows a loading state and is fetched after the focus delay.
     */
    private void showChannelGuide(Channel channel) {
        mainHandler.removeCallbacks(guideLoader);
        pendingGuideChannel = channel;
        guideRequestGeneration++;
        List<ProgramInfo> cachedPrograms = guideCache.get(channel.id);
        Long cachedAt = guideCacheTimes.get(channel.id);
        if (cachedPrograms != null && cachedAt != null
                && System.currentTimeMillis() - cachedAt < GUIDE_CACHE_DURATION_MS) {
            programSchedule.setPrograms(channel.name, cachedPrograms);
            return;
        }
        programSchedule.showLoading(channel.name);
        mainHandler.postDelayed(guideLoader, GUIDE_FOCUS_DELAY_MS);
    }

    /**
     * Only a hash of the rights token is kept, in hex. Without a session the identity is the empty
     * string.
     */
    private String rightsIdentity(AuthSession session) {
        if (session == null) return "";
        return session.profileId + ":" + Integer.toHexString(session.rightsToken.hashCode());
    }

    /**
     * Linear search of the catalog categories, with a generic label when the id is unknown.
     */
    private String categoryName(String id) {
        for (Category category : catalog.categories) if (category.id.equals(id)) return category.name;
        return "Télévision";
    }

    /**
     * Stops any preview, then records the channel as recent before the checks, so attempts without
     * a stream or without a usable session still appear in the recents. Outside review mode an
     * empty stream id shows a toast, and a missing or unusable session opens the account screen.
     */
    private void play(Channel channel) {
        mainHandler.removeCallbacks(previewStarter);
        if (previewPlayer != null) previewPlayer.stop();
        saveRecent(channel.id);
        if (!reviewMode && channel.dashStreamId.isEmpty()) {
            Toast.makeText(this, "Flux TV indisponible pour " + channel.name, Toast.LENGTH_LONG).show();
            return;
        }
        AuthSession session = reviewMode ? null : new CredentialStore(this).read();
        if (!reviewMode && (session == null || !session.isUsable())) {
            startActivity(new Intent(this, AccountActivity.class));
            return;
        }
        Intent intent = new Intent(this, PlayerActivity.class)
                .putExtra("dash_id", channel.dashStreamId)
                .putExtra("channel_id", channel.id)
                .putExtra("channel_name", channel.name)
                .putExtra("channel_number", channel.number)
                .putExtra("start_over_allowed", channel.startOverAllowed);
        startActivity(intent);
    }

    private void openAccount() {
        startActivity(new Intent(this, reviewMode
                ? ReviewModeSettingsActivity.class
                : AccountActivity.class));
    }

    /**
     * The field starts with the current query, fully selected. Show applies it, Clear applies an
     * empty query, and the keyboard search action applies it and closes the dialog.
     */
    private void showSearchDialog() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Chaîne ou programme");
        input.setText(searchQuery);
        input.setSelectAllOnFocus(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(getColor(R.color.freetv_text_muted));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final int horizontalPadding = dp(20);
        FrameLayout container = new FrameLayout(this);
        container.setPadding(horizontalPadding, dp(8), horizontalPadding, 0);
        container.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Rechercher")
                .setView(container)
                .setPositiveButton("Afficher", (current, which) -> applySearch(input.getText().toString()))
                .setNeutralButton("Effacer", (current, which) -> applySearch(""))
                .setNegativeButton("Annuler", null)
                .create();
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                applySearch(input.getText().toString());
                dialog.dismiss();
                return true;
            }
            return false;
        });
        // The background and focus are set once the dialog is shown, because that is when its
        // window and views are in place.
        dialog.setOnShowListener(current -> {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            input.requestFocus();
        });
        dialog.show();
    }

    /**
     * Trims the query and resets to the first page. The search narrows the current category rather
     * than replacing it, because filteredChannels applies it to the category's list.
     */
    private void applySearch(String query) {
        searchQuery = query == null ? "" : query.trim();
        mobileSection = "live";
        updateMobileNavigation();
        page = 0;
        renderPage(false);
        scrollToView(channelGrid);
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex
     * removes. "Télé " becomes "tele".
     */
    private String normalized(String value) {
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "")
                .toLowerCase(java.util.Locale.FRENCH)
                .trim();
    }

    /**
     * The symbol matches the layout. The description names the profile when a session exists, and
     * asks for setup when there is none.
     */
    private void updateAccountButton(AuthSession session) {
        if (accountButton == null) return;
        accountButton.setText(deviceProfile.isTelevision() ? "⚙" : "⋮");
        if (reviewMode) {
            accountButton.setContentDescription("Review Mode settings");
            return;
        }
        accountButton.setContentDescription(session == null
                ? "Configurer le compte Free"
                : "Compte " + session.profileName + " et paramètres");
    }

    /**
     * Flips the channel in favorites and stores a fresh copy, so later edits to the set never
     * alter the stored one. Removing a card while viewing favourites redraws the page, so that
     * card disappears.
     */
    private void toggleFavorite(ChannelCardView card) {
        Channel channel = card.getChannel();
        boolean active;
        if (favorites.contains(channel.id)) {
            favorites.remove(channel.id);
            active = false;
        } else {
            favorites.add(channel.id);
            active = true;
        }
        preferences.edit().putStringSet(PREF_FAVORITES, new HashSet<>(favorites)).apply();
        card.setFavorite(active);
        Toast.makeText(this, active ? "Ajoutée aux favoris" : "Retirée des favoris",
                Toast.LENGTH_SHORT).show();
        if ("favorites".equals(selectedCategory) && !active) renderPage(true);
    }

    /**
     * Moves the id to the front and keeps 16 ids at most. Playing b with "a,b,c" stored gives
     * "b,a,c".
     */
    private void saveRecent(String channelId) {
        List<String> ids = recentIds();
        ids.remove(channelId);
        ids.add(0, channelId);
        if (ids.size() > 16) ids = new ArrayList<>(ids.subList(0, 16));
        preferences.edit().putString(PREF_RECENTS, TextUtils.join(",", ids)).apply();
    }

    /**
     * Returns a new mutable list each call and skips empty entries. Nothing stored gives an empty
     * list.
     */
    private List<String> recentIds() {
        String raw = preferences.getString(PREF_RECENTS, "");
        List<String> values = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String id : raw.split(",")) if (!id.isEmpty()) values.add(id);
        return values;
    }

    /**
     * No bounds check here, because renderPage clamps page.
     */
    private void changePage(int direction) {
        page += direction;
        renderPage(true);
    }

    /**
     * Fills two rows of skeleton cards sized like real cards, so the grid does not jump when the
     * catalog arrives.
     */
    private void showLoading(String text) {
        channelGrid.removeAllViews();
        visibleCards.clear();
        if (sourceView != null) sourceView.setText(text);
        int margin = compactLayout ? 5 : 7;
        int cardWidth = Math.max(dp(120), (availableGridWidth() - dp(columns * margin * 2)) / columns);
        for (int i = 0; i < columns * 2; i++) {
            View placeholder = new View(this);
            placeholder.setBackgroundResource(R.drawable.skeleton_background);
            placeholder.setContentDescription("Chargement");
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cardWidth;
            params.height = dp(compactLayout ? 160 : 166);
            params.setMargins(dp(margin), dp(margin), dp(margin), dp(margin));
            channelGrid.addView(placeholder, params);
        }
    }

    /**
     * The retry button reloads the catalog: success goes through showCatalog, and failure draws
     * this error again with the new message.
     */
    private void showHomeError(String message) {
        channelGrid.removeAllViews();
        visibleCards.clear();
        FreeTvStateView error = new FreeTvStateView(this);
        error.setState("Connexion indisponible", message);
        error.setAction("Réessayer", view -> {
            showLoading("Nouvelle tentative…");
            repository.load(new CatalogRepository.Callback() {
                @Override public void onLoaded(Catalog loadedCatalog) {
                    runOnUiThread(() -> showCatalog(loadedCatalog));
                }

                @Override public void onError(String nextMessage) {
                    runOnUiThread(() -> showHomeError(nextMessage));
                }
            });
        });
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = availableGridWidth();
        params.height = dp(240);
        channelGrid.addView(error, params);
    }

    /**
     * Stores the index, then, if a catalog exists, sets every channel's preview URL from it and
     * refreshes the hero. The status line mentions local previews only when the index holds
     * entries.
     */
    private void applyPreviewIndex(LocalPreviewRepository.PreviewIndex index) {
        if (index == null) return;
        previewIndex = index;
        if (catalog == null) return;
        for (Channel channel : catalog.channels) channel.previewUrl = previewIndex.find(channel);
        if (focusedChannel != null) showChannelDetails(focusedChannel);
        if (previewIndex.size() > 0) {
            sourceView.setText(catalog.source + "  •  " + catalog.channels.size()
                    + " chaînes  •  aperçu Freebox local");
        }
    }

    /**
     * Walks up from the focused view to its enclosing card, so focus on a view inside a card still
     * counts. It returns null when no card is an ancestor.
     */
    private ChannelCardView focusedCard() {
        View focused = getCurrentFocus();
        while (focused != null) {
            if (focused instanceof ChannelCardView) return (ChannelCardView) focused;
            if (!(focused.getParent() instanceof View)) break;
            focused = (View) focused.getParent();
        }
        return null;
    }

    /**
     * Children are not clipped, so focus-scaled cards can draw past the row's edges.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setClipChildren(false);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String text, int sizeSp, int color, int style) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    /**
     * The generated id lets other views target it in focus links. The text stays white when
     * pressed, focused and idle.
     */
    private TextView tvButton(String text) {
        TextView button = label(text, 15, Color.WHITE, Typeface.BOLD);
        button.setId(View.generateViewId());
        button.setFocusable(true);
        button.setClickable(true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setBackgroundResource(R.drawable.button_background);
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused },
                new int[] {}
        }, new int[] { Color.WHITE, Color.WHITE, Color.WHITE }));
        button.setOnFocusChangeListener((view, focused) -> animateButton(view, focused));
        return button;
    }

    /**
     * Same background, id and focus animation as tvButton, but shows the search icon.
     */
    private ImageButton searchIconButton() {
        ImageButton button = new ImageButton(this);
        button.setId(View.generateViewId());
        button.setImageResource(R.drawable.ic_search);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackgroundResource(R.drawable.button_background);
        button.setOnFocusChangeListener((view, focused) -> animateButton(view, focused));
        return button;
    }

    /**
     * Uses the measured width once the layout has run. Before that it estimates: screen width
     * minus the content padding, and on televisions minus 390 dp for the sidebar and margins. A
     * 1920 px television at density 2 gives 1920 − 780 = 1140. The result is never below dp(280).
     */
    private int availableGridWidth() {
        int width;
        if (gridScroll != null && gridScroll.getWidth() > 0) {
            width = channelGrid.getWidth() > 0
                    ? channelGrid.getWidth()
                    : gridScroll.getWidth() - gridScroll.getPaddingLeft() - gridScroll.getPaddingRight()
                    - (contentColumn == null
                    ? 0
                    : contentColumn.getPaddingLeft() + contentColumn.getPaddingRight());
        } else {
            width = getResources().getDisplayMetrics().widthPixels - dp(contentHorizontalPaddingDp * 2);
            if (deviceProfile != null && deviceProfile.isTelevision()) {
                width -= dp(390);
            }
        }
        return Math.max(dp(280), width);
    }

    private void animateButton(View view, boolean focused) {
        // Cancelling first stops a quick focus change from finishing the earlier scale animation
        // over the new one.
        view.animate().cancel();
        view.animate()
                .scaleX(focused ? 1.03f : 1.0f)
                .scaleY(focused ? 1.03f : 1.0f)
                .setDuration(focused ? 120L : 90L)
                .start();
        view.setTranslationZ(focused ? dp(12) : 0.0f);
    }

    /**
     * Handles the top-row and numpad digit keys, whose codes run in order from 0 to 9. Any other
     * key gives -1.
     */
    private int digitForKeyCode(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode - KeyEvent.KEYCODE_0;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    private void enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Hidden bars come back briefly on a swipe and then hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void prepareHandheldWindow(View content) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The padding is captured once, so repeated inset dispatches add bar sizes to the original
        // padding instead of piling up.
        final int left = content.getPaddingLeft();
        final int top = content.getPaddingTop();
        final int right = content.getPaddingRight();
        final int bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right,
                    bottom + bars.bottom);
            // Consumed here, so child views receive no further insets.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, which becomes 32 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
