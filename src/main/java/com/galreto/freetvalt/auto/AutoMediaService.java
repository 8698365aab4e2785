/*
 * Exposes a catalogue of live channels to media browsers as a browsable tree, and plays the chosen
 * channel as audio only through one ExoPlayer that the service owns. onCreate builds the player,
 * with a DRM-aware source factory outside review mode, and then the library session. The nested
 * callback answers browse, search, playback and custom-command requests. Every callback first
 * passes isAccessReady, which also starts the single catalogue load, and then builds its result
 * once catalogFuture completes. Favourites and recents are kept in SharedPreferences. Changes to
 * them, or to programme data refreshed on a main-thread timer, are pushed to browsers through
 * notifyChildrenChanged.
 */
package com.galreto.freetvalt.auto;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.galreto.freetvalt.AccountActivity;
import com.galreto.freetvalt.MainActivity;
import com.galreto.freetvalt.R;
import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CatalogRepository;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.DrmLicenseException;
import com.galreto.freetvalt.data.FreeApiClient;
import com.galreto.freetvalt.disclaimer.DisclaimerRepository;
import com.galreto.freetvalt.model.Catalog;
import com.galreto.freetvalt.model.Category;
import com.galreto.freetvalt.model.Channel;
import com.galreto.freetvalt.model.ProgramInfo;
import com.galreto.freetvalt.model.ProgramTheme;
import com.galreto.freetvalt.player.FreeStreamResolver;
import com.galreto.freetvalt.player.OqeeDrmCallback;
import com.galreto.freetvalt.player.ResolvedStream;
import com.galreto.freetvalt.player.ReviewStreamResolver;
import com.galreto.freetvalt.player.StreamResolver;
import com.galreto.freetvalt.review.AppModeRepository;
import com.galreto.freetvalt.review.DemoVideoPool;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Owns the player and the library session from onCreate until onDestroy. Both fields are set to
 * null on destroy, so code that may run late checks them for null first.
 */
public final class AutoMediaService extends MediaLibraryService {

    private static final String PREFERENCES = "freetv_alt";
    private static final String FAVORITES_KEY = "favorites";
    private static final String RECENTS_KEY = "recents";
    /**
     * Media IDs use one namespace: the fixed root and folder IDs, folder:category:<categoryId>,
     * folder:program:<theme suffix> and channel:<channelId>. childrenFor, itemForId and
     * channelByMediaId dispatch on these prefixes. None of the prefixes begins another, so the
     * order of the prefix checks does not change the result.
     */
    private static final String ROOT_ID = "root";
    private static final String FAVORITES_ID = "folder:favorites";
    private static final String RECENTS_ID = "folder:recents";
    private static final String ALL_CHANNELS_ID = "folder:all";
    private static final String CATEGORY_PREFIX = "folder:category:";
    /**
     * A theme folder ID drops the leading "program:" of the theme ID, and childrenFor and
     * itemForId add it back. For example, a theme ID "program:x" becomes the folder
     * "folder:program:x".
     */
    private static final String PROGRAM_CATEGORY_PREFIX = "folder:program:";
    private static final String CHANNEL_PREFIX = "channel:";
    /**
     * saveRecent caps the stored recent list at this many IDs, dropping the oldest.
     */
    private static final int MAX_RECENTS = 16;
    /**
     * queueFor builds a playback queue of at most this many channels, placed around the selected
     * one.
     */
    private static final int MAX_QUEUE_ITEMS = 40;
    /**
     * Caps a non-empty search, and the fallback list shown for an empty query.
     */
    private static final int MAX_SEARCH_RESULTS = 50;

    /**
     * Both commands are added to the allowed commands in onConnect and are matched with equals in
     * onCustomCommand. Their extras are empty, so the action string is what tells them apart.
     */
    private static final SessionCommand RETURN_TO_LIVE_COMMAND = new SessionCommand(
        "com.galreto.freetvalt.command.RETURN_TO_LIVE", Bundle.EMPTY);
    private static final SessionCommand TOGGLE_FAVORITE_COMMAND = new SessionCommand(
        "com.galreto.freetvalt.command.TOGGLE_FAVORITE", Bundle.EMPTY);
    private static final String DRM_LOG_TAG = "FreeTVAlt.DRM";

    /**
     * Completed exactly once, by the first of the load callbacks to run. The browse and playback
     * callbacks chain onto it, so a request that arrives before the catalogue loads stays pending
     * until it does. A failed load completes it with an empty catalogue.
     */
    private final SettableFuture<Catalog> catalogFuture = SettableFuture.create();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in scheduleProgramRefresh and onDestroy can
     * cancel the pending refresh.
     */
    private final Runnable programRefresh = this::refreshPrograms;

    private DisclaimerRepository disclaimerRepository;
    private CredentialStore credentialStore;
    private CatalogRepository catalogRepository;
    private SharedPreferences preferences;
    private MediaLibrarySession mediaSession;
    private ExoPlayer player;
    private StreamResolver streamResolver;
    /**
     * Volatile because the load callbacks write it and main-thread code reads it. It stays null
     * until the first load callback runs, and the refresh logic and categoryName check for that.
     */
    private volatile Catalog loadedCatalog;
    /**
     * Allows only one programme refresh at a time. It is set in refreshPrograms and cleared only
     * inside runnables posted to mainHandler.
     */
    private boolean programRefreshInFlight;
    /**
     * Fixed in onCreate. It selects the resolver, the repository and the MIME type, makes every
     * channel playable, and changes the user-facing messages.
     */
    private boolean reviewMode;
    /**
     * Guarded by the synchronized ensureCatalogLoadStarted and never reset, so the catalogue loads
     * at most once per service instance.
     */
    private boolean catalogLoadStarted;

    /**
     * The order matters: repositories first, then the source factory, the player and its listener,
     * and the session last, because the session wraps both the finished player and the callback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        disclaimerRepository = new DisclaimerRepository(this);
        reviewMode = new AppModeRepository(this).isReviewMode();
        // Null in review mode. Every later read (the session extras below and isAccessReady)
        // checks reviewMode before it touches the store.
        credentialStore = reviewMode ? null : new CredentialStore(this);
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        catalogRepository = reviewMode
            ? CatalogRepository.forPublicReview(this)
            : new CatalogRepository(this);
        final DefaultMediaSourceFactory mediaSourceFactory;
        // Review mode plays plain media with a default factory. Otherwise every media item gets a
        // Widevine session manager whose license requests go through the callback built on the API
        // client.
        if (reviewMode) {
            streamResolver = new ReviewStreamResolver(new DemoVideoPool());
            mediaSourceFactory = new DefaultMediaSourceFactory(this);
        } else {
            streamResolver = new FreeStreamResolver();
            final FreeApiClient apiClient = new FreeApiClient(credentialStore);
            final OqeeDrmCallback drmCallback = new OqeeDrmCallback(
                apiClient,
                new OqeeDrmCallback.Listener() {
                    @Override public void onLicenseRequestStarted() { }
                    @Override public void onLicenseRequestSucceeded(final int responseSize) { }
                    @Override public void onLicenseRequestFailed(final Throwable throwable) { }
                });
            // The manager is built per media item. Multi-session and clear-sample playback let
            // audio start before keys arrive. The load-error policy is given a minimum retry count
            // of zero.
            mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDrmSessionManagerProvider(mediaItem -> new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID,
                        FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setMultiSession(true)
                    .setPlayClearSamplesWithoutKeys(true)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0))
                    .build(drmCallback));
        }

        // Decoder fallback lets the renderer try another decoder when the first one fails to
        // initialise.
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build();

        // With handleAudioFocus set to true, the player requests audio focus itself and reacts
        // when focus is lost.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build(), /* handleAudioFocus= */ true);
        // Pauses playback when the audio output becomes noisy, for example when the audio route is
        // disconnected.
        player.setHandleAudioBecomingNoisy(true);
        // Only audio is decoded: video and text track types are disabled, and audio is limited to
        // two channels.
        player.setTrackSelectionParameters(
            new TrackSelectionParameters.Builder(this)
                .setMaxAudioChannelCount(2)
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build());
        // Nothing plays until a controller asks it to.
        player.setPlayWhenReady(false);
        player.addListener(new Player.Listener() {
            // Fires on every change of the current item, including automatic moves inside the
            // queue, so each channel the user enters is recorded as recent. Items whose IDs lack
            // the channel prefix are ignored.
            @Override
            public void onMediaItemTransition(final MediaItem mediaItem, final int reason) {
                if (mediaItem == null || !mediaItem.mediaId.startsWith(CHANNEL_PREFIX)) {
                    return;
                }
                saveRecent(mediaItem.mediaId.substring(CHANNEL_PREFIX.length()));
            }

            // Classifies the failure as a DRM failure or not, resets the player, reports a session
            // error, and logs DRM failures outside review mode.
            @Override
            public void onPlayerError(final PlaybackException error) {
                // A DrmLicenseException anywhere in the cause chain takes priority. Only when none
                // is found does a Media3 DRM error-code name, such as one starting with
                // ERROR_CODE_DRM_, get wrapped into one.
                final DrmLicenseException drmLicenseFailure = findDrmLicenseFailure(error);
                final DrmLicenseException drmFailure;
                if (drmLicenseFailure == null && error.getErrorCodeName().startsWith("ERROR_CODE_DRM_")) {
                    drmFailure = DrmLicenseException.media3(error.getErrorCodeName());
                } else {
                    drmFailure = drmLicenseFailure;
                }

                // Stopping and clearing the queue leaves the player idle and empty, so a
                // controller must set new items before it can play again.
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                }
                if (mediaSession != null) {
                    // Errors that are not DRM errors map to ERROR_IO. DRM failures map through
                    // sessionErrorCode, so an expired authentication and a refused license reach
                    // the controller with different codes.
                    final int code;
                    if (drmFailure == null) {
                        code = SessionError.ERROR_IO;
                    } else {
                        code = sessionErrorCode(drmFailure);
                    }
                    // Review mode always shows the demo message. Otherwise a DRM failure supplies
                    // its own message and any other error gets a fixed retry message.
                    final String message;
                    if (reviewMode) {
                        message = "Demonstration audio unavailable. Try another channel.";
                    } else if (drmFailure == null) {
                        message = "Lecture Free impossible. Réessayez dans quelques instants.";
                    } else {
                        message = drmFailure.userMessage();
                    }
                    mediaSession.sendError(new SessionError(code, message));
                }
                // The log line joins the Media3 error-code name with the exception's diagnostic
                // summary under one tag, for both the cause-chain case and the wrapped case.
                if (!reviewMode && drmFailure != null) {
                    Log.e(DRM_LOG_TAG, "event=final_playback_failure surface=android_auto media3_code="
                        + error.getErrorCodeName() + " " + drmFailure.diagnosticSummary());
                }
            }
        });

        final CommandButton returnToLive = new CommandButton.Builder()
            .setSessionCommand(RETURN_TO_LIVE_COMMAND)
            .setDisplayName("Revenir au direct")
            .setCustomIconResId(R.drawable.ic_live)
            .build();
        final CommandButton toggleFavorite = new CommandButton.Builder()
            .setSessionCommand(TOGGLE_FAVORITE_COMMAND)
            .setDisplayName("Favori")
            .setCustomIconResId(R.drawable.ic_favorite)
            .build();

        // The legacy compat account-name extra is filled only when a usable session exists, or
        // with a fixed label in review mode. In any other case the extras stay empty.
        final Bundle sessionExtras = new Bundle();
        final com.galreto.freetvalt.data.AuthSession session =
            reviewMode ? null : credentialStore.read();
        if (session != null && session.isUsable()) {
            sessionExtras.putString(
                "androidx.media.MediaSessionCompat.Extras.KEY_ACCOUNT_NAME",
                session.profileName);
        } else if (reviewMode) {
            sessionExtras.putString(
                "androidx.media.MediaSessionCompat.Extras.KEY_ACCOUNT_NAME",
                "DEMO");
        }

        // The return-to-live button is only offered outside review mode.
        final List<CommandButton> customLayoutButtons = new ArrayList<>();
        if (!reviewMode) {
            customLayoutButtons.add(returnToLive);
        }
        customLayoutButtons.add(toggleFavorite);

        // The session activity opens MainActivity when the session's UI is selected. The custom
        // layout holds the buttons chosen above.
        mediaSession = new MediaLibrarySession.Builder(this, player, new AutoLibraryCallback())
            .setId("freetv-alt-auto")
            .setSessionActivity(mainPendingIntent())
            .setSessionExtras(sessionExtras)
            .setCustomLayout(customLayoutButtons)
            .build();
    }

    /**
     * Starts the load at most once, and only after the disclaimer gate passes. A call made before
     * the gate passes leaves the flag false, so a later call can still start the load.
     */
    private synchronized void ensureCatalogLoadStarted() {
        if (catalogLoadStarted || !disclaimerRepository.canAccessProtectedFeatures()) {
            return;
        }
        catalogLoadStarted = true;
        catalogRepository.load(new CatalogRepository.Callback() {
            @Override
            public void onLoaded(final Catalog catalog) {
                // Channel artwork is registered before the catalogue is published, so it happens
                // before any result derived from catalogFuture is built.
                AutoArtworkProvider.registerChannels(AutoMediaService.this, catalog.channels);
                loadedCatalog = catalog;
                // Only the first result completes the future. A later callback still replaces
                // loadedCatalog.
                if (!catalogFuture.isDone()) {
                    catalogFuture.set(catalog);
                }
                // Only a successful load starts the programme timer. The error path schedules
                // nothing, so an empty catalogue is never refreshed.
                scheduleProgramRefresh();
            }

            @Override
            public void onError(final String message) {
                // An empty catalogue, rather than a failed future, makes browse requests return
                // empty folders and playback requests return nothing, instead of errors.
                final Catalog empty = new Catalog(Collections.emptyList(), Collections.emptyList(),
                    "Catalogue indisponible");
                loadedCatalog = empty;
                if (!catalogFuture.isDone()) {
                    catalogFuture.set(empty);
                }
            }
        });
    }

    @Override
    public MediaLibrarySession onGetSession(final MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session. Which commands each controller may use is
        // decided in onConnect.
        return mediaSession;
    }

    /**
     * Walks the getCause chain from the error itself and returns the first DrmLicenseException it
     * finds, or null when the chain ends without one.
     */
    private DrmLicenseException findDrmLicenseFailure(final Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof DrmLicenseException) {
                return (DrmLicenseException) cursor;
            }
            cursor = cursor.getCause();
        }
        return null;
    }

    /**
     * Authentication problems take priority and become ERROR_SESSION_AUTHENTICATION_EXPIRED. HTTP
     * 403, unauthorised content and functional refusals become ERROR_PERMISSION_DENIED, and every
     * other category becomes ERROR_IO.
     */
    private int sessionErrorCode(final DrmLicenseException failure) {
        if (failure.requiresUserAuthentication()) {
            return SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED;
        }
        if (failure.category == DrmLicenseException.Category.HTTP_403
            || failure.category == DrmLicenseException.Category.CONTENT_NOT_AUTHORIZED
            || failure.category == DrmLicenseException.Category.FUNCTIONAL_REFUSAL) {
            return SessionError.ERROR_PERMISSION_DENIED;
        }
        return SessionError.ERROR_IO;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first, so no refresh runs against a repository that has been shut
        // down. The fields are then set to null, so the listener and the null checks skip work
        // once the objects are released.
        mainHandler.removeCallbacks(programRefresh);
        if (catalogRepository != null) {
            catalogRepository.shutdown();
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread through programRefresh. Without a catalogue, or while a refresh is
     * running, it only reschedules. While a refresh is running that reschedule cancels and
     * returns, and the completion callback schedules the next run.
     */
    private void refreshPrograms() {
        final Catalog catalog = loadedCatalog;
        if (catalog == null || programRefreshInFlight) {
            scheduleProgramRefresh();
            return;
        }
        programRefreshInFlight = true;
        // Both completions post back to mainHandler, so the in-flight flag is cleared and the next
        // run is scheduled on the main thread whatever thread the repository calls back on.
        catalogRepository.refreshPrograms(catalog,
            new CatalogRepository.ProgramRefreshCallback() {
                @Override
                public void onRefreshed(final int changed) {
                    mainHandler.post(() -> {
                        programRefreshInFlight = false;
                        // Browsers are notified only when the repository reports at least one
                        // changed programme. Each notification recounts against the same catalogue
                        // object that was refreshed.
                        if (changed > 0) {
                            notifyProgramListsChanged(catalog);
                        }
                        scheduleProgramRefresh();
                    });
                }

                @Override
                public void onError() {
                    mainHandler.post(() -> {
                        programRefreshInFlight = false;
                        scheduleProgramRefresh();
                    });
                }
            });
    }

    /**
     * Removing the pending callback first keeps at most one refresh queued. The delay comes from
     * the repository and depends on the catalogue.
     */
    private void scheduleProgramRefresh() {
        mainHandler.removeCallbacks(programRefresh);
        final Catalog catalog = loadedCatalog;
        if (catalog == null || programRefreshInFlight) {
            return;
        }
        mainHandler.postDelayed(
            programRefresh,
            CatalogRepository.nextProgramRefreshDelay(catalog));
    }

    /**
     * Programme data feeds the subtitles and theme membership of every list, so every channel
     * folder is notified with a recomputed count. The theme folder IDs are built the same way as
     * in childrenFor.
     */
    private void notifyProgramListsChanged(final Catalog catalog) {
        if (mediaSession == null) {
            return;
        }
        final MediaLibraryService.LibraryParams params = new MediaLibraryService.LibraryParams.Builder().build();
        mediaSession.notifyChildrenChanged(ALL_CHANNELS_ID, playableChannels(catalog).size(), params);
        mediaSession.notifyChildrenChanged(FAVORITES_ID, favoriteChannels(catalog).size(), params);
        mediaSession.notifyChildrenChanged(RECENTS_ID, recentChannels(catalog).size(), params);
        for (final ProgramTheme.Definition theme : ProgramTheme.DEFINITIONS) {
            mediaSession.notifyChildrenChanged(
                PROGRAM_CATEGORY_PREFIX + theme.id.substring("program:".length()),
                programThemeChannels(catalog, theme.id).size(),
                params);
        }
        for (final Category category : catalog.categories) {
            mediaSession.notifyChildrenChanged(CATEGORY_PREFIX + category.id,
                categoryChannels(catalog, category.id).size(), params);
        }
    }

    /**
     * Copies the caller's extras so their keys are kept, then sets the search-supported flag and
     * the content-style hints. The hint values are passed on as given.
     */
    private MediaLibraryService.LibraryParams rootParams(
        final MediaLibraryService.LibraryParams requested) {
        final Bundle extras = requested == null ? new Bundle() : new Bundle(requested.extras);
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 3);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new MediaLibraryService.LibraryParams.Builder().setExtras(extras).build();
    }

    /**
     * Returns the whole list whatever paging was requested, and null for an unknown parent, which
     * onGetChildren turns into ERROR_BAD_VALUE. The favourites, recents and all-channels folders
     * are always listed, even when empty.
     */
    private List<MediaItem> childrenFor(final Catalog catalog, final String parentId) {
        if (ROOT_ID.equals(parentId)) {
            final List<MediaItem> folders = new ArrayList<>();
            folders.add(folderItem(FAVORITES_ID, "Favoris", favoriteChannels(catalog).size()));
            folders.add(folderItem(RECENTS_ID, "Récentes", recentChannels(catalog).size()));
            folders.add(folderItem(ALL_CHANNELS_ID, "Toutes les chaînes",
                playableChannels(catalog).size()));
            // Show only programme categories that have playable channels.
            for (final ProgramTheme.Definition theme : ProgramTheme.DEFINITIONS) {
                final int playable = programThemeChannels(catalog, theme.id).size();
                if (playable > 0) {
                    folders.add(folderItem(
                        PROGRAM_CATEGORY_PREFIX + theme.id.substring("program:".length()),
                        theme.label,
                        playable));
                }
            }
            // A category folder is listed only when it has at least one playable channel. Its
            // title is the category name with a fixed prefix.
            for (final Category category : catalog.categories) {
                final int playable = categoryChannels(catalog, category.id).size();
                if (playable > 0) {
                    folders.add(folderItem(CATEGORY_PREFIX + category.id,
                        "Chaînes " + category.name, playable));
                }
            }
            return folders;
        }
        if (FAVORITES_ID.equals(parentId)) {
            return channelItems(favoriteChannels(catalog), false);
        }
        if (RECENTS_ID.equals(parentId)) {
            return channelItems(recentChannels(catalog), false);
        }
        if (ALL_CHANNELS_ID.equals(parentId)) {
            return channelItems(playableChannels(catalog), false);
        }
        if (parentId.startsWith(PROGRAM_CATEGORY_PREFIX)) {
            final String themeId = "program:"
                + parentId.substring(PROGRAM_CATEGORY_PREFIX.length());
            return channelItems(programThemeChannels(catalog, themeId), false);
        }
        if (parentId.startsWith(CATEGORY_PREFIX)) {
            final String categoryId = parentId.substring(CATEGORY_PREFIX.length());
            return channelItems(categoryChannels(catalog, categoryId), false);
        }
        return null;
    }

    /**
     * Follows the same ID rules as childrenFor, with two differences. A theme folder with zero
     * channels resolves to null, while a category folder still resolves when it is empty as long
     * as the category exists. An ID matching nothing, or a channel that is not playable, also
     * gives null.
     */
    private MediaItem itemForId(final Catalog catalog, final String mediaId) {
        if (ROOT_ID.equals(mediaId)) {
            return rootItem();
        }
        if (FAVORITES_ID.equals(mediaId)) {
            return folderItem(FAVORITES_ID, "Favoris", favoriteChannels(catalog).size());
        }
        if (RECENTS_ID.equals(mediaId)) {
            return folderItem(RECENTS_ID, "Récentes", recentChannels(catalog).size());
        }
        if (ALL_CHANNELS_ID.equals(mediaId)) {
            return folderItem(ALL_CHANNELS_ID, "Toutes les chaînes",
                playableChannels(catalog).size());
        }
        if (mediaId.startsWith(PROGRAM_CATEGORY_PREFIX)) {
            final String themeId = "program:"
                + mediaId.substring(PROGRAM_CATEGORY_PREFIX.length());
            final int count = programThemeChannels(catalog, themeId).size();
            return count == 0 ? null : folderItem(mediaId, ProgramTheme.label(themeId), count);
        }
        if (mediaId.startsWith(CATEGORY_PREFIX)) {
            final String categoryId = mediaId.substring(CATEGORY_PREFIX.length());
            for (final Category category : catalog.categories) {
                if (category.id.equals(categoryId)) {
                    return folderItem(mediaId, "Chaînes " + category.name,
                        categoryChannels(catalog, categoryId).size());
                }
            }
            return null;
        }
        final Channel channel = channelByMediaId(catalog, mediaId);
        return channel == null ? null : browseItem(channel);
    }

    /**
     * The title and subtitle change in review mode. The root is browsable, not playable, and uses
     * the app icon as artwork.
     */
    private MediaItem rootItem() {
        return new MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(reviewMode ? "FreeTV Alt • DEMO" : "FreeTV Alt")
                .setSubtitle(reviewMode
                    ? "Google Play review environment"
                    : "Free TV. Partout. Même sur Android Auto.")
                .setArtworkUri(appArtworkUri())
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build())
            .build();
    }

    /**
     * The subtitle shows the count with a singular or plural noun: 0 and 1 give the singular form,
     * 2 or more the plural.
     */
    private MediaItem folderItem(final String id, final String title, final int count) {
        return new MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(count + (count > 1 ? " chaînes" : " chaîne"))
                .setArtworkUri(appArtworkUri())
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build())
            .build();
    }

    /**
     * Browse items carry only an ID and metadata, with no URI. Playable items are built later by
     * playbackItem, when a controller adds or sets them.
     */
    private MediaItem browseItem(final Channel channel) {
        return new MediaItem.Builder()
            .setMediaId(CHANNEL_PREFIX + channel.id)
            .setMediaMetadata(channelMetadata(channel))
            .build();
    }

    /**
     * Resolves a stream on each call. Review mode resolves by channel ID and plays MP4, otherwise
     * the DASH stream ID is resolved and the item is typed as a DASH manifest.
     */
    private MediaItem playbackItem(final Channel channel) {
        final ResolvedStream stream = streamResolver.resolve(
            reviewMode ? channel.id : channel.dashStreamId);
        final MediaItem.Builder builder = new MediaItem.Builder()
            .setMediaId(CHANNEL_PREFIX + channel.id)
            .setUri(stream.url)
            .setMimeType(reviewMode
                ? MimeTypes.VIDEO_MP4
                : MimeTypes.APPLICATION_MPD)
            .setMediaMetadata(channelMetadata(channel));
        // A DRM configuration is added only for streams flagged as protected. Forcing the default
        // license URI makes the player use the URI given here instead of any URI from the
        // manifest.
        if (stream.drmProtected) {
            builder.setDrmConfiguration(
                new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri("https://license.oqee.net/api/v1/live/license/widevine")
                    .setForceDefaultLicenseUri(true)
                    .build());
        }
        return builder.build();
    }

    /**
     * The subtitle is the programme title, or "En direct" when there is no programme or the title
     * is empty, and review mode adds a prefix. The description falls back from the programme
     * subtitle to its description to a fixed text.
     */
    private MediaMetadata channelMetadata(final Channel channel) {
        final ProgramInfo program = channel.program;
        final String subtitle = program == null || program.title.isEmpty()
            ? "En direct"
            : program.title;
        final String displaySubtitle = reviewMode ? "DEMO • " + subtitle : subtitle;
        final String description = program == null
            ? "Audio en direct"
            : firstNonEmpty(program.subtitle, program.description, "Programme en cours");
        // The title joins number and name with a padded bullet, so channel 7 named "N" becomes "7
        // •  N". The name is also used as the display title, artist and station.
        final MediaMetadata.Builder builder = new MediaMetadata.Builder()
            .setTitle(channel.number + "  •  " + channel.name)
            .setDisplayTitle(channel.name)
            .setArtist(channel.name)
            .setStation(channel.name)
            .setSubtitle(displaySubtitle)
            .setDescription(description)
            .setGenre(programGenre(channel))
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION);
        // Channels that have an icon URL get an artwork URI from AutoArtworkProvider. All other
        // channels show the app icon.
        if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) {
            builder.setArtworkUri(AutoArtworkProvider.artworkUri(this, channel.id));
        } else {
            builder.setArtworkUri(appArtworkUri());
        }
        return builder.build();
    }

    /**
     * With playback set to true, every channel resolves a stream, so only the playback paths pass
     * true. Browse and search pass false.
     */
    private List<MediaItem> channelItems(final List<Channel> channels, final boolean playback) {
        final List<MediaItem> items = new ArrayList<>();
        for (final Channel channel : channels) {
            items.add(playback ? playbackItem(channel) : browseItem(channel));
        }
        return items;
    }

    /**
     * Builds a window of at most MAX_QUEUE_ITEMS playable channels, centred on the selection where
     * the list allows it. With 100 channels and index 70 the window is 50 to 89, starting at 20.
     * With index 95 it is 60 to 99, starting at 35. With index 5 it is 0 to 39, starting at 5.
     */
    private MediaSession.MediaItemsWithStartPosition queueFor(
        final Catalog catalog,
        final Channel selected) {
        final List<Channel> playable = playableChannels(catalog);
        // indexOf uses Channel equality. The selection comes from the same catalogue list, so a
        // match is found whenever the channel is still playable.
        final int selectedIndex = playable.indexOf(selected);
        if (selectedIndex < 0) {
            return emptySelection();
        }
        final int start = Math.max(0, selectedIndex - MAX_QUEUE_ITEMS / 2);
        final int end = Math.min(playable.size(), start + MAX_QUEUE_ITEMS);
        // Moves the start back when the window runs into the end of the list, so a selection near
        // the end still gets a full window. The max with 0 covers lists shorter than the window.
        final int safeStart = Math.max(0, end - MAX_QUEUE_ITEMS);
        final List<MediaItem> queue = channelItems(playable.subList(safeStart, end), true);
        return new MediaSession.MediaItemsWithStartPosition(
            queue,
            selectedIndex - safeStart,
            C.TIME_UNSET);
    }

    /**
     * An empty list with an unset index and position, used when access fails or no channel can be
     * found.
     */
    private MediaSession.MediaItemsWithStartPosition emptySelection() {
        return new MediaSession.MediaItemsWithStartPosition(
            Collections.emptyList(),
            C.INDEX_UNSET,
            C.TIME_UNSET);
    }

    /**
     * An exact channel ID wins. Otherwise a non-blank search query in the request metadata selects
     * the first search match. Anything else gives null.
     */
    private Channel requestedChannel(final Catalog catalog, final MediaItem requested) {
        final Channel direct = channelByMediaId(catalog, requested.mediaId);
        if (direct != null) {
            return direct;
        }
        final String search = requested.requestMetadata.searchQuery;
        if (search != null && !search.trim().isEmpty()) {
            final List<Channel> matches = searchChannels(catalog, search);
            return matches.isEmpty() ? null : matches.get(0);
        }
        return null;
    }

    /**
     * Used when a request names no usable channel. It picks the most recent channel, then the
     * first favourite in catalogue order, then the first playable channel, and null for an empty
     * catalogue.
     */
    private Channel defaultChannel(final Catalog catalog) {
        final List<Channel> recents = recentChannels(catalog);
        if (!recents.isEmpty()) {
            return recents.get(0);
        }
        final List<Channel> favorites = favoriteChannels(catalog);
        if (!favorites.isEmpty()) {
            return favorites.get(0);
        }
        final List<Channel> all = playableChannels(catalog);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * A linear scan by ID. A channel that is not playable is treated like an unknown ID.
     */
    private Channel channelByMediaId(final Catalog catalog, final String mediaId) {
        if (mediaId == null || !mediaId.startsWith(CHANNEL_PREFIX)) {
            return null;
        }
        final String channelId = mediaId.substring(CHANNEL_PREFIX.length());
        for (final Channel channel : catalog.channels) {
            if (channel.id.equals(channelId) && isPlayable(channel)) {
                return channel;
            }
        }
        return null;
    }

    private List<Channel> playableChannels(final Catalog catalog) {
        final List<Channel> result = new ArrayList<>();
        for (final Channel channel : catalog.channels) {
            if (isPlayable(channel)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * The result follows catalogue order, not the order in which channels were favourited. Stored
     * IDs that are missing from the catalogue or not playable are left out.
     */
    private List<Channel> favoriteChannels(final Catalog catalog) {
        final Set<String> stored = preferences.getStringSet(
            FAVORITES_KEY,
            Collections.emptySet());
        final Set<String> favoriteIds = stored == null
            ? Collections.emptySet()
            : new HashSet<>(stored);
        final List<Channel> result = new ArrayList<>();
        for (final Channel channel : catalog.channels) {
            if (isPlayable(channel) && favoriteIds.contains(channel.id)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Works on the player's current item. It returns false when nothing is playing or the item is
     * not a channel, and onCustomCommand reports that as a bad value.
     */
    private boolean toggleCurrentFavorite() {
        if (player == null || player.getCurrentMediaItem() == null) {
            return false;
        }
        final String mediaId = player.getCurrentMediaItem().mediaId;
        if (!mediaId.startsWith(CHANNEL_PREFIX)) {
            return false;
        }
        final String channelId = mediaId.substring(CHANNEL_PREFIX.length());
        final Set<String> stored = preferences.getStringSet(
            FAVORITES_KEY,
            null);
        // A new set is written because the set returned by SharedPreferences must not be modified
        // in place.
        final Set<String> favorites = stored == null ? new HashSet<>() : new HashSet<>(stored);
        // add returns false when the ID is already stored, and then the ID is removed, so each
        // call flips the state.
        if (!favorites.add(channelId)) {
            favorites.remove(channelId);
        }
        preferences.edit().putStringSet(FAVORITES_KEY, favorites).apply();
        final Catalog catalog = loadedCatalog;
        // Only the favourites folder is re-counted. Without a loaded catalogue the stored set
        // changes but no browser is notified.
        if (catalog != null && mediaSession != null) {
            mediaSession.notifyChildrenChanged(
                FAVORITES_ID,
                favoriteChannels(catalog).size(),
                rootParams(null));
        }
        return true;
    }

    /**
     * Keeps the stored order, newest first. For each stored ID it scans the catalogue and stops at
     * the first playable match, and drops IDs that are missing or not playable.
     */
    private List<Channel> recentChannels(final Catalog catalog) {
        final List<Channel> result = new ArrayList<>();
        for (final String channelId : recentIds()) {
            for (final Channel channel : catalog.channels) {
                if (channel.id.equals(channelId) && isPlayable(channel)) {
                    result.add(channel);
                    break;
                }
            }
        }
        return result;
    }

    private List<Channel> categoryChannels(final Catalog catalog, final String categoryId) {
        final List<Channel> result = new ArrayList<>();
        for (final Channel channel : catalog.channels) {
            if (isPlayable(channel) && channel.categoryId.equals(categoryId)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Membership is decided by ProgramTheme.matches from the category and the current programme,
     * so the result can change after a programme refresh.
     */
    private List<Channel> programThemeChannels(final Catalog catalog, final String themeId) {
        final List<Channel> result = new ArrayList<>();
        for (final Channel channel : catalog.channels) {
            if (isPlayable(channel)
                && ProgramTheme.matches(themeId, channel.categoryId, channel.program)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Uses the programme's theme label when the classifier returns one. Otherwise it uses the
     * channel's category name, which falls back to a fixed label.
     */
    private String programGenre(final Channel channel) {
        final String theme = ProgramTheme.classify(channel.program);
        return theme.isEmpty() ? categoryName(channel.categoryId) : ProgramTheme.label(theme);
    }

    /**
     * A query that is empty after normalisation returns the recent channels, or, when there are
     * none, up to MAX_SEARCH_RESULTS playable channels.
     */
    private List<Channel> searchChannels(final Catalog catalog, final String query) {
        final String normalizedQuery = normalized(query);
        if (normalizedQuery.isEmpty()) {
            final List<Channel> recents = recentChannels(catalog);
            return recents.isEmpty() ? limited(playableChannels(catalog), MAX_SEARCH_RESULTS) : recents;
        }
        final List<Channel> result = new ArrayList<>();
        for (final Channel channel : catalog.channels) {
            if (!isPlayable(channel)) {
                continue;
            }
            final String name = normalized(channel.name);
            final String program = channel.program == null ? "" : normalized(channel.program.title);
            final String number = String.valueOf(channel.number);
            // A channel matches when its name contains the query, when the query contains its
            // name, when the query equals its number exactly, or when its programme title contains
            // the query. So the query "canal nord soir" matches a channel named "canal nord".
            if (name.contains(normalizedQuery)
                || normalizedQuery.contains(name)
                || number.equals(normalizedQuery)
                || (!program.isEmpty() && program.contains(normalizedQuery))) {
                result.add(channel);
                // The scan stops at MAX_SEARCH_RESULTS, so only the first matches in catalogue
                // order are returned.
                if (result.size() >= MAX_SEARCH_RESULTS) {
                    break;
                }
            }
        }
        return result;
    }

    private List<Channel> limited(final List<Channel> channels, final int limit) {
        // A list at or under the limit is returned as it is. A longer one is copied, so the result
        // does not depend on the source list.
        return channels.size() <= limit ? channels : new ArrayList<>(channels.subList(0, limit));
    }

    /**
     * Review mode makes every channel playable. Otherwise a channel needs a non-empty DASH stream
     * ID.
     */
    private boolean isPlayable(final Channel channel) {
        return reviewMode
            || (channel.dashStreamId != null && !channel.dashStreamId.isEmpty());
    }

    /**
     * Reads loadedCatalog, not a catalogue passed in, and returns a fixed label when no catalogue
     * is loaded or no category matches.
     */
    private String categoryName(final String categoryId) {
        final Catalog catalog = loadedCatalog;
        if (catalog == null) {
            return "Télévision";
        }
        for (final Category category : catalog.categories) {
            if (category.id.equals(categoryId)) {
                return category.name;
            }
        }
        return "Télévision";
    }

    /**
     * NFD decomposition followed by removing combining marks strips accents, so "Télé" becomes
     * "tele". The text is then lower-cased with the French locale and trimmed. Null becomes an
     * empty string.
     */
    private String normalized(final String value) {
        if (value == null) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.FRENCH)
            .trim();
    }

    /**
     * Moves the ID to the front, removing any earlier copy, and keeps the first MAX_RECENTS. For
     * example [a, b, c] with b played becomes [b, a, c]. The list is stored as comma-joined text.
     */
    private void saveRecent(final String channelId) {
        final List<String> recents = recentIds();
        recents.remove(channelId);
        recents.add(0, channelId);
        final List<String> trimmed = recents.size() > MAX_RECENTS
            ? new ArrayList<>(recents.subList(0, MAX_RECENTS))
            : recents;
        preferences.edit().putString(RECENTS_KEY, TextUtils.join(",", trimmed)).apply();
        if (mediaSession != null) {
            mediaSession.notifyChildrenChanged(
                RECENTS_ID,
                trimmed.size(),
                new MediaLibraryService.LibraryParams.Builder().build());
        }
    }

    /**
     * Parses the comma-joined preference and skips empty pieces. It returns a new mutable list,
     * which saveRecent edits directly.
     */
    private List<String> recentIds() {
        final String raw = preferences.getString(RECENTS_KEY, "");
        final List<String> result = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (final String value : raw.split(",")) {
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Gates every callback. The disclaimer check comes first. Review mode then passes, and
     * otherwise a usable stored session is needed. Passing the gate also starts the catalogue
     * load, so the first request after access is granted triggers it.
     */
    private boolean isAccessReady() {
        if (!disclaimerRepository.canAccessProtectedFeatures()) {
            return false;
        }
        if (reviewMode) {
            ensureCatalogLoadStarted();
            return true;
        }
        final com.galreto.freetvalt.data.AuthSession session = credentialStore.read();
        final boolean ready = session != null && session.isUsable();
        if (ready) {
            ensureCatalogLoadStarted();
        }
        return ready;
    }

    /**
     * Checks the disclaimer first and offers an action that opens MainActivity. Only when the
     * disclaimer passes does it report the authentication error.
     */
    private SessionError accessError() {
        if (!disclaimerRepository.canAccessProtectedFeatures()) {
            final Bundle extras = new Bundle();
            extras.putString(
                "android.media.extras.ERROR_RESOLUTION_ACTION_LABEL",
                "Ouvrir FreeTV Alt");
            extras.putParcelable(
                "android.media.extras.ERROR_RESOLUTION_ACTION_INTENT",
                mainPendingIntent());
            return new SessionError(
                SessionError.ERROR_PERMISSION_DENIED,
                getString(R.string.disclaimer_auto_required),
                extras);
        }
        return authenticationError();
    }

    /**
     * The resolution label and intent extras let the controller offer a button that opens
     * AccountActivity.
     */
    private SessionError authenticationError() {
        final Bundle extras = new Bundle();
        extras.putString(
            "android.media.extras.ERROR_RESOLUTION_ACTION_LABEL",
            "Ouvrir Compte Free");
        extras.putParcelable(
            "android.media.extras.ERROR_RESOLUTION_ACTION_INTENT",
            accountPendingIntent());
        return new SessionError(
            SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED,
            "Connectez votre compte Free sur le téléphone uniquement lorsque vous êtes à l’arrêt.",
            extras);
    }

    /**
     * Request codes 100 and 101 keep this intent and the account intent as separate
     * PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private PendingIntent mainPendingIntent() {
        return PendingIntent.getActivity(
            this,
            100,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent accountPendingIntent() {
        return PendingIntent.getActivity(
            this,
            101,
            new Intent(this, AccountActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds an android.resource URI from the package name and the drawable's numeric resource ID.
     */
    private Uri appArtworkUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.app_icon);
    }

    /**
     * Skips values that are null or empty, in order, and returns the fallback when both are
     * skipped.
     */
    private String firstNonEmpty(final String first, final String second, final String fallback) {
        if (first != null && !first.isEmpty()) {
            return first;
        }
        if (second != null && !second.isEmpty()) {
            return second;
        }
        return fallback;
    }

    /**
     * Runs every request through isAccessReady first, then resolves results from catalogFuture on
     * a direct executor. The transform therefore runs at once when the catalogue is ready, or
     * later on the thread that completes the future.
     */
    private final class AutoLibraryCallback
        implements MediaLibrarySession.Callback {

        /**
         * Accepts every controller. The two custom commands are added to the default session and
         * library commands so controllers may send them, and player commands stay at the defaults.
         */
        @Override
        public MediaSession.ConnectionResult onConnect(
            final MediaSession session,
            final MediaSession.ControllerInfo controller) {
            final SessionCommands commands = MediaSession.ConnectionResult
                .DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                .buildUpon()
                .add(RETURN_TO_LIVE_COMMAND)
                .add(TOGGLE_FAVORITE_COMMAND)
                .build();
            return MediaSession.ConnectionResult.accept(
                commands,
                MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS);
        }

        /**
         * Answers without waiting for the catalogue. The error result also carries the root
         * params, so the browse hints are sent even when access is refused.
         */
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
            final MediaLibrarySession session,
            final MediaSession.ControllerInfo browser,
            final MediaLibraryService.LibraryParams params) {
            final MediaLibraryService.LibraryParams rootParams = rootParams(params);
            if (!isAccessReady()) {
                return Futures.immediateFuture(LibraryResult.ofError(
                    accessError(),
                    rootParams));
            }
            return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), rootParams));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
            final MediaLibrarySession session,
            final MediaSession.ControllerInfo browser,
            final String parentId,
            final int page,
            final int pageSize,
            final MediaLibraryService.LibraryParams params) {
            // Returns the access error at once. Otherwise the result waits for the catalogue, and
            // an unknown parent gives ERROR_BAD_VALUE.
            if (!isAccessReady()) {
                return Futures.immediateFuture(LibraryResult.ofError(accessError(), params));
            }
            return Futures.transform(
                catalogFuture,
                catalog -> {
                    final List<MediaItem> children = childrenFor(catalog, parentId);
                    return children == null
                        ? LibraryResult.ofError(SessionError.ERROR_BAD_VALUE, params)
                        : LibraryResult.ofItemList(children, params);
                },
                MoreExecutors.directExecutor());
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
            final MediaLibrarySession session,
            final MediaSession.ControllerInfo browser,
            final String mediaId) {
            if (!isAccessReady()) {
                return Futures.immediateFuture(LibraryResult.ofError(accessError()));
            }
            return Futures.transform(
                catalogFuture,
                catalog -> {
                    // Folder counts are recomputed on each request, and a null from itemForId
                    // becomes ERROR_BAD_VALUE.
                    final MediaItem item = itemForId(catalog, mediaId);
                    return item == null
                        ? LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                        : LibraryResult.ofItem(item, null);
                },
                MoreExecutors.directExecutor());
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(
            final MediaLibrarySession session,
            final MediaSession.ControllerInfo browser,
            final String query,
            final MediaLibraryService.LibraryParams params) {
            if (!isAccessReady()) {
                return Futures.immediateFuture(LibraryResult.ofError(accessError(), params));
            }
            return Futures.transform(
                catalogFuture,
                catalog -> {
                    // Runs the search to get the count for the notification. onGetSearchResult
                    // runs the same search again to build the items.
                    final int count = searchChannels(catalog, query).size();
                    session.notifySearchResultChanged(browser, query, count, params);
                    return LibraryResult.ofVoid(params);
                },
                MoreExecutors.directExecutor());
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
            final MediaLibrarySession session,
            final MediaSession.ControllerInfo browser,
            final String query,
            final int page,
            final int pageSize,
            final MediaLibraryService.LibraryParams params) {
            if (!isAccessReady()) {
                return Futures.immediateFuture(LibraryResult.ofError(accessError(), params));
            }
            // Paging is ignored, and the items returned are browse items without stream URIs.
            return Futures.transform(
                catalogFuture,
                catalog -> LibraryResult.ofItemList(
                    channelItems(searchChannels(catalog, query), false),
                    params),
                MoreExecutors.directExecutor());
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
            final MediaSession session,
            final MediaSession.ControllerInfo controller,
            final List<MediaItem> mediaItems) {
            // The error goes to the requesting controller, and the request resolves to an empty
            // list.
            if (!isAccessReady()) {
                session.sendError(controller, accessError());
                return Futures.immediateFuture(Collections.emptyList());
            }
            return Futures.transform(
                catalogFuture,
                catalog -> {
                    final List<MediaItem> resolved = new ArrayList<>();
                    // An empty request is filled with the default channel. In a non-empty request,
                    // entries that match no channel are dropped, so the result may be shorter than
                    // the request or empty.
                    if (mediaItems.isEmpty()) {
                        final Channel channel = defaultChannel(catalog);
                        if (channel != null) {
                            resolved.add(playbackItem(channel));
                        }
                        return resolved;
                    }
                    for (final MediaItem requested : mediaItems) {
                        final Channel channel = requestedChannel(catalog, requested);
                        if (channel != null) {
                            resolved.add(playbackItem(channel));
                        }
                    }
                    return resolved;
                },
                MoreExecutors.directExecutor());
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
            final MediaSession session,
            final MediaSession.ControllerInfo controller,
            final List<MediaItem> mediaItems,
            final int startIndex,
            final long startPositionMs) {
            // The error goes to the requesting controller, and the request resolves to the empty
            // selection.
            if (!isAccessReady()) {
                session.sendError(controller, accessError());
                return Futures.immediateFuture(emptySelection());
            }
            return Futures.transform(
                catalogFuture,
                catalog -> {
                    // Only the first requested item is used, and the requested start index and
                    // position are ignored. MediaItem.EMPTY has no channel ID and no search query,
                    // so an empty request falls through to defaultChannel.
                    final MediaItem requested = mediaItems.isEmpty()
                        ? MediaItem.EMPTY
                        : mediaItems.get(0);
                    final Channel selected = requestedChannel(catalog, requested);
                    final Channel channel = selected == null ? defaultChannel(catalog) : selected;
                    return channel == null ? emptySelection() : queueFor(catalog, channel);
                },
                MoreExecutors.directExecutor());
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
            final MediaSession session,
            final MediaSession.ControllerInfo controller,
            final SessionCommand customCommand,
            final Bundle args) {
            // Custom commands go through the same access gate, and a refusal returns a
            // permission-denied result.
            if (!isAccessReady()) {
                session.sendError(controller, accessError());
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
            }
            if (TOGGLE_FAVORITE_COMMAND.equals(customCommand)) {
                return Futures.immediateFuture(new SessionResult(
                    toggleCurrentFavorite()
                        ? SessionResult.RESULT_SUCCESS
                        : SessionResult.RESULT_ERROR_BAD_VALUE));
            }
            // Seeking to the default position of a live stream moves back to the live edge, and
            // play resumes. Without a player the command falls through to not supported.
            if (RETURN_TO_LIVE_COMMAND.equals(customCommand) && player != null) {
                player.seekToDefaultPosition();
                player.play();
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            return Futures.immediateFuture(new SessionResult(
                SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }
}
