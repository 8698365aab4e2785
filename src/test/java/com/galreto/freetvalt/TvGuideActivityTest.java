/*
 * Opens TvGuideActivity after pairing, waits for the first channel's row, then works with the grid
 * through its cells: visible TextViews tagged with a ProgramInfo whose content description starts
 * with the channel name and a comma. The first test reads titles and the window's range label,
 * then shifts the window forward and back by three hours. The second clicks cells in the past,
 * present and future and checks whether the player is started, with or without a start time, or a
 * toast explains the refusal. firstStart, the earliest start among the first channel's cells,
 * shows that the grid has changed.
 */
package com.galreto.freetvalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galreto.freetvalt.model.ProgramInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TvGuideActivityTest {
    private static final long HOUR = 3600L;
    /**
     * Captures the hours and minutes of both ends at the tail of the range label.
     */
    private static final Pattern RANGE = Pattern.compile(" · (\\d\\d):(\\d\\d) – (\\d\\d):(\\d\\d)$");

    @Test
    public void guideListsTheCatalogueAndMovesItsWindowByThreeHours() throws Exception {
        Activity guide = open();
        View root = guide.findViewById(android.R.id.content);
        assertTrue(TestSupport.shows(root, "Regarder la chaîne 1 TF1"));
        assertTrue(TestSupport.shows(root, "Regarder la chaîne 50 Sport Extra"));
        // A 7 h window holds a whole 6 h cycle of each channel's schedule on the stand-in.
        assertEquals(Set.of("Le Journal", "Les Feux de l'amour", "Qui veut gagner des millions ?",
                "Météo", "Le Film"), titles(root, "TF1"));
        assertEquals(Set.of("Tennis : Open de France", "Basket : championnat",
                "Cyclisme : étape du jour"), titles(root, "Sport Extra"));
        TextView range = (TextView) TestSupport.find(root, " – ");
        String label = range.getText().toString();
        long firstStart = firstStart(root);
        int[] times = times(label);
        // The window is 7 h in minutes; the second form covers a window that passes midnight, e.g.
        // 21:00–04:00 gives 240 − 1260 = −1020 = 420 − 1440.
        assertTrue(times[1] - times[0] == 7 * 60 || times[1] - times[0] == 7 * 60 - 24 * 60);

        shift(root, "suivantes");
        int[] later = times(range.getText().toString());
        // The modulo keeps minutes within the day: 22:30 is 1350, plus 180 is 1530, and 1530 %
        // 1440 = 90, i.e. 01:30.
        assertEquals((times[0] + 3 * 60) % (24 * 60), later[0]);
        assertEquals((times[1] + 3 * 60) % (24 * 60), later[1]);
        // Start times in seconds keep increasing even when the clock labels wrap past midnight.
        assertTrue(firstStart(root) > firstStart);

        shift(root, "précédentes");
        // One step forward and one back restores the exact label and first start.
        assertEquals(label, range.getText().toString());
        assertEquals(firstStart, firstStart(root));
    }

    @Test
    public void endedProgrammeReplaysOnlyWithinFourHoursOnAStartOverChannel() throws Exception {
        Activity guide = open();
        View root = guide.findViewById(android.R.id.content);
        // Steps back so that programmes which ended in the last few hours are in view.
        shift(root, "précédentes");
        long now = System.currentTimeMillis() / 1000L;
        // An ended programme that began under four hours ago, with a minute of margin for time
        // passing during the test.
        TextView recent = cell(root, "TF1", p -> p.end <= now && now - p.start < 4 * HOUR - 60);
        recent.performClick();
        Intent play = shadowOf(guide).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("201", play.getStringExtra("channel_id"));
        assertEquals("201", play.getStringExtra("dash_id"));
        // The replay start equals the programme's own start, so playback begins at its beginning.
        assertEquals(program(recent).start, play.getLongExtra("start_time_seconds", 0));

        // Currently airing with more than a minute left: this opens live, with no start time.
        cell(root, "TF1", p -> p.start <= now && now + 60 < p.end).performClick();
        assertFalse(shadowOf(guide).getNextStartedActivity().hasExtra("start_time_seconds"));

        // This channel does not allow start-over, so an ended programme is refused with a toast.
        cell(root, "France 3", p -> p.end <= now).performClick();
        assertEquals("Cette chaîne ne permet pas de revoir ce programme.", ShadowToast.getTextOfLatestToast());

        // A programme starting more than a minute from now only shows when it will air.
        cell(root, "TF1", p -> p.start > now + 60).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Diffusion prévue à "));

        // A second step back brings in programmes that started more than four hours ago.
        shift(root, "précédentes");
        cell(root, "TF1", p -> p.end <= now && now - p.start > 4 * HOUR).performClick();
        assertEquals("Ce programme est hors de la fenêtre de reprise.", ShadowToast.getTextOfLatestToast());
        // The three refused clicks started nothing; the two earlier starts were already taken by
        // getNextStartedActivity.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    private static Activity open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.acceptDisclaimer(app);
        TestSupport.pair(app);
        Activity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        View root = guide.findViewById(android.R.id.content);
        // Cells in the first channel's row mean the catalogue and the schedule have both loaded.
        TestSupport.waitUntil(() -> !cells(root, "TF1").isEmpty());
        return guide;
    }

    /** Clicks "‹ 3 h" or "3 h ›" (by their descriptions) and waits for the new grid. */
    private static void shift(View root, String which) {
        View button = TestSupport.find(root, "trois heures " + which);
        long before = firstStart(root);
        button.performClick();
        // Both conditions must hold, so the wait cannot end on the old grid.
        TestSupport.waitUntil(() -> button.isEnabled() && firstStart(root) != before);
    }

    private static List<TextView> cells(View root, String channel) {
        return TestSupport.texts(root).stream()
                .filter(view -> view.getTag() instanceof ProgramInfo && view.isShown()
                        && view.getContentDescription().toString().startsWith(channel + ", "))
                .collect(Collectors.toList());
    }

    private static Set<String> titles(View root, String channel) {
        return cells(root, channel).stream().map(cell -> program(cell).title).collect(Collectors.toSet());
    }

    private static TextView cell(View root, String channel, Predicate<ProgramInfo> wanted) {
        return cells(root, channel).stream().filter(view -> wanted.test(program(view)))
                .findFirst().orElseThrow();
    }

    private static ProgramInfo program(View cell) {
        return (ProgramInfo) cell.getTag();
    }

    private static long firstStart(View root) {
        // Returns -1 when no cell is shown, so shift still sees a change once cells appear.
        return cells(root, "TF1").stream().mapToLong(view -> program(view).start).min().orElse(-1);
    }

    /** Start and end of the range label, in minutes of the day. */
    private static int[] times(String label) {
        Matcher matcher = RANGE.matcher(label);
        assertTrue(label, matcher.find());
        return new int[] {
                Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)) * 60 + Integer.parseInt(matcher.group(4))};
    }
}
