/*
 * Drives PlayerActivity under Robolectric and checks what it plays and how its controls change
 * stored state. Each test first calls signIn, which accepts the disclaimer and pairs, or it turns
 * on review mode. It then builds the activity from the channel 201 intent with open, which keeps
 * the controller so that close can tear the activity down afterwards. The player is the first
 * PlayerView under the content view. Assertions read that player's current MediaItem, the
 * activity's intent extras, the visible labels and the "freetv_alt" preferences, where favourites
 * and recents are stored. The licence test calls OqeeDrmCallback directly instead of going through
 * the player.
 */
package com.galreto.freetvalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.ui.PlayerView;

import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.DrmLicenseException;
import com.galreto.freetvalt.data.FreeApiClient;
import com.galreto.freetvalt.player.OqeeDrmCallback;
import com.galreto.freetvalt.review.AppModeRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The licence URL the activity must put in the DRM configuration; it is compared as a string,
     * so a change in the activity's URL has to be made here too.
     */
    private static final String LICENSE_URL = "https://license.oqee.net/api/v1/live/license/widevine";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by close; it stays null when a test never opens the activity, and close
     * checks for that.
     */
    private ActivityController<PlayerActivity> controller;

    @Test
    public void signedInPlayerIsPreparedWithTheChannelManifestAndWidevine() throws Exception {
        signIn();
        Player player = player(open(tf1()));
        // Any state other than idle shows that prepare() was called; the test does not wait for
        // READY.
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        MediaItem.LocalConfiguration media = player.getCurrentMediaItem().localConfiguration;
        assertEquals("https://api-proxad.oqee.net/playlist/v1/live/201/1/live.mpd", media.uri.toString());
        assertEquals(C.WIDEVINE_UUID, media.drmConfiguration.scheme);
        assertEquals(LICENSE_URL, media.drmConfiguration.licenseUri.toString());
    }

    @Test
    public void keyRequestThroughFreeApiClientEndsInTheLicenceRefusal() throws Exception {
        signIn();
        List<String> heard = new ArrayList<>();
        // Uses a real client over the stored credentials, so the request takes the app's own
        // network path; the listener records its callbacks in the order they fire.
        OqeeDrmCallback callback = new OqeeDrmCallback(new FreeApiClient(new CredentialStore(app)),
                new OqeeDrmCallback.Listener() {
                    @Override public void onLicenseRequestStarted() { heard.add("started"); }
                    @Override public void onLicenseRequestSucceeded(int bytes) { heard.add("granted"); }
                    @Override public void onLicenseRequestFailed(Throwable error) { heard.add("failed"); }
                });
        try {
            // The request bytes are arbitrary; the test relies only on the server refusing them.
            callback.executeKeyRequest(C.WIDEVINE_UUID,
                    new ExoMediaDrm.KeyRequest(new byte[] {8, 4, 18, 0, 42, 7}, ""));
            // Reached only if executeKeyRequest returns normally, which counts as a failure here.
            fail("the stand-in's licence server never grants a licence");
        } catch (Exception error) {
            // The refusal may arrive wrapped, so the cause chain is walked; if no cause is a
            // DrmLicenseException, cause ends as null and the cast yields null, so userMessage()
            // throws and the test fails.
            Throwable cause = error;
            while (cause != null && !(cause instanceof DrmLicenseException)) cause = cause.getCause();
            assertEquals("Free a refusé l’autorisation de lecture de cette chaîne.",
                    ((DrmLicenseException) cause).userMessage());
        }
        // Exactly one start and one failure: no success callback and no repeated start notice.
        assertEquals(List.of("started", "failed"), heard);
    }

    @Test
    public void reviewModePlaysADemoClipUnderADemoLabel() {
        // Review mode needs only the accepted disclaimer; no pairing is done, so no session is
        // stored.
        TestSupport.acceptDisclaimer(app);
        new AppModeRepository(app).activateReviewMode();
        Activity activity = open(tf1());
        Player player = player(activity);
        // The clip's host is out of reach here: prepared means loading, or failed while loading.
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE || player.getPlayerError() != null);
        MediaItem item = player.getCurrentMediaItem();
        assertTrue(item.mediaId.startsWith("demo-"));
        assertTrue(item.localConfiguration.uri.toString().endsWith(".mp4"));
        assertNull(item.localConfiguration.drmConfiguration);
        assertTrue(TestSupport.shows(activity.findViewById(android.R.id.content), "DEMO  •  1  •  TF1"));
    }

    @Test
    public void nextChannelSwitchesChannelAndDropsTheRequestedStartTime() throws Exception {
        // One hour in the past, so the activity opens as a replay; the switch below must remove
        // this extra.
        long start = System.currentTimeMillis() / 1000L - 3600L;
        signIn();
        Activity activity = open(tf1().putExtra("start_time_seconds", start));
        View root = activity.findViewById(android.R.id.content);
        View next = TestSupport.find(root, "Chaîne suivante");
        // The next-channel button is not usable until the activity has loaded its channel list,
        // and waitUntil idles the main looper so that load can finish.
        TestSupport.waitUntil(next::isEnabled);

        next.performClick();
        // The activity rewrites its own intent in place instead of restarting, so this Intent
        // object shows the new channel.
        Intent intent = activity.getIntent();
        assertEquals("202", intent.getStringExtra("channel_id"));
        assertEquals("202", intent.getStringExtra("dash_id"));
        assertFalse(intent.hasExtra("start_time_seconds"));
        assertEquals("https://api-proxad.oqee.net/playlist/v1/live/202/1/live.mpd",
                player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(TestSupport.shows(root, "2  •  France 2"));
        // Recents is stored as one string that starts with the latest channel id.
        assertTrue(prefs().getString("recents", "").startsWith("202"));

        // Back to TF1, then once more wraps round to the last playable channel.
        View previous = TestSupport.find(root, "Chaîne précédente");
        // The first click goes from 202 back to 201; the second wraps from 201 to 301, the last
        // playable channel, shown as number 50.
        previous.performClick();
        previous.performClick();
        assertEquals("301", intent.getStringExtra("channel_id"));
        assertTrue(TestSupport.shows(root, "50  •  Sport Extra"));
    }

    @Test
    public void favouriteButtonTogglesTheStoredFavourite() throws Exception {
        signIn();
        View root = open(tf1()).findViewById(android.R.id.content);
        View favourite = TestSupport.find(root, "favoris");
        favourite.performClick();
        // Favourites are a string set of channel ids; the Set.of() default makes a missing key
        // read as empty.
        assertTrue(prefs().getStringSet("favorites", Set.of()).contains("201"));
        assertTrue(TestSupport.shows(root, "★  Favori"));
        favourite.performClick();
        assertFalse(prefs().getStringSet("favorites", Set.of()).contains("201"));
        assertTrue(TestSupport.shows(root, "♡  Favori"));
    }

    /** The extras MainActivity gives the player for TF1. */
    private Intent tf1() {
        // Carries no start_time_seconds, so playback is live unless a test adds that extra.
        return new Intent(app, PlayerActivity.class).putExtra("dash_id", "201")
                .putExtra("channel_id", "201").putExtra("channel_name", "TF1")
                .putExtra("channel_number", 1).putExtra("start_over_allowed", true);
    }

    private void signIn() throws Exception {
        TestSupport.acceptDisclaimer(app);
        TestSupport.pair(app);
    }

    private Activity open(Intent intent) {
        // setup() runs create, start, resume and visible, so the player exists by the time open
        // returns.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** Releases the player, so its threads stop with the test. */
    @After
    public void close() {
        // Runs the lifecycle back down in order; this is skipped when the test never opened an
        // activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("freetv_alt", Context.MODE_PRIVATE);
    }

    private static Player player(Activity activity) {
        // first() throws IndexOutOfBoundsException when no PlayerView exists, and getPlayer()
        // returns null if no player was attached.
        return TestSupport.first(activity.findViewById(android.R.id.content), PlayerView.class).getPlayer();
    }
}
