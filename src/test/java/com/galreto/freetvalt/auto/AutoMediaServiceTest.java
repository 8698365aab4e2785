/*
 * Connects a Media3 MediaBrowser to AutoMediaService the way a car would and takes one session
 * through the whole flow. Before the disclaimer and pairing, the library root is refused with a
 * permission error whose extras carry a label and a PendingIntent that opens MainActivity. Once
 * both are done, the same browser gets the root, browses folders, searches, plays a channel and
 * toggles a favourite. State carries from step to step: playing adds a recent and the custom
 * command acts on the current item, so the order of calls matters.
 */
package com.galreto.freetvalt.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.galreto.freetvalt.MainActivity;
import com.galreto.freetvalt.R;
import com.galreto.freetvalt.TestSupport;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoMediaServiceTest {
    /**
     * Sent with empty extras and no channel id, so the service must act on the item now playing.
     */
    private static final SessionCommand TOGGLE_FAVORITE =
            new SessionCommand("com.galreto.freetvalt.command.TOGGLE_FAVORITE", Bundle.EMPTY);
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaBrowser browser;

    @After
    public void release() {
        // Disconnects from the session so its work does not outlive the test.
        if (browser != null) browser.release();
    }

    @Test
    public void carBrowsesSearchesPlaysAndTogglesAFavouriteOnceAccessIsGranted() throws Exception {
        browser = connect();
        LibraryResult<MediaItem> refused = TestSupport.await(browser.getLibraryRoot(null));
        // The same browser is reused after sign-in below, so access is checked on each request,
        // not only when the browser connects.
        assertEquals(SessionError.ERROR_PERMISSION_DENIED, refused.resultCode);
        assertEquals(app.getString(R.string.disclaimer_auto_required), refused.sessionError.message);
        Bundle resolution = refused.sessionError.extras;
        assertEquals("Ouvrir FreeTV Alt",
                resolution.getString("android.media.extras.ERROR_RESOLUTION_ACTION_LABEL"));
        PendingIntent open = resolution.getParcelable("android.media.extras.ERROR_RESOLUTION_ACTION_INTENT");
        // getSavedIntent reads back the intent wrapped in the PendingIntent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(open).getSavedIntent().getComponent().getClassName());

        TestSupport.acceptDisclaimer(app);
        TestSupport.pair(app);
        LibraryResult<MediaItem> root = TestSupport.await(browser.getLibraryRoot(null));
        assertEquals(LibraryResult.RESULT_SUCCESS, root.resultCode);
        List<String> folders = titles(children(root.value.mediaId));
        // The three fixed folders come first; the category folders that follow are checked without
        // a fixed order.
        assertEquals(Arrays.asList("Favoris", "Récentes", "Toutes les chaînes"), folders.subList(0, 3));
        assertTrue(folders.toString(), folders.containsAll(Arrays.asList("Infos", "Films", "Sports",
                "Jeunesse", "Documentaires", "Divertissements", "Chaînes Généralistes", "Chaînes Sport")));
        List<String> all = ids(children("folder:all"));
        // The "all" folder of the test catalogue holds 11 channels, and the play step below
        // compares its queue against this list.
        assertEquals(11, all.size());

        // search() returns only a status; the results are fetched separately with the same query,
        // page 0 of size 50, and must hold exactly one channel.
        assertEquals(LibraryResult.RESULT_SUCCESS, TestSupport.await(browser.search("paris premiere", null)).resultCode);
        assertEquals(Arrays.asList("channel:303"),
                ids(TestSupport.await(browser.getSearchResult("paris premiere", 0, 50, null)).value));

        // An item with only a media id; the service expands it into a queue of every channel with
        // channel 205 selected.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("channel:205").build());
        // The queue is built asynchronously, so the test waits until the browser sees it.
        TestSupport.waitUntil(() -> browser.getMediaItemCount() > 0);
        List<String> queue = new ArrayList<>();
        for (int i = 0; i < browser.getMediaItemCount(); i++) queue.add(browser.getMediaItemAt(i).mediaId);
        assertEquals(all, queue);
        assertEquals(all.indexOf("channel:205"), browser.getCurrentMediaItemIndex());
        // Starting playback recorded channel 205 as the only recent channel.
        assertEquals(Arrays.asList("channel:205"), ids(children("folder:recents")));

        // The first toggle adds the playing channel to favourites and the second removes it again.
        assertEquals(SessionResult.RESULT_SUCCESS,
                TestSupport.await(browser.sendCustomCommand(TOGGLE_FAVORITE, Bundle.EMPTY)).resultCode);
        assertEquals(Arrays.asList("channel:205"), ids(children("folder:favorites")));
        TestSupport.await(browser.sendCustomCommand(TOGGLE_FAVORITE, Bundle.EMPTY));
        assertTrue(children("folder:favorites").isEmpty());
    }

    /** Binds the browser to the service as a car would; Robolectric hands it the service's binder. */
    private MediaBrowser connect() throws Exception {
        ComponentName component = new ComponentName(app, AutoMediaService.class);
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        AutoMediaService service = Robolectric.buildService(AutoMediaService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return TestSupport.await(new MediaBrowser.Builder(app, new SessionToken(app, component)).buildAsync());
    }

    private ImmutableList<MediaItem> children(String parentId) throws Exception {
        return TestSupport.await(browser.getChildren(parentId, 0, 100, null)).value;
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.mediaId);
        return ids;
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) titles.add(String.valueOf(item.mediaMetadata.title));
        return titles;
    }
}
