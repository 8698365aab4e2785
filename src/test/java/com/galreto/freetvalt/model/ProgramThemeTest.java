/*
 * Checks that ProgramTheme.classify reads category, sub-category and title together. It returns
 * the prefixed id of the first matching theme in a fixed priority order, or an empty string.
 */
package com.galreto.freetvalt.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgramThemeTest {
    @Test
    public void firstThemeInPriorityOrderWins() {
        // Each row pits two themes against each other: news over sport, sport over kids, kids over
        // film, film over series, series over documentary, and a title alone can decide.
        String[][] cases = {
            // category, sub-category, title, theme
            {"Information", "", "Journal du sport", "news"},
            {"", "", "Météo", "news"},
            {"Sport", "Football", "Coupe des enfants", "sport"},
            {"", "Dessin-animé", "Le film", "kids"},
            {"Jeunesse", "", "", "kids"},
            {"Série", "", "Téléfilm", "film"},
            {"Documentaire", "Feuilleton", "", "series"},
            {"Jeu", "Documentaire", "", "documentary"},
            {"", "", "Talk-show du soir", "entertainment"},
            {"Autre", "", "Nuit", null},
        };
        for (String[] c : cases) {
            ProgramInfo program = new ProgramInfo(c[2], "", "", "", c[0], c[1], 0, 1);
            // The message joins the inputs so that a failure names the row.
            assertEquals(String.join("|", c[0], c[1], c[2]),
                    c[3] == null ? "" : ProgramTheme.PREFIX + c[3], ProgramTheme.classify(program));
        }
        // A null programme also yields an empty string.
        assertEquals("", ProgramTheme.classify(null));
    }
}
