/*
 * Plays one live TV channel full screen, either as a looped demo clip in review mode or as a
 * Widevine-protected DASH stream tied to the stored account session. onCreate reads the channel
 * extras, builds the whole view tree in code, picks a stream resolver, starts the player, then
 * loads the catalog and the channel guide through callbacks that are moved onto the UI thread.
 * Controller visibility drives a one-second runnable that refreshes the wall-clock timeline and
 * the previous/next programme buttons, which convert guide times in Unix seconds into player
 * positions through the live offset. Switching channel releases the player, resets the per-stream
 * diagnostic state and rewrites the intent extras before a new player is built. Loading, error and
 * DRM-failure paths all reuse one status panel with a single retry button.
 */
package com.galreto.freetvalt;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaDrm;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CatalogRepository;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.DrmLicenseException;
import com.galreto.freetvalt.data.FreeApiClient;
import com.galreto.freetvalt.disclaimer.DisclaimerGate;
import com.galreto.freetvalt.model.Catalog;
import com.galreto.freetvalt.model.Channel;
import com.galreto.freetvalt.model.ProgramInfo;
import com.galreto.freetvalt.player.FreeStreamResolver;
import com.galreto.freetvalt.player.OqeeDrmCallback;
import com.galreto.freetvalt.player.ResolvedStream;
import com.galreto.freetvalt.player.ReviewStreamResolver;
import com.galreto.freetvalt.player.StreamResolver;
import com.galreto.freetvalt.review.AppAccessGate;
import com.galreto.freetvalt.review.AppModeRepository;
import com.galreto.freetvalt.review.DemoVideoPool;
import com.galreto.freetvalt.ui.components.ReviewBadgeView;
import com.galreto.freetvalt.ui.device.FreeTvDeviceProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PlayerActivity extends Activity {
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_CHANNEL_NAME = "channel_name";
    public static final String EXTRA_CHANNEL_NUMBER = "channel_number";
    public static final String EXTRA_DASH_ID = "dash_id";
    public static final String EXTRA_START_OVER_ALLOWED = "start_over_allowed";
    public static final String EXTRA_START_TIME_SECONDS = "start_time_seconds";
    /**
     * Playback more than 20 000 ms behind the current wall-clock time counts as behind live; only
     * then does updateLiveButton enable the return-to-live button.
     */
    private static final long LIVE_EDGE_THRESHOLD_MS = 20000L;
    /**
     * The subtitle choice is stored in this preferences file under SUBTITLES_KEY_PREFIX plus the
     * dash id, so each stream keeps its own setting.
     */
    private static final String PLAYBACK_PREFERENCES = "channel_playback_settings";
    private static final String SUBTITLES_KEY_PREFIX = "subtitles_";
    private static final String DRM_LOG_TAG = "FreeTVAlt.DRM";

    private FrameLayout playerRoot;
    private PlayerView playerView;
    private TextView channelLabel;
    private TextView metadataChannelTitle;
    private TextView metadataProgramTitle;
    private LinearLayout metadataPanel;
    private LinearLayout channelActions;
    private TextView previousChannelButton;
    private TextView nextChannelButton;
    private TextView favoriteButton;
    private LinearLayout statusPanel;
    private TextView status;

    private TextView diagnostic;
    /**
     * Rolling log shown in the diagnostic view; addDiagnostic keeps the last 8 entries and
     * switchChannel clears it so a new stream starts with an empty log.
     */
    private final List<String> diagnosticLines = new ArrayList<>();
    private TextView retryButton;
    private TextView programPlaybackLabel;
    private TextView timelinePositionClock;
    private TextView timelineLiveClock;
    private LinearLayout programNavigation;
    private LinearLayout timelineClockPanel;
    private TextView previousProgramButton;
    private TextView nextProgramButton;
    private ExoPlayer player;
    private FreeApiClient apiClient;
    private StreamResolver streamResolver;
    private CatalogRepository catalogRepository;
    private FreeTvDeviceProfile deviceProfile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes the requested start time apply once, on the first STATE_READY; reset when switching
     * channel.
     */
    private boolean requestedStartApplied;
    private boolean reviewMode;
    private String channelId;
    private String channelName;
    private int channelNumber;
    private boolean startOverAllowed;
    private long requestedStartTimeSeconds;
    private boolean controllerVisible;
    private boolean timelineScrubbing;
    /**
     * Falls back to "inconnu" when the property cannot be read; startPlayer compares it with "L3"
     * to cap video quality.
     */
    private String widevineSecurityLevel = "inconnu";
    /**
     * These counters and flags belong to the current stream and are reset in switchChannel; each
     * flag lets its milestone be logged only once.
     */
    private int licenseRequestCount;
    private boolean manifestLoaded;
    private boolean audioSegmentLoaded;
    private boolean videoSegmentLoaded;
    /**
     * Bumped on every loadChannelGuide call; a guide callback whose captured value no longer
     * matches belongs to an earlier request and is dropped.
     */
    private int guideGeneration;
    /**
     * Guide entries for the current channel with start and end in Unix seconds, compared against
     * currentTimeMillis divided by 1000; empty until a guide arrives or after a switch.
     */
    private List<ProgramInfo> channelPrograms = java.util.Collections.emptyList();
    /**
     * -1 means there is no programme to jump to; set by updateProgramNavigation and read by the
     * button click listeners at click time.
     */
    private int previousProgramIndex = -1;
    private int nextProgramIndex = -1;
    /**
     * Stays null until the catalog loads; while null, playableChannels is empty, so channel
     * switching does nothing.
     */
    private Catalog playbackCatalog;
    /**
     * Reposts itself every second only while the controller is visible; the visibility listener
     * removes pending copies before posting, so at most one chain runs.
     */
    private final Runnable programNavigationUpdater = new Runnable() {
        @Override
        public void run() {
            updateTimelineClock();
            updateProgramNavigation();
            if (controllerVisible) mainHandler.postDelayed(this, 1_000L);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If either gate redirects, onCreate returns before any view or player exists, which is
        // why the lifecycle methods below check for null.
        if (DisclaimerGate.redirectIfRequired(this)) return;
        if (AppAccessGate.redirectIfRequired(this)) return;
        reviewMode = new AppModeRepository(this).isReviewMode();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Detected before updateSystemUi and buildInterface because both branch on television
        // versus mobile and on orientation.
        deviceProfile = FreeTvDeviceProfile.detect(this);
        updateSystemUi();
        channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        channelName = getIntent().getStringExtra(EXTRA_CHANNEL_NAME);
        channelNumber = getIntent().getIntExtra(EXTRA_CHANNEL_NUMBER, 0);
        startOverAllowed = getIntent().getBooleanExtra(EXTRA_START_OVER_ALLOWED, false);
        // Zero means no requested start; applyRequestedStartPosition ignores values of zero or
        // less.
        requestedStartTimeSeconds = getIntent().getLongExtra(EXTRA_START_TIME_SECONDS, 0);
        buildInterface();
        // Review mode needs no credentials: demo resolver, demo player, and the catalog and guide
        // from the review repository.
        if (reviewMode) {
            streamResolver = new ReviewStreamResolver(new DemoVideoPool());
            startReviewPlayer(streamResolver.resolve(channelId));
            loadPlaybackCatalog();
            loadChannelGuide();
            return;
        }
        CredentialStore credentials = new CredentialStore(this);
        AuthSession session = credentials.read();
        // Without a usable session the player is never created and neither the catalog nor the
        // guide is loaded.
        if (session == null || !session.isUsable()) {
            showAccountRequired("Connectez d’abord votre compte Free.");
            return;
        }
        String dashId = getIntent().getStringExtra(EXTRA_DASH_ID);
        // A channel without a dash id cannot be played, so only the error panel is shown.
        if (dashId == null || dashId.isEmpty()) {
            showError("Cette chaîne ne fournit pas de flux TV compatible.");
            return;
        }
        apiClient = new FreeApiClient(credentials);
        streamResolver = new FreeStreamResolver();
        // startPlayer writes to the status and diagnostic views, so it has to run after
        // buildInterface.
        startPlayer(dashId, apiClient);
        loadPlaybackCatalog();
        loadChannelGuide();
    }

    @Override protected void onResume() {
        super.onResume();
        updateSystemUi();
        if (player != null) player.play();
    }

    @Override protected void onPause() {
        if (player != null) player.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Drops the navigation updater and the delayed clock and navigation refreshes posted on
        // this handler before the player is released.
        mainHandler.removeCallbacksAndMessages(null);
        if (catalogRepository != null) catalogRepository.shutdown();
        releasePlayer();
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The device profile is re-detected and the layout and system bars reapplied in place,
        // because portrait and landscape use different layouts.
        deviceProfile = FreeTvDeviceProfile.detect(this);
        applyPlayerLayout();
        updateSystemUi();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are looked at; left and right on a television are consumed only
        // while the controller is hidden, so when it is shown they still move focus between its
        // controls.
        if (event.getAction() == KeyEvent.ACTION_DOWN && playerView != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Centre and Enter show the controller and still fall through to default dispatch,
                // so a focused control also receives the press.
                playerView.showController();
            } else if (deviceProfile != null && deviceProfile.isTelevision()
                    && !controllerVisible && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                switchChannel(-1);
                return true;
            } else if (deviceProfile != null && deviceProfile.isTelevision()
                    && !controllerVisible && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                switchChannel(1);
                return true;
            } else if (deviceProfile != null && deviceProfile.isTelevision()
                    && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
                // Up and Down only reveal the controller and are not consumed.
                playerView.showController();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Views are stacked in playerRoot in insertion order: video, programme bar, timeline clock,
     * channel label, optional demo badge, metadata panel, then the status panel on top.
     */
    private void buildInterface() {
        playerRoot = new FrameLayout(this);
        playerRoot.setBackgroundColor(getColor(R.color.freetv_background));
        playerView = new PlayerView(this);
        playerView.setUseController(true);
        // The controller is never shown automatically and hides after 3 seconds without input.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(3_000);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setShowSubtitleButton(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // This listener is the only writer of controllerVisible, which key handling, layout and
        // both updaters read.
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    controllerVisible = visibility == View.VISIBLE;
                    // Removing pending callbacks before posting keeps a single updater chain even
                    // when visibility toggles quickly.
                    mainHandler.removeCallbacks(programNavigationUpdater);
                    if (controllerVisible) {
                        // In mobile portrait the metadata panel is part of the fixed layout below
                        // the video, so controller visibility does not toggle it.
                        if (metadataPanel != null && !isPortraitMobile()) {
                            metadataPanel.setVisibility(View.VISIBLE);
                        }
                        updateTimelineClock();
                        updateProgramNavigation();
                        mainHandler.postDelayed(programNavigationUpdater, 1_000L);
                    } else if (programNavigation != null) {
                        programNavigation.setVisibility(View.GONE);
                        if (metadataPanel != null && !isPortraitMobile()) {
                            metadataPanel.setVisibility(View.GONE);
                        }
                        if (timelineClockPanel != null) {
                            timelineClockPanel.setVisibility(View.GONE);
                        }
                    }
                });
        playerRoot.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        programNavigation = new LinearLayout(this);
        programNavigation.setOrientation(LinearLayout.HORIZONTAL);
        programNavigation.setGravity(Gravity.CENTER_VERTICAL);
        programNavigation.setPadding(dp(24), dp(8), dp(24), dp(8));
        programNavigation.setBackgroundColor(Color.argb(210, 5, 10, 18));
        programNavigation.setVisibility(View.GONE);
        previousProgramButton = programButton("◀  Programme précédent");
        previousProgramButton.setId(View.generateViewId());
        // The index is read when clicked, so it follows the latest value set by
        // updateProgramNavigation.
        previousProgramButton.setOnClickListener(view -> seekToProgram(previousProgramIndex));
        // Weights 1 : 1.35 : 1 give the centre label the widest share of the bar.
        programNavigation.addView(previousProgramButton, new LinearLayout.LayoutParams(
                0, dp(54), 1f));
        programPlaybackLabel = text("", 15, Color.WHITE, Typeface.BOLD);
        programPlaybackLabel.setGravity(Gravity.CENTER);
        programPlaybackLabel.setSingleLine(true);
        programPlaybackLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, dp(54), 1.35f);
        labelParams.setMargins(dp(16), 0, dp(16), 0);
        programNavigation.addView(programPlaybackLabel, labelParams);
        nextProgramButton = programButton("Programme suivant  ▶");
        nextProgramButton.setId(View.generateViewId());
        nextProgramButton.setOnClickListener(view -> seekToProgram(nextProgramIndex));
        // Explicit focus links let the D-pad move between the two programme buttons and, further
        // down, to the live button.
        previousProgramButton.setNextFocusRightId(nextProgramButton.getId());
        nextProgramButton.setNextFocusLeftId(previousProgramButton.getId());
        programNavigation.addView(nextProgramButton, new LinearLayout.LayoutParams(
                0, dp(54), 1f));
        FrameLayout.LayoutParams navigationParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        navigationParams.setMargins(dp(40), 0, dp(40), dp(108));
        playerRoot.addView(programNavigation, navigationParams);
        // The default position text is made INVISIBLE, keeping its space, and timelineClockPanel
        // shows wall-clock times instead.
        View defaultTimer = playerView.findViewById(androidx.media3.ui.R.id.exo_time);
        if (defaultTimer != null) defaultTimer.setVisibility(View.INVISIBLE);
        timelineClockPanel = new LinearLayout(this);
        timelineClockPanel.setOrientation(LinearLayout.HORIZONTAL);
        timelineClockPanel.setGravity(Gravity.CENTER_VERTICAL);
        timelineClockPanel.setPadding(dp(18), 0, dp(18), 0);
        timelineClockPanel.setVisibility(View.GONE);
        timelinePositionClock = text("Lecture --:--", 15, Color.WHITE, Typeface.BOLD);
        timelineClockPanel.addView(timelinePositionClock);
        TextView separator = text("  /  ", 15, getColor(R.color.freetv_text_secondary),
                Typeface.NORMAL);
        timelineClockPanel.addView(separator);
        timelineLiveClock = programButton("Revenir au direct  •  --:--");
        timelineLiveClock.setId(View.generateViewId());
        timelineLiveClock.setMinHeight(dp(40));
        timelineLiveClock.setOnClickListener(view -> returnToLive());
        previousProgramButton.setNextFocusDownId(timelineLiveClock.getId());
        nextProgramButton.setNextFocusDownId(timelineLiveClock.getId());
        timelineLiveClock.setNextFocusUpId(previousProgramButton.getId());
        timelineClockPanel.addView(timelineLiveClock);
        FrameLayout.LayoutParams timelineClockParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(48), Gravity.BOTTOM | Gravity.START);
        timelineClockParams.leftMargin = dp(12);
        playerRoot.addView(timelineClockPanel, timelineClockParams);
        View timeBarView = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        // The scrub listener is attached only when the progress view is a TimeBar; otherwise the
        // clock changes only through the one-second updater.
        if (timeBarView instanceof TimeBar) {
            ((TimeBar) timeBarView).addListener(new TimeBar.OnScrubListener() {
                @Override public void onScrubStart(TimeBar timeBar, long position) {
                    // While scrubbing, updateTimelineClock leaves the position text alone so the
                    // scrub preview is not overwritten.
                    timelineScrubbing = true;
                    showTimelinePosition(position);
                }
                @Override public void onScrubMove(TimeBar timeBar, long position) {
                    showTimelinePosition(position);
                }
                @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                    timelineScrubbing = false;
                    // The clock is read again 150 ms after the scrub ends, once the seek from the
                    // scrub has been issued, rather than right away.
                    mainHandler.postDelayed(() -> updateTimelineClock(), 150L);
                }
            });
        }
        channelLabel = text("", 20, Color.WHITE, Typeface.BOLD);
        channelLabel.setPadding(dp(28), dp(14), dp(28), dp(14));
        channelLabel.setBackgroundColor(Color.argb(190, 5, 10, 18));
        FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        labelLayout.setMargins(dp(24), dp(22), 0, 0);
        playerRoot.addView(channelLabel, labelLayout);
        // The demo badge is added only in review mode, top right, mirroring the channel label top
        // left.
        if (reviewMode) {
            FrameLayout.LayoutParams badgeLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, dp(34),
                    Gravity.TOP | Gravity.END);
            badgeLayout.setMargins(0, dp(22), dp(24), 0);
            playerRoot.addView(new ReviewBadgeView(this, "DEMO"), badgeLayout);
        }
        buildChannelMetadata();
        statusPanel = new LinearLayout(this);
        statusPanel.setOrientation(LinearLayout.VERTICAL);
        statusPanel.setGravity(Gravity.CENTER);
        statusPanel.setPadding(dp(34), dp(24), dp(34), dp(24));
        statusPanel.setBackgroundColor(Color.argb(220, 5, 10, 18));
        status = text("Ouverture du direct…", 21, Color.WHITE, Typeface.BOLD);
        status.setGravity(Gravity.CENTER);
        status.setMaxWidth(dp(980));
        statusPanel.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        diagnostic = text("", 14, getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        diagnostic.setGravity(Gravity.START);
        diagnostic.setMaxWidth(dp(980));
        diagnostic.setVisibility(View.GONE);
        LinearLayout.LayoutParams diagnosticParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        diagnosticParams.topMargin = dp(14);
        statusPanel.addView(diagnostic, diagnosticParams);
        // The retry button stays hidden until an error path sets its text and click action.
        retryButton = text("Réessayer", 17, Color.WHITE, Typeface.BOLD);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setFocusable(true);
        retryButton.setClickable(true);
        retryButton.setBackgroundResource(R.drawable.button_background);
        retryButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                dp(220), dp(56));
        retryParams.topMargin = dp(20);
        statusPanel.addView(retryButton, retryParams);
        FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        playerRoot.addView(statusPanel, statusLayout);
        // This needs the metadata title views created by buildChannelMetadata, so it runs after
        // that call.
        updateChannelLabels("En direct");
        setContentView(playerRoot);
        // The root has not been measured yet, so this first applyPlayerLayout falls back to the
        // display width; the insets listener runs it again after padding.
        preparePlayerInsets();
        applyPlayerLayout();
    }

    private void buildChannelMetadata() {
        metadataPanel = new LinearLayout(this);
        metadataPanel.setOrientation(LinearLayout.VERTICAL);
        metadataPanel.setPadding(dp(20), dp(14), dp(20), dp(14));
        metadataPanel.setBackgroundColor(getColor(R.color.freetv_surface));
        metadataChannelTitle = text("En direct", 21, Color.WHITE, Typeface.BOLD);
        metadataChannelTitle.setSingleLine(true);
        metadataChannelTitle.setEllipsize(TextUtils.TruncateAt.END);
        metadataPanel.addView(metadataChannelTitle);
        metadataProgramTitle = text("Programme en cours", 14,
                getColor(R.color.freetv_text_secondary), Typeface.NORMAL);
        metadataProgramTitle.setSingleLine(true);
        metadataProgramTitle.setEllipsize(TextUtils.TruncateAt.END);
        metadataPanel.addView(metadataProgramTitle);
        channelActions = new LinearLayout(this);
        channelActions.setOrientation(LinearLayout.HORIZONTAL);
        channelActions.setGravity(Gravity.CENTER);
        channelActions.setPadding(0, dp(10), 0, 0);
        previousChannelButton = programButton("◀  Chaîne");
        previousChannelButton.setContentDescription("Chaîne précédente");
        previousChannelButton.setOnClickListener(view -> switchChannel(-1));
        channelActions.addView(previousChannelButton, new LinearLayout.LayoutParams(
                0, dp(50), 1f));
        favoriteButton = programButton("♡  Favori");
        favoriteButton.setContentDescription("Ajouter ou retirer la chaîne des favoris");
        favoriteButton.setOnClickListener(view -> toggleCurrentFavorite());
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                0, dp(50), 1f);
        favoriteParams.setMargins(dp(10), 0, dp(10), 0);
        channelActions.addView(favoriteButton, favoriteParams);
        nextChannelButton = programButton("Chaîne  ▶");
        nextChannelButton.setContentDescription("Chaîne suivante");
        nextChannelButton.setOnClickListener(view -> switchChannel(1));
        channelActions.addView(nextChannelButton, new LinearLayout.LayoutParams(
                0, dp(50), 1f));
        metadataPanel.addView(channelActions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        panelParams.setMargins(dp(18), 0, dp(18), dp(18));
        playerRoot.addView(metadataPanel, panelParams);
        // Channel buttons start disabled; loadPlaybackCatalog enables them only when at least two
        // playable channels exist.
        setChannelButtonsEnabled(false);
    }

    /**
     * Mobile portrait pins a 16:9 video to the top with the metadata panel below it; other cases
     * fill the screen with the video and float the panel top right only while the controller is
     * shown.
     */
    private void applyPlayerLayout() {
        if (playerRoot == null || playerView == null || metadataPanel == null) return;
        boolean portrait = isPortraitMobile();
        // The usable width excludes the inset padding; before the first layout pass getWidth is 0,
        // so the display width is used instead.
        int width = playerRoot.getWidth() > 0
                ? playerRoot.getWidth() - playerRoot.getPaddingLeft()
                - playerRoot.getPaddingRight()
                : getResources().getDisplayMetrics().widthPixels
                - playerRoot.getPaddingLeft() - playerRoot.getPaddingRight();
        // Height for a 16:9 picture, for example 1080 px wide gives 1080 × 9 / 16 = 607.5, rounded
        // to 608.
        int videoHeight = Math.round(width * 9f / 16f);
        FrameLayout.LayoutParams playerParams =
                (FrameLayout.LayoutParams) playerView.getLayoutParams();
        playerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        playerParams.height = portrait ? videoHeight
                : FrameLayout.LayoutParams.MATCH_PARENT;
        playerParams.gravity = Gravity.TOP;
        playerView.setLayoutParams(playerParams);
        FrameLayout.LayoutParams metadataParams =
                (FrameLayout.LayoutParams) metadataPanel.getLayoutParams();
        if (portrait) {
            metadataParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            metadataParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            metadataParams.gravity = Gravity.TOP;
            // The panel starts right under the video because its top margin equals the video
            // height.
            metadataParams.topMargin = videoHeight;
            metadataParams.leftMargin = 0;
            metadataParams.rightMargin = 0;
            metadataParams.bottomMargin = 0;
            metadataPanel.setVisibility(View.VISIBLE);
            channelLabel.setVisibility(View.GONE);
        } else {
            // Fixed panel width: 560 dp on television, 500 dp otherwise.
            metadataParams.width = dp(deviceProfile.isTelevision() ? 560 : 500);
            metadataParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            metadataParams.gravity = Gravity.END | Gravity.TOP;
            metadataParams.topMargin = dp(18);
            metadataParams.leftMargin = dp(18);
            metadataParams.rightMargin = dp(24);
            metadataParams.bottomMargin = 0;
            metadataPanel.setVisibility(controllerVisible
                    ? View.VISIBLE : View.GONE);
        }
        metadataPanel.setLayoutParams(metadataParams);
        FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams)
                statusPanel.getLayoutParams();
        if (portrait) {
            statusParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Centres the status panel over the portrait video: 608 / 2 = 304 minus dp(62), which
            // is 62 at density 1, gives 242; never below 0.
            statusParams.topMargin = Math.max(0, (videoHeight / 2) - dp(62));
        } else {
            statusParams.gravity = Gravity.CENTER;
            statusParams.topMargin = 0;
        }
        statusPanel.setLayoutParams(statusParams);
    }

    private boolean isPortraitMobile() {
        // A null profile counts as not portrait mobile, so the full-screen layout is used.
        return deviceProfile != null && !deviceProfile.isTelevision()
                && getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    private void updateSystemUi() {
        // Television or landscape hides the system bars; the rest of the method keeps them visible
        // with the app background colour.
        if (deviceProfile != null && (deviceProfile.isTelevision()
                || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE)) {
            enterImmersiveMode();
            return;
        }
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(getColor(R.color.freetv_background));
        getWindow().setNavigationBarColor(getColor(R.color.freetv_background));
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(
                        getWindow(), getWindow().getDecorView());
        controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        // Asks for insets again so the root's listener re-pads it for the bars that are now shown.
        if (playerRoot != null) androidx.core.view.ViewCompat.requestApplyInsets(playerRoot);
    }

    private void preparePlayerInsets() {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(playerRoot,
                (view, windowInsets) -> {
                    // Mobile portrait pads for both the system bars and any display cutout;
                    // otherwise the bars are hidden, so only the cutout is padded.
                    int insetTypes = isPortraitMobile()
                            ? androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout()
                            : androidx.core.view.WindowInsetsCompat.Type.displayCutout();
                    androidx.core.graphics.Insets insets =
                            windowInsets.getInsets(insetTypes);
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    // Layout is recomputed after the padding change because applyPlayerLayout
                    // takes padding into account.
                    view.post(this::applyPlayerLayout);
                    // Insets are consumed here so child views, including the player view, do not
                    // pad a second time.
                    return androidx.core.view.WindowInsetsCompat.CONSUMED;
                });
        androidx.core.view.ViewCompat.requestApplyInsets(playerRoot);
    }

    private void loadChannelGuide() {
        // The generation is bumped before the early return too, so a guide still loading for the
        // previous channel is dropped even when no new request is made.
        int generation = ++guideGeneration;
        String requestedChannelId = channelId;
        // Outside review mode the guide is fetched only for channels with start-over, since
        // programme navigation is hidden without it.
        if (channelId == null || channelId.isEmpty() || (!reviewMode && !startOverAllowed)) {
            metadataProgramTitle.setText("Programme en direct");
            return;
        }
        ensureCatalogRepository();
        catalogRepository.loadChannelGuide(channelId, new CatalogRepository.ChannelGuideCallback() {
            @Override public void onLoaded(List<ProgramInfo> programs) {
                runOnUiThread(() -> {
                    // For example after switching from channel A to B the generation goes from 1
                    // to 2; A's late result still carries 1 and is ignored.
                    if (generation != guideGeneration || requestedChannelId == null
                            || !requestedChannelId.equals(channelId)) return;
                    channelPrograms = programs;
                    updateCurrentProgramLabel();
                    updateProgramNavigation();
                });
            }
            // On failure channelPrograms stays as it was, empty after a switch, so programme
            // navigation stays hidden while playback goes on.
            @Override public void onError() {
                // Le flux reste jouable même si le programme ne peut pas être résolu.
            }
        });
    }

    private void loadPlaybackCatalog() {
        ensureCatalogRepository();
        catalogRepository.load(new CatalogRepository.Callback() {
            @Override public void onLoaded(Catalog catalog) {
                runOnUiThread(() -> {
                    // Catalog values for the current channel replace the intent extras, including
                    // startOverAllowed, which gates programme navigation and the requested start.
                    playbackCatalog = catalog;
                    Channel current = currentChannel();
                    if (current != null) {
                        channelName = current.name;
                        channelNumber = current.number;
                        startOverAllowed = current.startOverAllowed;
                        updateChannelLabels(current.program == null ? "En direct"
                                : current.program.title);
                    }
                    // Switching needs at least two playable channels; a catalog error disables the
                    // buttons.
                    setChannelButtonsEnabled(playableChannels().size() > 1);
                    updateFavoriteButton();
                });
            }
            @Override public void onError(String message) {
                runOnUiThread(() -> setChannelButtonsEnabled(false));
            }
        });
    }

    private void ensureCatalogRepository() {
        // Created lazily and shared by catalog and guide loads; review mode uses the public review
        // source; shut down in onDestroy.
        if (catalogRepository == null) {
            catalogRepository = reviewMode ? CatalogRepository.forPublicReview(this)
                    : new CatalogRepository(this);
        }
    }

    private List<Channel> playableChannels() {
        List<Channel> channels = new ArrayList<>();
        if (playbackCatalog == null) return channels;
        for (Channel channel : playbackCatalog.channels) {
            // Outside review mode only channels with a non-empty dash id can be played; the list
            // keeps catalog order and is rebuilt on each call.
            if (reviewMode || (channel.dashStreamId != null && !channel.dashStreamId.isEmpty())) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private Channel currentChannel() {
        if (playbackCatalog == null || channelId == null) return null;
        for (Channel channel : playbackCatalog.channels) {
            if (channelId.equals(channel.id)) return channel;
        }
        return null;
    }

    private void switchChannel(int direction) {
        List<Channel> channels = playableChannels();
        // Outside review mode an API client is needed for the license callback, so nothing happens
        // when the account path was never set up.
        if (channels.size() < 2 || (!reviewMode && apiClient == null)) return;
        int currentIndex = -1;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).id.equals(channelId)) {
                currentIndex = i;
                break;
            }
        }
        // If the current channel is not among the playable ones there is no position to step from.
        if (currentIndex < 0) return;
        // Wraps around both ends; with 5 channels at index 0 and direction -1, (0 - 1 + 5) % 5 =
        // 4, the last channel.
        int nextIndex = (currentIndex + direction + channels.size()) % channels.size();
        Channel next = channels.get(nextIndex);
        // Only one player is held, so the old one is released before state changes and a new one
        // is built.
        releasePlayer();
        channelId = next.id;
        channelName = next.name;
        channelNumber = next.number;
        startOverAllowed = next.startOverAllowed;
        // The requested start time belongs to the channel first opened, so it is cleared and its
        // applied flag reset.
        requestedStartTimeSeconds = 0;
        requestedStartApplied = false;
        channelPrograms = java.util.Collections.emptyList();
        diagnosticLines.clear();
        licenseRequestCount = 0;
        manifestLoaded = false;
        audioSegmentLoaded = false;
        videoSegmentLoaded = false;
        statusPanel.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.setText("Ouverture de " + next.name + "…");
        diagnostic.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        channelLabel.setVisibility(isPortraitMobile() ? View.GONE : View.VISIBLE);
        updateChannelLabels(next.program == null ? "En direct" : next.program.title);
        updateFavoriteButton();
        // Rewriting the extras makes recreate(), used by the DRM retry button, reopen the channel
        // now playing without the old start time.
        getIntent().putExtra(EXTRA_CHANNEL_ID, next.id)
                .putExtra(EXTRA_CHANNEL_NAME, next.name)
                .putExtra(EXTRA_CHANNEL_NUMBER, next.number)
                .putExtra(EXTRA_DASH_ID, next.dashStreamId)
                .putExtra(EXTRA_START_OVER_ALLOWED, next.startOverAllowed)
                .removeExtra(EXTRA_START_TIME_SECONDS);
        // Within this class channels are added to the recents list only here, on a switch.
        saveRecent(next.id);
        if (reviewMode) {
            startReviewPlayer(streamResolver.resolve(next.id));
        } else {
            startPlayer(next.dashStreamId, apiClient);
        }
        // Loaded after the player starts; the generation bump discards any guide still pending for
        // the old channel.
        loadChannelGuide();
    }

    private void updateChannelLabels(String program) {
        // Number 2 with name X gives "2  •  X"; number 0 or less drops the prefix, and an empty
        // name falls back to the live text.
        String prefix = channelNumber > 0 ? channelNumber + "  •  " : "";
        String displayName = prefix +
                (channelName == null || channelName.isEmpty() ? "En direct" : channelName);
        // Only the floating label gets the demo prefix in review mode; the metadata title does
        // not.
        channelLabel.setText((reviewMode ? "DEMO  •  " : "") + displayName);
        metadataChannelTitle.setText(displayName);
        metadataProgramTitle.setText(program == null || program.isEmpty()
                ? "Programme en cours" : program);
        playerRoot.setContentDescription("Lecture de " + displayName);
    }

    private void updateCurrentProgramLabel() {
        long now = System.currentTimeMillis() / 1_000L;
        for (ProgramInfo program : channelPrograms) {
            // Picks the first programme whose half-open interval [start, end) holds the current
            // second; if none matches, the label is left unchanged.
            if (program.start <= now && now < program.end) {
                metadataProgramTitle.setText(program.title);
                return;
            }
        }
    }

    private void setChannelButtonsEnabled(boolean enabled) {
        previousChannelButton.setEnabled(enabled);
        // Disabled buttons are also made unfocusable so the D-pad skips them, and are dimmed to 40
        // % opacity.
        previousChannelButton.setFocusable(enabled);
        previousChannelButton.setAlpha(enabled ? 1f : 0.40f);
        nextChannelButton.setEnabled(enabled);
        nextChannelButton.setFocusable(enabled);
        nextChannelButton.setAlpha(enabled ? 1f : 0.40f);
    }

    private void toggleCurrentFavorite() {
        if (channelId == null || channelId.isEmpty()) return;
        android.content.SharedPreferences preferences =
                getSharedPreferences("freetv_alt", MODE_PRIVATE);
        java.util.Set<String> stored = preferences.getStringSet("favorites", null);
        java.util.Set<String> favorites = stored == null
                ? new java.util.HashSet<>() : new java.util.HashSet<>(stored);
        // add returns false when the id is already there, in which case it is removed, so each
        // call toggles membership.
        if (!favorites.add(channelId)) favorites.remove(channelId);
        preferences.edit().putStringSet("favorites", favorites).apply();
        updateFavoriteButton();
    }

    private void updateFavoriteButton() {
        if (favoriteButton == null || channelId == null) return;
        // Preferences are read again on every call so the label reflects the latest toggle.
        java.util.Set<String> favorites = getSharedPreferences("freetv_alt", MODE_PRIVATE)
                .getStringSet("favorites", null);
        boolean favorite = favorites != null && favorites.contains(channelId);
        favoriteButton.setText(favorite ? "★  Favori" : "♡  Favori");
        favoriteButton.setContentDescription(favorite
                ? "Retirer " + channelName + " des favoris"
                : "Ajouter " + channelName + " aux favoris");
    }

    /**
     * Keeps a comma-separated list, most recent first, with no duplicates and at most 16 ids;
     * stored "b,a,c" with "a" selected becomes "a,b,c".
     */
    private void saveRecent(String selectedChannelId) {
        android.content.SharedPreferences preferences =
                getSharedPreferences("freetv_alt", MODE_PRIVATE);
        String stored = preferences.getString("recents", "");
        List<String> recents = new ArrayList<>();
        if (stored != null && !stored.isEmpty()) {
            for (String item : stored.split(",")) {
                if (!item.isEmpty() && !item.equals(selectedChannelId)) recents.add(item);
            }
        }
        recents.add(0, selectedChannelId);
        // Beyond 16 entries, the oldest at the tail are dropped.
        if (recents.size() > 16) recents = new ArrayList<>(recents.subList(0, 16));
        preferences.edit().putString("recents", TextUtils.join(",", recents)).apply();
    }

    private void updateProgramNavigation() {
        if (programNavigation == null) return;
        // Programme navigation needs a visible controller, start-over rights, a live player and a
        // loaded guide, and is never shown in review mode.
        if (reviewMode || !controllerVisible || !startOverAllowed || player == null
                || channelPrograms.isEmpty()) {
            programNavigation.setVisibility(View.GONE);
            return;
        }
        long playbackTimeMs = playbackTimeMs();
        // The guide is in seconds, so the wall-clock playback time in milliseconds is divided by
        // 1000 before the lookup.
        int currentIndex = findProgramIndex(playbackTimeMs / 1_000L);
        if (currentIndex < 0) {
            programNavigation.setVisibility(View.GONE);
            return;
        }
        ProgramInfo current = channelPrograms.get(currentIndex);
        programPlaybackLabel.setText(formatTime(current.start) + "–"
                + formatTime(current.end) + "  •  " + current.title);
        // Wall-clock time of player position 0, the start of the seekable window; at playback
        // 20:30 with position 30 min it is 20:00.
        long bufferedStartMs = playbackTimeMs - player.getCurrentPosition();
        // Previous is offered only when that programme starts inside the window; with a window
        // starting at 20:00, one starting at 19:45 stays disabled.
        previousProgramIndex = currentIndex > 0
                && channelPrograms.get(currentIndex - 1).start * 1_000L >= bufferedStartMs
                ? currentIndex - 1 : -1;
        // Next is offered only when that programme has already started by wall-clock time, so a
        // jump never goes past live.
        nextProgramIndex = currentIndex + 1 < channelPrograms.size()
                && channelPrograms.get(currentIndex + 1).start * 1_000L
                < System.currentTimeMillis()
                ? currentIndex + 1 : -1;
        updateProgramButton(previousProgramButton, previousProgramIndex, true);
        updateProgramButton(nextProgramButton, nextProgramIndex, false);
        programNavigation.setVisibility(View.VISIBLE);
    }

    private void updateProgramButton(TextView button, int index, boolean previous) {
        boolean enabled = index >= 0;
        button.setEnabled(enabled);
        button.setFocusable(enabled);
        button.setAlpha(enabled ? 1f : 0.35f);
        // A disabled button shows a generic title because index -1 cannot be looked up.
        String title = enabled ? channelPrograms.get(index).title : "Programme";
        button.setText(previous ? "◀  " + title : title + "  ▶");
    }

    private void seekToProgram(int index) {
        if (player == null || index < 0 || index >= channelPrograms.size()) return;
        ProgramInfo program = channelPrograms.get(index);
        // Aims 1 second past the programme start so the position falls inside that programme
        // rather than on its boundary.
        long targetUtcMs = program.start * 1_000L + 1_000L;
        // Maps wall-clock time to player position by the offset between them; position 3 600 000
        // at 21:00:00 with a target of 20:30:01 gives 3 600 000 − 1 799 000 = 1 801 000.
        long targetPlayerPosition = player.getCurrentPosition()
                + targetUtcMs - playbackTimeMs();
        long duration = player.getDuration();
        // With a known duration the target is capped one second before the end; the seek below
        // also clamps to 0.
        if (duration != C.TIME_UNSET) {
            targetPlayerPosition = Math.min(targetPlayerPosition,
                    Math.max(0L, duration - 1_000L));
        }
        player.seekTo(Math.max(0L, targetPlayerPosition));
        player.play();
        programPlaybackLabel.setText(formatTime(program.start) + "–"
                + formatTime(program.end) + "  •  " + program.title);
        playerView.showController();
        // Navigation is refreshed 400 ms later, once the seek has moved the playback time.
        mainHandler.postDelayed(this::updateProgramNavigation, 400L);
    }

    private int findProgramIndex(long playbackSeconds) {
        // Linear scan in guide order; with overlapping entries the earlier one wins.
        for (int index = 0; index < channelPrograms.size(); index++) {
            ProgramInfo program = channelPrograms.get(index);
            if (program.start <= playbackSeconds && playbackSeconds < program.end) {
                return index;
            }
        }
        return -1;
    }

    private long playbackTimeMs() {
        // Current wall-clock time minus the live offset; without a player or with an unknown
        // offset the current time is used as is.
        if (player == null) return System.currentTimeMillis();
        long liveOffset = player.getCurrentLiveOffset();
        return liveOffset == C.TIME_UNSET ? System.currentTimeMillis()
                : System.currentTimeMillis() - liveOffset;
    }

    private void updateTimelineClock() {
        // The clock shows only while the controller is visible and a player exists; otherwise the
        // panel is hidden.
        if (timelineClockPanel == null || !controllerVisible || player == null) {
            if (timelineClockPanel != null) timelineClockPanel.setVisibility(View.GONE);
            return;
        }
        if (reviewMode) {
            timelinePositionClock.setText("Vidéo de démonstration");
            timelineLiveClock.setVisibility(View.GONE);
            timelineClockPanel.setVisibility(View.VISIBLE);
            return;
        }
        timelineLiveClock.setVisibility(View.VISIBLE);
        // During a scrub the scrub listener owns the position text, so only the panel visibility
        // is refreshed here.
        if (!timelineScrubbing) {
            long playback = playbackTimeMs();
            timelinePositionClock.setText("Lecture " + formatTimeMillis(playback));
            updateLiveButton(playback);
        }
        timelineClockPanel.setVisibility(View.VISIBLE);
    }

    private void showTimelinePosition(long playerPositionMs) {
        if (player == null) return;
        if (reviewMode) {
            timelinePositionClock.setText("Vidéo de démonstration");
            timelineLiveClock.setVisibility(View.GONE);
            timelineClockPanel.setVisibility(View.VISIBLE);
            return;
        }
        // Shifts the playback time by the scrub distance; at 21:00 with position 600 000 and a
        // scrub to 300 000 the preview reads 20:55.
        long scrubbedPlaybackTime = playbackTimeMs() + playerPositionMs
                - player.getCurrentPosition();
        timelinePositionClock.setText("Lecture " + formatTimeMillis(scrubbedPlaybackTime));
        updateLiveButton(scrubbedPlaybackTime);
        timelineClockPanel.setVisibility(View.VISIBLE);
    }

    private void updateLiveButton(long playbackTimeMs) {
        // At 21:00:30 with playback at 21:00:00 the gap is 30 000 ms, over the threshold, so the
        // button is enabled.
        boolean behindLiveEdge = System.currentTimeMillis() - playbackTimeMs
                > LIVE_EDGE_THRESHOLD_MS;
        timelineLiveClock.setEnabled(behindLiveEdge);
        timelineLiveClock.setFocusable(behindLiveEdge);
        timelineLiveClock.setAlpha(behindLiveEdge ? 1f : 0.45f);
        // The button always shows the current wall-clock time, not the playback time.
        timelineLiveClock.setText("Revenir au direct  •  "
                + formatTimeMillis(System.currentTimeMillis()));
    }

    private void returnToLive() {
        if (player == null) return;
        timelineScrubbing = false;
        // For a live stream, Media3's default position is the live edge; the scrubbing flag is
        // cleared so the clock updates again.
        player.seekToDefaultPosition();
        player.play();
        playerView.showController();
        // Clock and navigation are refreshed 250 ms later, after the seek has taken effect.
        mainHandler.postDelayed(this::updateTimelineClock, 250L);
        mainHandler.postDelayed(this::updateProgramNavigation, 250L);
    }

    private String formatTime(long unixSeconds) {
        return formatTimeMillis(unixSeconds * 1_000L);
    }

    private String formatTimeMillis(long unixMillis) {
        // A new formatter on each call, since SimpleDateFormat instances are not thread-safe;
        // times use the device's default time zone.
        return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRENCH)
                .format(new java.util.Date(unixMillis));
    }

    private TextView programButton(String value) {
        TextView view = text(value, 15, Color.WHITE, Typeface.BOLD);
        // A colour state list replaces the plain white from text, so disabled buttons show their
        // disabled text colour.
        view.setTextColor(getColorStateList(R.color.chip_text));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(18), 0, dp(18), 0);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.chip_background);
        return view;
    }

    private void startReviewPlayer(ResolvedStream stream) {
        statusPanel.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        status.setText("Loading demonstration video…");
        diagnostic.setText("DEMO • No Free authentication, DRM or protected stream is used");
        diagnostic.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // Decoder fallback lets another compatible decoder be tried if one fails to start.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderersFactory).build();
        // Audio is limited to two channels and text tracks are turned off; the clip repeats
        // forever.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon().setMaxAudioChannelCount(2)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    statusPanel.setVisibility(View.GONE);
                    status.setVisibility(View.GONE);
                    diagnostic.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    // The channel label hides 4 seconds after the first ready state; later
                    // buffering does not bring it back.
                    channelLabel.postDelayed(
                            () -> channelLabel.setVisibility(View.GONE), 4_000L);
                } else if (state == Player.STATE_BUFFERING) {
                    statusPanel.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);
                    diagnostic.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                showError("Demonstration video unavailable. Please try another channel.");
                diagnostic.setText(error.getErrorCodeName());
                diagnostic.setVisibility(View.VISIBLE);
            }
        });
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId("demo-" + stream.contentId)
                .setUri(stream.url)
                .setMimeType(MimeTypes.VIDEO_MP4)
                .build();
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void startPlayer(String dashId, FreeApiClient apiClient) {
        // The resolver turns the dash id into the manifest URL and the content id used as the
        // media id.
        ResolvedStream resolvedStream = streamResolver.resolve(dashId);
        String streamUrl = resolvedStream.url;
        // Read before the track parameters are built because an L3 result caps video size and
        // bitrate below.
        widevineSecurityLevel = readWidevineSecurityLevel();
        addDiagnostic("Widevine " + widevineSecurityLevel + " • DRM multi-clé activé");
        OqeeDrmCallback drmCallback = new OqeeDrmCallback(apiClient,
                new OqeeDrmCallback.Listener() {
                    @Override public void onLicenseRequestStarted() {
                        licenseRequestCount++;
                        addDiagnostic("Licence Free #" + licenseRequestCount + " demandée");
                    }

                    @Override public void onLicenseRequestSucceeded(int byteCount) {
                        addDiagnostic("Licence Free reçue (" + byteCount + " octets)");
                    }

                    @Override public void onLicenseRequestFailed(Throwable error) {
                        // Looks through the cause chain for a license exception to show its
                        // summary; otherwise only the exception class name is logged.
                        DrmLicenseException licenseError = findDrmLicenseFailure(error);
                        addDiagnostic("Échec licence : " + (licenseError == null
                                ? error.getClass().getSimpleName()
                                : licenseError.diagnosticSummary()));
                    }
                });
        // The DRM session manager built per media item sends license requests through drmCallback,
        // which reports each request to the diagnostics.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDrmSessionManagerProvider(mediaItem -> new DefaultDrmSessionManager
                        .Builder()
                        .setUuidAndExoMediaDrmProvider(
                                C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setMultiSession(true)
                        .setPlayClearSamplesWithoutKeys(true)
                        .setLoadErrorHandlingPolicy(
                                new DefaultLoadErrorHandlingPolicy(0))
                        .build(drmCallback));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                // En cas d’échec d’un décodeur, un autre décodeur compatible peut être essayé.
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory).build();
        // Defaults to false, so subtitles stay off until the user turns them on for this stream.
        String subtitlesPreferenceKey = SUBTITLES_KEY_PREFIX + dashId;
        boolean subtitlesEnabled = getSharedPreferences(PLAYBACK_PREFERENCES, MODE_PRIVATE)
                .getBoolean(subtitlesPreferenceKey, false);
        TrackSelectionParameters.Builder trackParameters =
                player.getTrackSelectionParameters()
                        .buildUpon()
                        .setMaxAudioChannelCount(2)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                        // H.264 est privilégié lorsque plusieurs codecs vidéo sont proposés.
                        .setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264);
        // Case-insensitive match; an unknown level such as "inconnu" gets no cap.
        if ("L3".equalsIgnoreCase(widevineSecurityLevel)) {
            // Avec Widevine L3, la vidéo est limitée à 1024x576 et 2 Mb/s.
            trackParameters.setMaxVideoSize(1024, 576).setMaxVideoBitrate(2_000_000);
            status.setText("Chargement du direct en mode compatible Widevine L3…");
        }
        // Set before the listener is added, so this initial setting does not trigger the subtitle
        // write in onTrackSelectionParametersChanged.
        player.setTrackSelectionParameters(trackParameters.build());
        playerView.setPlayer(player);
        addPlaybackDiagnostics();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Runs on ready because the live offset and duration used for the seek are
                    // known then; the helper itself ensures it happens once.
                    applyRequestedStartPosition();
                    status.setVisibility(View.GONE);
                    diagnostic.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    statusPanel.setVisibility(View.GONE);
                    channelLabel.postDelayed(
                            () -> channelLabel.setVisibility(View.GONE), 4_000L);
                } else if (state == Player.STATE_BUFFERING) {
                    statusPanel.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);
                    status.setText("Chargement du direct…");
                    diagnostic.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                DrmLicenseException drmFailure = findDrmLicenseFailure(error);
                // When no license exception is in the cause chain but Media3 reports a DRM error
                // code, one is built from that code so the DRM failure screen is used.
                if (drmFailure == null
                        && error.getErrorCodeName().startsWith("ERROR_CODE_DRM_")) {
                    drmFailure = DrmLicenseException.media3(error.getErrorCodeName());
                }
                // DRM failures release the player and choose the retry action; other errors keep
                // the player and offer a way back to the channel list.
                if (drmFailure != null) showDrmFailure(error, drmFailure);
                else {
                    Log.e("FreeTVAlt.Player", "event=final_playback_failure"
                            + " media3_code=" + error.getErrorCodeName());
                    showError("Impossible de lire cette chaîne. Réessayez dans quelques instants.");
                    diagnostic.setText(error.getErrorCodeName());
                    diagnostic.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onTrackSelectionParametersChanged(
                    TrackSelectionParameters parameters) {
                // Any track parameter change, such as the subtitle button, stores whether text
                // tracks are enabled for this stream's key.
                boolean enabled =
                        !parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
                getSharedPreferences(PLAYBACK_PREFERENCES, MODE_PRIVATE)
                        .edit().putBoolean(subtitlesPreferenceKey, enabled).apply();
            }
        });
        // The fixed license URI is forced, so one announced by the manifest is not used.
        MediaItem.DrmConfiguration drmConfiguration =
                new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri("https://license.oqee.net/api/v1/live/license/widevine")
                        // Cette URL remplace celle éventuellement annoncée par le manifeste.
                        .setForceDefaultLicenseUri(true)
                        .build();
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(resolvedStream.contentId)
                .setUri(streamUrl)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setDrmConfiguration(drmConfiguration)
                .build();
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        // One-shot check after 12 s: if still buffering, logs whole seconds buffered ahead; 5 400
        // ms buffered with position 1 000 gives 4 s.
        status.postDelayed(() -> {
            if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
                addDiagnostic("Toujours en attente • tampon "
                        + ((player.getBufferedPosition() - player.getCurrentPosition()) / 1_000L)
                        + " s");
            }
        }, 12_000L);
    }

    private void applyRequestedStartPosition() {
        // Does nothing once applied, with no requested time, without start-over rights, or with no
        // player.
        if (requestedStartApplied || requestedStartTimeSeconds <= 0 || !startOverAllowed
                || player == null) return;
        // The flag is set before seeking so the ready state reached after the seek does not apply
        // the start again.
        requestedStartApplied = true;
        // Same wall-clock to position mapping as seekToProgram, aiming 1 second past the requested
        // Unix start time.
        long targetUtcMs = requestedStartTimeSeconds * 1_000L + 1_000L;
        long targetPlayerPosition = player.getCurrentPosition()
                + targetUtcMs - playbackTimeMs();
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET) {
            targetPlayerPosition = Math.min(targetPlayerPosition,
                    Math.max(0L, duration - 1_000L));
        }
        player.seekTo(Math.max(0L, targetPlayerPosition));
        player.play();
    }

    private void addPlaybackDiagnostics() {
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onLoadCompleted(EventTime eventTime,
                    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                // The else-if chain means a manifest load is never also counted as a segment; each
                // milestone is logged once per stream through its flag.
                if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST && !manifestLoaded) {
                    manifestLoaded = true;
                    addDiagnostic("Manifeste TV reçu");
                } else if (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO
                        && !videoSegmentLoaded) {
                    videoSegmentLoaded = true;
                    addDiagnostic("Premier segment vidéo reçu");
                } else if (mediaLoadData.trackType == C.TRACK_TYPE_AUDIO
                        && !audioSegmentLoaded) {
                    audioSegmentLoaded = true;
                    addDiagnostic("Premier segment audio reçu");
                }
            }

            @Override public void onLoadError(EventTime eventTime,
                    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                    IOException error, boolean wasCanceled) {
                // Every load error is logged, summarised by its root cause, even when the load
                // will be retried.
                addDiagnostic("Échec réseau : " + throwableSummary(error));
            }

            @Override public void onDrmSessionAcquired(
                    EventTime eventTime, int state) {
                // The state number is logged as reported by Media3.
                addDiagnostic("Session DRM ouverte (état " + state + ")");
            }

            @Override public void onDrmKeysLoaded(EventTime eventTime) {
                addDiagnostic("Clés Widevine chargées");
            }

            @Override public void onDrmSessionManagerError(
                    EventTime eventTime, Exception error) {
                DrmLicenseException licenseError = findDrmLicenseFailure(error);
                addDiagnostic("Erreur DRM : " + (licenseError == null
                        ? error.getClass().getSimpleName()
                        : licenseError.diagnosticSummary()));
            }

            @Override public void onAudioDecoderInitialized(
                    EventTime eventTime, String decoderName,
                    long initializedTimestampMs, long initializationDurationMs) {
                addDiagnostic("Décodeur audio : " + decoderName);
            }

            @Override public void onVideoDecoderInitialized(
                    EventTime eventTime, String decoderName,
                    long initializedTimestampMs, long initializationDurationMs) {
                addDiagnostic("Décodeur vidéo : " + decoderName);
            }

            @Override public void onRenderedFirstFrame(
                    EventTime eventTime, Object output, long renderTimeMs) {
                addDiagnostic("Première image affichée");
            }
        });
    }

    private void showAccountRequired(String value) {
        statusPanel.setVisibility(View.VISIBLE);
        status.setText(value);
        status.setVisibility(View.VISIBLE);
        retryButton.setText("Ouvrir Compte Free");
        retryButton.setVisibility(View.VISIBLE);
        // The retry button opens the account screen and closes the player, so returning does not
        // land on the failed player.
        retryButton.setOnClickListener(view -> {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
        });
        retryButton.requestFocus();
    }

    private void showError(String value) {
        statusPanel.setVisibility(View.VISIBLE);
        status.setText(value);
        status.setVisibility(View.VISIBLE);
        retryButton.setText("Retour aux chaînes");
        retryButton.setVisibility(View.VISIBLE);
        // Here the button only closes the player, returning to the previous screen.
        retryButton.setOnClickListener(view -> finish());
        retryButton.requestFocus();
    }

    private void showDrmFailure(PlaybackException playbackError, DrmLicenseException failure) {
        // The log line holds the Media3 code and the license failure summary.
        Log.e(DRM_LOG_TAG, "event=final_playback_failure"
                + " media3_code=" + playbackError.getErrorCodeName()
                + " " + failure.diagnosticSummary());
        // The player is released first so the failed player stops before the failure screen shows.
        releasePlayer();
        runOnUiThread(() -> {
            statusPanel.setVisibility(View.VISIBLE);
            status.setText(failure.userMessage());
            status.setVisibility(View.VISIBLE);
            diagnostic.setText(playbackError.getErrorCodeName()
                    + " • Widevine " + widevineSecurityLevel
                    + "\n" + failure.diagnosticSummary());
            diagnostic.setVisibility(View.VISIBLE);
            // Authentication failures lead to the account screen, transient ones recreate the
            // activity with its current intent, and others return to the channel list.
            if (failure.requiresUserAuthentication()) {
                retryButton.setText("Ouvrir Compte Free");
                retryButton.setOnClickListener(view -> {
                    startActivity(new Intent(this, AccountActivity.class));
                    finish();
                });
            } else if (failure.isTransient()) {
                retryButton.setText("Réessayer");
                retryButton.setOnClickListener(view -> recreate());
            } else {
                retryButton.setText("Retour aux chaînes");
                retryButton.setOnClickListener(view -> finish());
            }
            retryButton.setVisibility(View.VISIBLE);
            retryButton.requestFocus();
        });
    }

    private void releasePlayer() {
        // The view is detached before release; nulling the field makes the player == null checks
        // elsewhere treat playback as stopped and allows repeated calls.
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }
    }

    private DrmLicenseException findDrmLicenseFailure(Throwable error) {
        // Returns the first license exception found walking down the cause chain, or null when
        // there is none.
        Throwable current = error;
        while (current != null) {
            if (current instanceof DrmLicenseException) {
                return (DrmLicenseException) current;
            }
            current = current.getCause();
        }
        return null;
    }

    private void addDiagnostic(String line) {
        // Posted to the UI thread so DRM and analytics callbacks can call it; a ninth entry evicts
        // the oldest.
        runOnUiThread(() -> {
            diagnosticLines.add(line);
            while (diagnosticLines.size() > 8) diagnosticLines.remove(0);
            diagnostic.setText(TextUtils.join("\n", diagnosticLines));
            diagnostic.setVisibility(View.VISIBLE);
        });
    }

    private void showTechnicalError(Throwable error) {
        runOnUiThread(() -> {
            StringBuilder stackTrace = new StringBuilder();
            Throwable current = error;
            int depth = 0;
            // Formats at most 5 levels of the cause chain, each with class name, non-empty message
            // and up to 3 top stack frames.
            while (current != null && depth < 5) {
                if (stackTrace.length() > 0) stackTrace.append("\ncausé par ");
                stackTrace.append(current.getClass().getName());
                if (current.getMessage() != null && !current.getMessage().isEmpty()) {
                    stackTrace.append(" : ").append(current.getMessage());
                }
                StackTraceElement[] elements = current.getStackTrace();
                for (int i = 0; i < Math.min(elements.length, 3); i++) {
                    stackTrace.append("\n  ").append(elements[i]);
                }
                current = current.getCause();
                depth++;
            }
            diagnostic.setText(stackTrace.toString());
            diagnostic.setVisibility(View.VISIBLE);
        });
    }

    private String throwableSummary(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return root.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : " : " + message);
    }

    private String errorDetail(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        // The code is the Media3 error name for playback errors, otherwise the outer exception's
        // class name.
        String code = error instanceof PlaybackException
                ? ((PlaybackException) error).getErrorCodeName()
                : error.getClass().getSimpleName();
        String root_message = root.getMessage();
        String root_class = root.getClass().getSimpleName();
        // Avoids repeating the class name: a root message that already starts with it is used as
        // is, otherwise the result is class, " : ", message.
        String detail = root_message == null || root_message.isEmpty()
                ? root_class
                : root_message.startsWith(root_class)
                        ? root_message : root_class + " : " + root_message;
        return code + " — " + detail + " — Widevine " + widevineSecurityLevel;
    }

    private String readWidevineSecurityLevel() {
        try {
            // Opens a temporary Widevine MediaDrm just to read its securityLevel property,
            // releasing it in the finally block.
            MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            try {
                String value = mediaDrm.getPropertyString("securityLevel");
                return value == null || value.isEmpty() ? "inconnu" : value;
            } finally {
                mediaDrm.release();
            }
        } catch (Exception ignored) {
            return "inconnu";
        }
    }

    private TextView text(String value, int sizeSp, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        // Size is in sp; style is applied to the sans family.
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    private void enterImmersiveMode() {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(
                        getWindow(), getWindow().getDecorView());
        // Hidden bars can be brought back briefly by a swipe and hide again afterwards.
        controller.setSystemBarsBehavior(
                androidx.core.view.WindowInsetsControllerCompat
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(24) returns 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
