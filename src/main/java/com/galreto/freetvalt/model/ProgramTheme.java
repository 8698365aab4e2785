/*
 * Maps programmes and channel categories to a fixed set of theme ids, all prefixed with
 * "program:", and gives each theme a display label. classify searches the normalised category,
 * subcategory and title for keywords, and the first matching group wins. matches accepts a theme
 * if either the programme's classification or the channel category's default equals it.
 */
package com.galreto.freetvalt.model;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Normalises programme categories into stable local filter identifiers. */
public final class ProgramTheme {
    /**
     * Keeps theme ids apart from other filter ids that share the same id space.
     */
    public static final String PREFIX = "program:";

    public static final class Definition {
        public final String id;
        public final String label;

        private Definition(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Order here is the display order of the filters; label looks ids up in this list.
     */
    public static final List<Definition> DEFINITIONS = Collections.unmodifiableList(Arrays.asList(
        new Definition(PREFIX + "news", "Infos"),
        new Definition(PREFIX + "film", "Films"),
        new Definition(PREFIX + "series", "S\u00e9ries"),
        new Definition(PREFIX + "entertainment", "Divertissements"),
        new Definition(PREFIX + "sport", "Sports"),
        new Definition(PREFIX + "kids", "Jeunesse"),
        new Definition(PREFIX + "documentary", "Documentaires")
    ));

    private ProgramTheme() {}

    public static String classify(ProgramInfo program) {
        if (program == null) return "";
        String text = normalize(program.category + " " + program.subCategory + " " + program.title);
        // Groups are tested in a fixed order, so "journal du football" counts as news, not sport.
        if (containsAny(text, "journal", "actualit", "information", "politique", "economie", "meteo")) {
            return PREFIX + "news";
        }
        if (containsAny(text, "sport", "football", "rugby", "tennis", "cyclisme", "formule 1", "basket")) {
            return PREFIX + "sport";
        }
        // Kids is tested before entertainment because "jeu" would also match "jeunesse".
        if (containsAny(text, "jeunesse", "enfant", "dessin anime", "animation", "manga")) {
            return PREFIX + "kids";
        }
        if (containsAny(text, "film", "telefilm", "cinema")) return PREFIX + "film";
        if (containsAny(text, "serie", "feuilleton", "sitcom")) return PREFIX + "series";
        if (containsAny(text, "documentaire")) return PREFIX + "documentary";
        // Keywords are substrings, so "jeu" also matches longer words that contain it.
        if (containsAny(text, "divertissement", "jeu", "talk show", "variete", "spectacle", "concert",
            "telerealite", "humour")) {
            return PREFIX + "entertainment";
        }
        return "";
    }

    /** Maps a channel category to its default programme theme. */
    public static String defaultForChannelCategory(String categoryId) {
        // Channel category ids outside these cases, or null, have no default theme and return "".
        if (categoryId == null) return "";
        switch (categoryId) {
            case "news": return PREFIX + "news";
            case "sport": return PREFIX + "sport";
            case "cinema": return PREFIX + "film";
            case "kids": return PREFIX + "kids";
            case "discovery": return PREFIX + "documentary";
            case "entertainment": return PREFIX + "entertainment";
            default: return "";
        }
    }

    /**
     * A channel can match a theme through its category even when its current programme is unknown
     * or classifies differently.
     */
    public static boolean matches(String themeId, String channelCategoryId, ProgramInfo program) {
        return themeId.equals(classify(program))
            || themeId.equals(defaultForChannelCategory(channelCategoryId));
    }

    public static String label(String themeId) {
        for (Definition definition : DEFINITIONS) {
            if (definition.id.equals(themeId)) return definition.label;
        }
        // Ids not found in DEFINITIONS, including "", get this generic label.
        return "Programme en cours";
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }

    /**
     * A null becomes "", accents are stripped, and hyphens become spaces, so "Dessin-animé" turns
     * into "dessin anime" and matches the kids keywords.
     */
    private static String normalize(String value) {
        String normalised = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "");
        return normalised.toLowerCase(Locale.FRENCH).replace('-', ' ').replaceAll("\\s+", " ").trim();
    }
}
