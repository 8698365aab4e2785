/*
 * Robolectric tests of the main channel screen for a paired session. They cover the catalogue per
 * profile, category chips and search, favourites set by long press or in the player, recents,
 * starting playback, fallback catalogues during an API outage and the TV preview. Each test opens
 * MainActivity through open(), which keeps its ActivityController in a field so the test can
 * pause, resume or destroy it and reopen the screen. Helpers read channel names only from grid
 * cards, click the innermost clickable view that shows a text, and drive the search dialog. Tests
 * that turn on TestSupport.apiOutage always turn it off again in finally, so the outage does not
 * carry into later code.
 */
package com.galreto.freetvalt;

import static com.galreto.freetvalt.TestSupport.all;
import static com.galreto.freetvalt.TestSupport.first;
import static com.galreto.freetvalt.TestSupport.shows;
import static com.galreto.freetvalt.TestSupport.texts;
import static com.galreto.freetvalt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.FreeApiClient;
import com.galreto.freetvalt.ui.ChannelCardView;
import com.galreto.freetvalt.ui.PreviewPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced on every open(), so after a reopen it controls only the newest activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs before each test because Robolectric gives every test a new application, and without
     * these steps MainActivity would leave for the disclaimer or account screens.
     */
    @Before public void signIn() throws Exception {
        TestSupport.acceptDisclaimer(RuntimeEnvironment.getApplication());
        TestSupport.pair(RuntimeEnvironment.getApplication());
    }

    @Test public void catalogueFollowsTheStoredProfileRights() throws Exception {
        Activity main = open();
        // This is the full grid for the paired profile, in grid order, and its 11 entries are the
        // unfiltered size the other tests check against.
        assertEquals(Arrays.asList("TF1", "France 2", "France 3", "Canal+", "France 5", "M6", "Arte",
                "Gulli", "franceinfo", "Paris Première", "Sport Extra"), names(main));

        // The screen is paused while the stored session switches profile, so only the following
        // resume can pick up the change.
        controller.pause();
        CredentialStore store = new CredentialStore(main);
        AuthSession parents = store.read();
        // The Enfants profile loses Canal+, Paris Première and Sport Extra, which shows the grid
        // follows the rights of the stored profile and not those of the first load.
        new FreeApiClient(store).selectProfile(parents, parents.profiles.stream()
                .filter(profile -> profile.name.equals("Enfants")).findFirst().get());
        controller.resume();
        // The reload after resume is asynchronous, and waiting for the progress text to disappear
        // keeps the test from reading the old grid.
        waitUntil(() -> !shows(main.getWindow().getDecorView(), "Mise à jour des chaînes"));
        assertEquals(Arrays.asList("TF1", "France 2", "France 3", "France 5", "M6", "Arte", "Gulli",
                "franceinfo"), names(main));
    }

    @Test @Config(qualifiers = "television")
    public void categoryChipAndAccentInsensitiveSearchNarrowTheGrid() {
        Activity main = open();
        // TF1's current programme, as its card shows it; no programme title holds "TF1".
        String programme = texts(card(main, "TF1")).get(1).getText().toString();
        click(main, "GÉNÉRALISTES");
        assertEquals(Arrays.asList("TF1", "France 2", "France 3", "M6"), names(main));
        click(main, "TOUTES");
        assertEquals(11, names(main).size());

        // Query has no accent and is in upper case, so it matches "Paris Première" only if the
        // search ignores both accents and case.
        search(main, "PREMIERE");
        assertEquals(Arrays.asList("Paris Première"), names(main));
        search(main, programme.toUpperCase(Locale.FRENCH));
        assertTrue(programme, names(main).contains("TF1"));
        // TF1 can only have matched through its programme title, and fewer than 11 results shows
        // that the search really filtered the grid.
        assertTrue(names(main).size() < 11);
    }

    @Test @Config(qualifiers = "television")
    public void longPressFavouriteIsListedByFavorisAndSurvivesRestart() {
        Activity main = open();
        card(main, "Arte").performLongClick();
        click(main, "FAVORIS");
        assertEquals(Arrays.asList("Arte"), names(main));

        // The activity is fully destroyed and open() builds a new one, so the favourite has to
        // come from storage.
        controller.pause().stop().destroy();
        main = open();
        click(main, "FAVORIS");
        assertEquals(Arrays.asList("Arte"), names(main));
    }

    @Test @Config(qualifiers = "television")
    public void playingOpensThePlayerAndMovesTheChannelToTheFrontOfRecents() {
        Activity main = open();
        card(main, "TF1").performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("201", player.getStringExtra("dash_id"));
        assertEquals("201", player.getStringExtra("channel_id"));
        assertEquals("TF1", player.getStringExtra("channel_name"));
        assertEquals(1, player.getIntExtra("channel_number", 0));
        assertTrue(player.getBooleanExtra("start_over_allowed", false));
        // TF1, France 2, then TF1 again leaves ["TF1", "France 2"], so recents list the latest
        // play first and hold each channel only once.
        card(main, "France 2").performClick();
        card(main, "TF1").performClick();
        click(main, "RÉCENTES");
        assertEquals(Arrays.asList("TF1", "France 2"), names(main));

        // The session ends while the screen is open: playing now asks for the account.
        new CredentialStore(main).clear();
        // Clears the activities started so far, so the next assertion sees only what the following
        // click starts.
        shadowOf(main).clearNextStartedActivities();
        card(main, "France 2").performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void apiOutageWithoutCacheShowsTheBundledCatalogue() {
        // This test's application has no cached catalogue, so the screen falls back to the bundled
        // one, which also lists channels such as W9 that the paired catalogue does not.
        TestSupport.apiOutage(true);
        try {
            Activity main = open();
            assertTrue(shows(main.getWindow().getDecorView(), "Catalogue de secours"));
            List<String> names = names(main);
            assertEquals("TF1", names.get(0));
            assertTrue(names.containsAll(Arrays.asList("W9", "L'Équipe", "BFM TV")));
        } finally {
            TestSupport.apiOutage(false);
        }
    }

    /** Issue 5: the phone's Favoris tab kept while programmes refresh. */
    @Test public void phoneFavorisTabStillListsFavouritesAfterProgrammesRefresh() {
        // This first open, with the API up, fills the cache, and closing it before the outage
        // makes the next open load from that cache.
        open();
        controller.pause().stop().destroy();
        TestSupport.apiOutage(true);
        try {
            // Cached catalogue without programmes; they arrive with the scheduled refresh.
            Activity main = open();
            assertTrue(shows(main.getWindow().getDecorView(), "Catalogue Free en cache"));
            card(main, "Gulli").performLongClick();
            click(main, "♡  Favoris");
            assertEquals(Arrays.asList("Gulli"), names(main));
            TestSupport.apiOutage(false);
            // The first card is kept to detect the rebuild: once it has no parent, the grid has
            // been redrawn with the refreshed programmes.
            ChannelCardView before = cards(main).get(0);
            // Moves the main looper six minutes ahead so the scheduled refresh runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            waitUntil(() -> before.getParent() == null);
            assertEquals(Arrays.asList("Gulli"), names(main));
        } finally {
            TestSupport.apiOutage(false);
        }
    }

    /** Issue 5: the TV preview's TextureView stays drawable, so a pending URL can get a surface. */
    @Test @Config(qualifiers = "television")
    public void tvPreviewTextureStaysShownWhileItsUrlWaitsForASurface() {
        Activity main = open();
        View root = main.getWindow().getDecorView();
        waitUntil(() -> shows(root, "aperçu Freebox local"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PreviewPlayerView preview = first(root, PreviewPlayerView.class);
        assertTrue(shows(preview, "APERÇU DISPONIBLE"));
        TextureView video = first(preview, TextureView.class);
        // The texture has no surface yet, so the preview URL is still waiting. Being shown at
        // alpha 0 keeps it laid out, so it can still get a surface, while it draws nothing.
        assertFalse(video.isAvailable());
        assertTrue(video.isShown());
        assertEquals(0f, video.getAlpha(), 0f);
    }

    /** Issue 10: a favourite marked in the player is shown when the main screen resumes, and kept. */
    @Test public void favouriteMarkedInThePlayerIsListedOnResumeAndKeptByTheNextToggle() {
        Activity main = open();
        // Keeps France 3's id to compare with the stored favourites at the end.
        String france3 = card(main, "France 3").getChannel().id;
        card(main, "France 3").performClick();
        controller.pause();
        // The player is built from the intent the card click started, so it receives France 3's
        // extras.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.find(player.get().findViewById(android.R.id.content), "favoris").performClick();
        // The player is torn down before main resumes, as when the user comes back from it.
        player.pause().stop().destroy();
        controller.resume();
        click(main, "♡  Favoris");
        assertEquals(Arrays.asList("France 3"), names(main));

        click(main, "▣  En direct");
        card(main, "Arte").performLongClick();
        // Both ids must be stored, so toggling Arte must add to the set that includes France 3,
        // which was marked in the player, and not replace it with an older set held by the main
        // screen.
        assertEquals(Set.of(france3, card(main, "Arte").getChannel().id), RuntimeEnvironment.getApplication()
                .getSharedPreferences("freetv_alt", Context.MODE_PRIVATE).getStringSet("favorites", null));
    }

    /** Issue 11: the phone's hero plays the channel it shows, also after the grid is redrawn. */
    @Test public void phoneHeroPlaysItsChannelAfterASearchRedraw() {
        Activity main = open();
        View hero = TestSupport.find(main.getWindow().getDecorView(), "Programme mis en avant");
        // The hero was found before the search, and after the redraw it must still show TF1 and
        // start channel "201" when clicked.
        search(main, "france");
        assertTrue(shows(hero, "TF1"));
        hero.performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("201", player.getStringExtra("channel_id"));
    }

    /** Issue 11: "Voir tout" shows every channel, as the En direct tab does. */
    @Test public void phoneVoirToutListsEveryChannelUnderTheEnDirectTab() {
        Activity main = open();
        click(main, "Sports");
        // The sport programmes on air change through the day; Sport Extra always has one.
        assertTrue(names(main).contains("Sport Extra") && names(main).size() < 11);
        click(main, "Voir tout");
        assertEquals(11, names(main).size());
        // "Voir tout" must also select the En direct tab, not just widen the grid.
        assertTrue(clickable(main.getWindow().getDecorView(), "▣  En direct").isSelected());
    }

    /** Issue 16: the phone's second page of all channels is kept when the cards are rebuilt. */
    @Test public void phoneSecondPageIsKeptWhenTheCardsAreRebuilt() throws Exception {
        // Builds a plan of 30 free generalist channels numbered 1 to 30, and single quotes become
        // double quotes at the end to form valid JSON.
        StringBuilder payloads = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int id = 1; id <= 30; id++) {
            payloads.append(id > 1 ? "," : "").append("'").append(id)
                    .append("':{'category_id':'generalist','free_access':true}");
            numbers.append(id > 1 ? "," : "").append("{'type':'channel','number':").append(id)
                    .append(",'channel_id':").append(id).append("}");
        }
        Context app = RuntimeEnvironment.getApplication();
        Files.writeString(new File(app.getFilesDir(), "service-plan.json").toPath(), ("{'result':{'channels':{"
                + payloads + "},'channel_list':[" + numbers + "]}}").replace('\'', '"'));
        // The outage makes the screen use the service-plan.json just written, and the test expects
        // the second page to start at Chaîne 25, so 24 cards are on the first page.
        TestSupport.apiOutage(true);
        try {
            Activity main = open();
            click(main, "Page suivante");
            assertEquals("Chaîne 25", names(main).get(0));
            controller.pause();
            // commit() writes synchronously, so the changed favourites are stored before the
            // resume rebuilds the cards. The page shown must stay the second one.
            app.getSharedPreferences("freetv_alt", Context.MODE_PRIVATE).edit()
                    .putStringSet("favorites", Set.of("26")).commit();
            ChannelCardView before = cards(main).get(0);
            controller.resume();
            assertTrue(before.getParent() == null);
            assertEquals("Chaîne 25", names(main).get(0));
        } finally {
            TestSupport.apiOutage(false);
        }
    }

    private Activity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        // Cards arrive asynchronously, and waiting for the first one keeps tests from reading an
        // empty grid.
        waitUntil(() -> !cards(main).isEmpty());
        return main;
    }

    /** The channel grid's cards (not the popular and recent rows). */
    private static List<ChannelCardView> cards(Activity main) {
        List<ChannelCardView> found = all(main.getWindow().getDecorView(), ChannelCardView.class);
        found.removeIf(card -> !(card.getParent() instanceof GridLayout));
        return found;
    }

    private static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        for (ChannelCardView card : cards(main)) names.add(card.getChannel().name);
        return names;
    }

    private static ChannelCardView card(Activity main, String name) {
        // Throws instead of returning null, so a missing channel fails with its name.
        for (ChannelCardView card : cards(main)) if (card.getChannel().name.equals(name)) return card;
        throw new AssertionError("no card " + name);
    }

    /** Clicks the innermost view that takes clicks and shows the text. */
    private static void click(Activity main, String text) {
        clickable(main.getWindow().getDecorView(), text).performClick();
        // Lets the grid's delayed focus (80 ms) settle, as it would before the next action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View clickable(View view, String text) {
        // Searches depth first and checks children before their parent, so the innermost match
        // wins. It returns null when nothing matches, and click() then fails on the null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View match = clickable(((ViewGroup) view).getChildAt(i), text);
            if (match != null) return match;
        }
        return view.hasOnClickListeners() && shows(view, text) ? view : null;
    }

    private static void search(Activity main, String query) {
        click(main, "Rechercher une chaîne");
        // The search entry opens an AlertDialog, which is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work, so the filtered grid is in place before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
