/*
 * Downloads an M3U playlist over HTTP on one background thread and builds an index from channel
 * number and normalised channel name to stream URL. load hands the download to the executor; any
 * failure is reported to the callback as an empty index rather than thrown. Parsing pairs each
 * #EXTINF title with the next non-blank, non-comment line. When several streams share a key, the
 * one with the higher quality score (lower bitrate) is kept. find looks up a Channel by number
 * first and by name second.
 */
package com.galreto.freetvalt.data;

import android.content.Context;

import com.galreto.freetvalt.model.Channel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the Freebox local M3U playlist and indexes its stream URLs by channel number and name.
 */
public final class LocalPreviewRepository {
    private static final String PLAYLIST_URL = "http://mafreebox.freebox.fr/freeboxtv/playlist.m3u";
    /**
     * Splits titles such as "12 - Info" into number 12 and name "Info"; it allows up to three
     * digits and a hyphen, en dash or dot as separator.
     */
    private static final Pattern CHANNEL_NUMBER = Pattern.compile("^\\s*(\\d{1,3})\\s*[-–.]\\s*(.+)$");
    /**
     * Removes a trailing parenthesised tag that contains a quality word, so "Info (HD)" becomes
     * "Info".
     */
    private static final Pattern QUALITY_SUFFIX = Pattern.compile("\\s*\\([^)]*(?:hd|sd|auto|bas|faible|tnt)[^)]*\\)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * A single thread runs loads one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Callback { void onLoaded(PreviewIndex index); }

    public LocalPreviewRepository(Context ignored) {}

    /**
     * The callback runs on the executor thread, not the caller's, so a caller that needs the main
     * thread must post back itself.
     */
    public void load(Callback callback) {
        executor.execute(() -> {
            // Timeouts, HTTP errors and parse errors all become an empty index here.
            try { callback.onLoaded(downloadAndParse()); }
            catch (Exception e) { callback.onLoaded(new PreviewIndex()); }
        });
    }

    /**
     * shutdownNow interrupts a running load, and later load calls are rejected by the executor.
     */
    public void shutdown() { executor.shutdownNow(); }

    private PreviewIndex downloadAndParse() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PLAYLIST_URL).openConnection();
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(7_000);
        connection.setRequestProperty("User-Agent", "FreeTVAlt/2.0 AndroidTV");
        try {
            // Any non-2xx status throws, which load turns into an empty index.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            PreviewIndex index = new PreviewIndex();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Holds the title from the last #EXTINF until its URL line arrives; null means no
                // entry is waiting.
                String pendingName = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // An #EXTINF line without a comma still opens an entry, with an empty
                        // name.
                        pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (pendingName != null && !line.isEmpty() && !line.startsWith("#")) {
                        // Only these schemes are indexed, but any other content line still clears
                        // pendingName so the title is not attached to a later URL.
                        if (line.startsWith("rtsp://") || line.startsWith("http://") || line.startsWith("https://")) {
                            index.add(pendingName, line);
                        }
                        pendingName = null;
                    }
                }
            }
            return index;
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            connection.disconnect();
        }
    }

    /** Higher values favour lower-bitrate streams. */
    private static int qualityScore(String name, String url) {
        // Joining name and URL lets a marker in either one count: a URL containing "flavour=ld"
        // scores 4, and a name ending in " SD" scores 3.
        String value = (name + " " + url).toLowerCase(Locale.ROOT);
        if (value.contains("flavour=ld") || value.contains("bas d\u00e9bit") || value.contains("bas debit")) return 4;
        if (value.contains("flavour=sd") || value.contains("standard") || value.contains(" sd")) return 3;
        if (value.contains("auto")) return 2;
        return 1; // unknown HD/UHD profiles must never beat an explicit LD choice
    }

    /**
     * Removes accents through NFD decomposition, lowercases, spells "+" as " plus ", turns each
     * run of other characters into one space, then drops "la " before "chaine". For example, "La
     * Chaîne Météo" becomes "chaine meteo" and "Sport+" becomes "sport plus".
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replace("+", " plus ")
            .replaceAll("[^a-z0-9]+", " ")
            .trim()
            .replace("la chaine", "chaine");
    }

    /**
     * A stream can be stored under both its number and its name, and the two maps are filled
     * independently.
     */
    public static final class PreviewIndex {
        private final Map<Integer, Entry> byNumber = new HashMap<>();
        private final Map<String, Entry> byName = new HashMap<>();

        private void add(String rawName, String url) {
            int score = qualityScore(rawName, url);
            Matcher numbered = CHANNEL_NUMBER.matcher(rawName);
            String cleanName = rawName;
            Integer number = null;
            // Titles without a leading number go only into byName.
            if (numbered.matches()) {
                number = Integer.parseInt(numbered.group(1));
                cleanName = numbered.group(2);
            }
            // For example, "12 - Info (HD)" gives number 12 and name key "info".
            cleanName = QUALITY_SUFFIX.matcher(cleanName).replaceFirst("").trim();
            Entry entry = new Entry(url, score);
            if (number != null) putBetter(byNumber, number, entry);
            putBetter(byName, normalize(cleanName), entry);
        }

        public String find(Channel channel) {
            // A number match wins even if the names differ.
            Entry entry = byNumber.get(channel.number);
            if (entry != null) return entry.url;
            // The name is normalised the same way as in add; the method returns null when neither
            // key matches.
            entry = byName.get(normalize(channel.name));
            return entry == null ? null : entry.url;
        }

        /**
         * This is the larger map size, not their sum, because most entries sit in both maps.
         */
        public int size() { return Math.max(byNumber.size(), byName.size()); }

        private static <K> void putBetter(Map<K, Entry> map, K key, Entry candidate) {
            Entry current = map.get(key);
            // The strict comparison keeps the earlier entry on a tie, so playlist order decides
            // between equal scores.
            if (current == null || candidate.score > current.score) map.put(key, candidate);
        }
    }

    private static final class Entry {
        final String url;
        final int score;
        Entry(String url, int score) { this.url = url; this.score = score; }
    }
}
