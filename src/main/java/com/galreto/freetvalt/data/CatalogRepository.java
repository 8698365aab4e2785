/*
 * Builds the channel catalogue and programme guides from a remote service plan and EPG endpoints.
 * When the network fails it falls back to a cached plan, and then to a bundled asset. Every public
 * loading method queues its work on one background thread, so requests run one at a time in
 * submission order and callbacks fire on that thread, not the caller's. The plan is parsed into
 * channels, which are filtered by free access or by rights read from the stored session token,
 * sorted by number and grouped into ordered categories. Current programmes are then written into
 * the catalogue's channel objects, which can later be refreshed in place or used to build
 * per-channel and wall guides.
 */
package com.galreto.freetvalt.data;

import android.content.Context;
import android.util.Base64;

import com.galreto.freetvalt.model.Catalog;
import com.galreto.freetvalt.model.Category;
import com.galreto.freetvalt.model.Channel;
import com.galreto.freetvalt.model.ProgramInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogRepository {
    private static final String SERVICE_PLAN_URL = "https://api.oqee.net/api/v6/service_plan";
    private static final String EPG_URL = "https://api.oqee.net/api/v1/epg/all/";
    private static final String CHANNEL_EPG_URL = "https://api.oqee.net/api/v1/epg/by_channel/";
    /**
     * Width of the per-channel EPG windows, 21600 seconds; loadChannelGuide aligns every request
     * to a multiple of it.
     */
    private static final long EPG_WINDOW_SECONDS = 6L * 60L * 60L;
    /**
     * How far before now the per-channel guide reaches, 14400 seconds; the same span decides
     * whether the following window is fetched too.
     */
    private static final long LIVE_BUFFER_SECONDS = 4L * 60L * 60L;
    /**
     * The all-channel endpoint is addressed by hour-aligned timestamps, used both for current
     * programmes and for the wall guide.
     */
    private static final long GUIDE_HOUR_SECONDS = 60L * 60L;
    /**
     * Caps a wall guide at 43200 seconds. With an unaligned start this means at most 13 hourly
     * requests.
     */
    private static final long MAX_GUIDE_SPAN_SECONDS = 12L * 60L * 60L;
    /**
     * Limit of 4194304 counted in decoded characters by readStream, not in bytes.
     */
    private static final int MAX_RESPONSE_SIZE = 4 * 1024 * 1024;

    /**
     * Known category ids in display order. The index becomes Category.order, and ids not listed
     * all get order 11 so they sort last.
     */
    private static final List<String> CATEGORY_ORDER = Arrays.asList(
            "generalist", "news", "sport", "cinema", "entertainment", "kids",
            "music", "discovery", "local", "foreigner", "other");

    private final Context context;
    /**
     * A single worker shared by all loads, so a wall guide of many windows delays any channel
     * guide or refresh queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * onError receives a user-facing message, and only when the network, the cached plan and the
     * bundled fallback have all failed.
     */
    public interface Callback {
        void onLoaded(Catalog catalog);
        void onError(String message);
    }

    public interface ChannelGuideCallback {
        void onLoaded(List<ProgramInfo> programs);
        void onError();
    }

    /**
     * partial is true when at least one hourly window could not be loaded, though at least one
     * did.
     */
    public interface TvGuideCallback {
        void onLoaded(Map<String, List<ProgramInfo>> programsByChannel, boolean partial);
        void onError();
    }

    /**
     * changedChannels counts channels whose current programme differs from before, as judged by
     * sameProgram.
     */
    public interface ProgramRefreshCallback {
        void onRefreshed(int changedChannels);
        void onError();
    }

    /**
     * Always builds a normal repository, whose catalogue is filtered by the session's rights
     * rather than by review-mode rules.
     */
    public CatalogRepository(Context context) {
        this(context, false);
    }

    public void load(final Callback callback) {
        executor.execute(() -> {
            Catalog catalog;
            try {
                // Any failure here, whether network, non-2xx status, size cap or a plan missing
                // its required keys, drops to the cache path below.
                String servicePlan = download(SERVICE_PLAN_URL);
                catalog = parseServicePlan(servicePlan, "Catalogue Free en direct");
                // Cached only once parsed, so a reply that is no service plan keeps the last good one.
                writeCache("service-plan.json", servicePlan);
            } catch (Exception ignored) {
                // The cached plan is parsed with a different status text, so the UI can tell a
                // cached catalogue from a live one.
                catalog = loadCachedCatalog();
                if (catalog == null) {
                    try {
                        // If the bundled asset is also unreadable or malformed, the callback gets
                        // an error and onLoaded is never called.
                        catalog = parseFallback(readAsset("fallback_channels.json"));
                    } catch (Exception error) {
                        callback.onError("Catalogue indisponible");
                        return;
                    }
                }
            }
            // Runs for whichever source produced the catalogue, including the bundled fallback,
            // whose channel ids may or may not match EPG keys.
            try {
                applyPrograms(catalog, downloadCurrentPrograms());
            } catch (Exception ignored) {
                // A catalogue without current programme data is still useful.
            }
            callback.onLoaded(catalog);
        });
    }

    /**
     * Parsing completes before applyPrograms runs, so a failed download or bad JSON leaves every
     * channel's program as it was.
     */
    public void refreshPrograms(final Catalog catalog,
            final ProgramRefreshCallback callback) {
        executor.execute(() -> {
            try {
                int changed = applyPrograms(catalog, downloadCurrentPrograms());
                callback.onRefreshed(changed);
            } catch (Exception error) {
                callback.onError();
            }
        });
    }

    /**
     * Refresh delays are clamped between 15 seconds and 15 minutes; 5 minutes is used when no
     * programme end is known.
     */
    private static final long MIN_PROGRAM_REFRESH_DELAY_MS = 15_000L;
    private static final long MAX_PROGRAM_REFRESH_DELAY_MS = 15L * 60L * 1000L;
    private static final long DEFAULT_PROGRAM_REFRESH_DELAY_MS = 5L * 60L * 1000L;

    /**
     * Schedules the next refresh just after the earliest upcoming programme end. For example, now
     * 1000 and earliest end 1120 give 120*1000+5000 = 125000 ms, which lies inside the bounds.
     */
    public static long nextProgramRefreshDelay(Catalog catalog) {
        long now = System.currentTimeMillis() / 1000L;
        long nextBoundary = Long.MAX_VALUE;
        for (Channel channel : catalog.channels) {
            ProgramInfo program = channel.program;
            // Ended programmes are skipped, so a stale entry cannot produce a zero or negative
            // delay.
            if (program == null || program.end <= now) continue;
            if (program.end < nextBoundary) nextBoundary = program.end;
        }
        // Covers an empty channel list and one where every programme is null or already over.
        if (nextBoundary == Long.MAX_VALUE) return DEFAULT_PROGRAM_REFRESH_DELAY_MS;
        // An end only 3 seconds away gives 8000 ms, which the clamp raises to 15000. The 5-second
        // margin places the refresh after the boundary, not on it.
        long delay = (nextBoundary - now) * 1000L + 5_000L;
        return Math.max(MIN_PROGRAM_REFRESH_DELAY_MS,
                Math.min(MAX_PROGRAM_REFRESH_DELAY_MS, delay));
    }

    /**
     * Interrupts running work. Any later load call throws RejectedExecutionException from execute
     * instead of queuing.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    public void loadChannelGuide(final String channelId,
            final ChannelGuideCallback callback) {
        executor.execute(() -> {
            try {
                long now = System.currentTimeMillis() / 1000L;
                // With now = 30000, start = (15600/21600)*21600 = 0 and end = 21600, so two
                // windows are fetched. Since 44400 > 43200, the third window at 43200 is fetched
                // as well.
                long start = ((now - LIVE_BUFFER_SECONDS)
                        / EPG_WINDOW_SECONDS) * EPG_WINDOW_SECONDS;
                long end = (now / EPG_WINDOW_SECONDS) * EPG_WINDOW_SECONDS;
                List<ProgramInfo> programs = parseChannelEpg(
                        download(CHANNEL_EPG_URL + channelId + "/" + start));
                // When now sits at least 4 hours into its window, start and end are the same
                // window, so a second request would only duplicate it.
                if (end != start) {
                    programs.addAll(parseChannelEpg(
                            download(CHANNEL_EPG_URL + channelId + "/" + end)));
                }
                // The window after end is needed only once now is more than 2 hours past end,
                // because now + 4h must then exceed end + 6h.
                long nextWindow = end + EPG_WINDOW_SECONDS;
                if (now + LIVE_BUFFER_SECONDS > nextWindow) {
                    programs.addAll(parseChannelEpg(
                            download(CHANNEL_EPG_URL + channelId + "/" + nextWindow)));
                }
                // Windows overlap at their edges, so programmes returned by two requests are
                // merged before the result is delivered.
                callback.onLoaded(uniquePrograms(programs));
            } catch (Exception error) {
                callback.onError();
            }
        });
    }

    /**
     * Timestamps are in seconds. The callback map holds one list per catalogue channel, in
     * catalogue order, and channels with no data get empty lists.
     */
    public void loadTvGuide(final Catalog catalog, long requestedStart,
            long requestedEnd, final TvGuideCallback callback) {
        executor.execute(() -> {
            if (catalog == null || catalog.channels.isEmpty()) {
                callback.onError();
                return;
            }
            // A negative start becomes 0. An end earlier than start + 1 h is pushed to start +
            // 3600 and capped at start + 43200.
            long start = Math.max(0L, requestedStart);
            long end = Math.max(start + GUIDE_HOUR_SECONDS, requestedEnd);
            end = Math.min(end, start + MAX_GUIDE_SPAN_SECONDS);
            // For start = 37800 and end = 41400, firstWindow = 36000 and lastWindow =
            // 41399/3600*3600 = 39600. Subtracting 1 keeps an end exactly on an hour from
            // requesting an empty window.
            long firstWindow = (start / GUIDE_HOUR_SECONDS) * GUIDE_HOUR_SECONDS;
            long lastWindow = ((end - 1L) / GUIDE_HOUR_SECONDS)
                    * GUIDE_HOUR_SECONDS;
            Set<String> channelIds = new HashSet<>();
            Map<String, List<ProgramInfo>> programs = new LinkedHashMap<>();
            for (Channel channel : catalog.channels) {
                channelIds.add(channel.id);
                programs.put(channel.id, new ArrayList<ProgramInfo>());
            }

            // In the example above, (39600 - 36000)/3600 + 1 = 2 windows.
            int expectedWindows = (int) ((lastWindow - firstWindow)
                    / GUIDE_HOUR_SECONDS) + 1;
            int loadedWindows = 0;
            for (long window = firstWindow; window <= lastWindow;
                    window += GUIDE_HOUR_SECONDS) {
                try {
                    String json = download(EPG_URL + window);
                    appendGuidePrograms(json, channelIds, programs,
                            start, end);
                    loadedWindows++;
                } catch (Exception ignored) {
                    // Other windows can still improve the wall guide.
                }
            }

            // Reports failure only when every window failed. A partial guide is still delivered.
            if (loadedWindows == 0) {
                callback.onError();
                return;
            }
            // A programme crossing an hour boundary appears in both hourly replies, so each list
            // is deduplicated and sorted by start.
            for (Map.Entry<String, List<ProgramInfo>> entry : programs.entrySet()) {
                entry.setValue(uniquePrograms(entry.getValue()));
            }
            callback.onLoaded(programs, loadedWindows < expectedWindows);
        });
    }

    /**
     * Returns null when no cached plan exists or it no longer parses, which lets load move on to
     * the bundled asset.
     */
    private Catalog loadCachedCatalog() {
        File cache = new File(context.getFilesDir(), "service-plan.json");
        if (!cache.isFile()) return null;
        try {
            return parseServicePlan(readFile(cache), "Catalogue Free en cache");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * result, result.channels and result.channel_list are required, and getJSONObject or
     * getJSONArray throws if any is missing. The list supplies order and type, and the channels
     * object supplies each channel's details by id.
     */
    private Catalog parseServicePlan(String json, String status) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject result = root.getJSONObject("result");
        JSONObject payloads = result.getJSONObject("channels");
        JSONArray channelList = result.getJSONArray("channel_list");

        Map<String, String> categoryNames = new HashMap<>();
        // Categories are optional. An entry without an id is stored under "other" and one without
        // a name as "Autres".
        JSONArray categories = result.optJSONArray("channels_categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                if (item != null) {
                    categoryNames.put(item.optString("id", "other"),
                            item.optString("name", "Autres"));
                }
            }
        }

        LinkedHashMap<String, Channel> parsed = new LinkedHashMap<>();
        for (int i = 0; i < channelList.length(); i++) {
            JSONObject entry = channelList.optJSONObject(i);
            if (entry == null) continue;
            String type = entry.optString("type");
            if (!"channel".equals(type) && !"regional_channel".equals(type)) continue;

            // A missing channel_id becomes "-1". Only the first list entry for an id is kept, as a
            // later duplicate hits containsKey.
            String channelId = String.valueOf(entry.optInt("channel_id", -1));
            JSONObject payload = payloads.optJSONObject(channelId);
            if (payload == null || parsed.containsKey(channelId)) continue;

            String categoryId = payload.optString("category_id", "other");
            // Adult, test, VOD and mosaic entries never reach the catalogue, regardless of rights.
            if (payload.optBoolean("adult", false) || payload.optBoolean("is_test", false)
                    || "adult".equals(categoryId) || "vod".equals(categoryId)
                    || "mosaic".equals(categoryId)) {
                continue;
            }

            String name = payload.optString("name", "Chaîne " + entry.optInt("number"));
            // The dark icon wins unless it is empty. Its %d placeholder is sized by
            // formatImageUrl.
            String icon = formatImageUrl(firstNonEmpty(
                    payload.optString("icon_dark"), payload.optString("icon_light")));
            JSONObject streams = payload.optJSONObject("streams");
            String dash = streams == null ? "" : streams.optString("dash");
            Channel channel = new Channel(channelId, entry.optInt("number"), name,
                    categoryId, icon, payload.optString("color", "#1A202C"),
                    payload.optBoolean("free_access", false), dash);
            channel.startOverAllowed = payload.optBoolean("startover_allowed", false);
            channel.freeboxId = jsonId(payload.opt("freebox_id"));
            channel.fromCanalPlus = payload.optBoolean("from_canalplus", false);
            channel.canalPlusId = jsonId(payload.opt("canalplus_id"));
            parsed.put(channelId, channel);
        }

        // Review mode ignores the session token and keeps only free, unflagged channels. Otherwise
        // rights from the token and the plan's packs object add entitled channels.
        List<Channel> channels = publicReviewMode
                ? filterPublicReviewChannels(new ArrayList<>(parsed.values()))
                : filterEntitledChannels(
                        new ArrayList<>(parsed.values()), result.optJSONObject("packs"));
        // Collections.sort is stable, so channels sharing a number keep their service-plan order.
        Collections.sort(channels, (first, second) ->
                Integer.compare(first.number, second.number));
        Set<String> categoryIds = new HashSet<>();
        for (Channel channel : channels) categoryIds.add(channel.categoryId);
        return new Catalog(channels, buildCategories(categoryIds, categoryNames), status);
    }

    /**
     * number, id and name are required. One malformed entry throws, which fails the whole fallback
     * and makes load report an error.
     */
    private Catalog parseFallback(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Channel> channels = new ArrayList<>();
        Set<String> categories = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String category = item.optString("category", "other");
            Channel channel = new Channel(item.getString("id"), item.getInt("number"),
                    item.getString("name"), category, item.optString("icon"),
                    item.optString("color", "#1A202C"), item.optBoolean("free", false),
                    item.optString("dash"));
            // The fallback asset carries no provider flag, so it is inferred from the upper-cased
            // name.
            channel.fromCanalPlus =
                    channel.name.toUpperCase(Locale.ROOT).contains("CANAL+");
            if (channel.freeAccess && !channel.fromCanalPlus) {
                channels.add(channel);
                categories.add(category);
            }
        }
        Collections.sort(channels, (first, second) ->
                Integer.compare(first.number, second.number));
        // No names map is passed, so every fallback category uses defaultCategoryName.
        return new Catalog(channels, buildCategories(categories, Collections.emptyMap()),
                "Catalogue de secours");
    }

    /**
     * Turns category ids into Category objects sorted by CATEGORY_ORDER. A name from the plan
     * beats the built-in default.
     */
    private List<Category> buildCategories(Set<String> ids, Map<String, String> names) {
        List<Category> categories = new ArrayList<>();
        for (String id : ids) {
            int order = CATEGORY_ORDER.indexOf(id);
            // Unknown ids share order 11. Their relative order then follows HashSet iteration,
            // which is unspecified.
            if (order < 0) order = CATEGORY_ORDER.size();
            String name = names.get(id);
            categories.add(new Category(id, name == null ? defaultCategoryName(id) : name, order));
        }
        Collections.sort(categories, (first, second) ->
                Integer.compare(first.order, second.order));
        return categories;
    }

    /**
     * Maps channel id to the programme airing now in one hourly EPG reply. Channels with nothing
     * covering now get no entry, so applyPrograms clears their program.
     */
    private Map<String, ProgramInfo> parseEpg(String json) throws JSONException {
        JSONObject entries = new JSONObject(json).getJSONObject("result")
                .getJSONObject("entries");
        Map<String, ProgramInfo> programs = new HashMap<>();
        long now = System.currentTimeMillis() / 1000L;
        Iterator<String> channelIds = entries.keys();
        while (channelIds.hasNext()) {
            String channelId = channelIds.next();
            JSONArray programList = entries.optJSONArray(channelId);
            if (programList == null) continue;
            JSONObject selected = null;
            String selectedPicture = "";
            for (int i = 0; i < programList.length(); i++) {
                JSONObject wrapper = programList.optJSONObject(i);
                JSONObject program = wrapper == null ? null : wrapper.optJSONObject("live");
                if (program == null) continue;
                String picture = programPicture(wrapper);
                long start = program.optLong("start");
                long end = program.optLong("end");
                // The interval is half-open: a programme ending exactly at now is skipped, and the
                // first covering entry wins.
                if (start <= now && now < end) {
                    selected = program;
                    selectedPicture = picture;
                    break;
                }
            }
            if (selected != null) {
                programs.put(channelId, new ProgramInfo(selected.optString("title",
                        "Programme en cours"), selected.optString("sub_title"),
                        selected.optString("description"), selectedPicture,
                        selected.optString("category"), selected.optString("sub_category"),
                        selected.optLong("start"), selected.optLong("end")));
            }
        }
        return programs;
    }

    /**
     * Programme entries without a live object are skipped. The list is sorted by start because the
     * callers merge several windows.
     */
    private List<ProgramInfo> parseChannelEpg(String json) throws JSONException {
        JSONArray entries = new JSONObject(json).getJSONObject("result")
                .getJSONArray("entries");
        List<ProgramInfo> programs = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject wrapper = entries.optJSONObject(i);
            JSONObject program = wrapper == null ? null : wrapper.optJSONObject("live");
            if (program == null) continue;
            programs.add(new ProgramInfo(program.optString("title", "Programme"),
                    program.optString("sub_title"), program.optString("description"),
                    programPicture(wrapper), program.optString("category"),
                    program.optString("sub_category"), program.optLong("start"),
                    program.optLong("end")));
        }
        Collections.sort(programs, (first, second) ->
                Long.compare(first.start, second.start));
        return programs;
    }

    /**
     * Appends, to existing per-channel lists, only programmes overlapping the requested span and
     * only for catalogue channels. Keys unknown to the catalogue are ignored.
     */
    private void appendGuidePrograms(String json, Set<String> channelIds,
            Map<String, List<ProgramInfo>> target, long requestedStart,
            long requestedEnd) throws JSONException {
        JSONObject entries = new JSONObject(json).getJSONObject("result")
                .getJSONObject("entries");
        Iterator<String> sourceIds = entries.keys();
        while (sourceIds.hasNext()) {
            String channelId = sourceIds.next();
            if (!channelIds.contains(channelId)) continue;
            JSONArray programList = entries.optJSONArray(channelId);
            List<ProgramInfo> targetList = target.get(channelId);
            if (programList == null || targetList == null) continue;
            for (int i = 0; i < programList.length(); i++) {
                JSONObject wrapper = programList.optJSONObject(i);
                JSONObject program = wrapper == null ? null : wrapper.optJSONObject("live");
                if (program == null) continue;
                long start = program.optLong("start");
                long end = program.optLong("end");
                // An overlap test on half-open ranges: with span 37800–41400, a programme from
                // 36000 to 37800 is dropped, while one from 37000 to 38000 is kept.
                if (end <= requestedStart || start >= requestedEnd) continue;
                targetList.add(new ProgramInfo(program.optString("title", "Programme"),
                        program.optString("sub_title"), program.optString("description"),
                        programPicture(wrapper), program.optString("category"),
                        program.optString("sub_category"), start, end));
            }
        }
    }

    private Map<String, ProgramInfo> downloadCurrentPrograms()
            throws IOException, JSONException {
        long now = System.currentTimeMillis() / 1000L;
        // For now = 40000, the hourly window requested is 36000.
        long window = (now / GUIDE_HOUR_SECONDS) * GUIDE_HOUR_SECONDS;
        return parseEpg(download(EPG_URL + window));
    }

    /**
     * Overwrites every channel's program, including with null for channels missing from the map,
     * and returns how many changed.
     */
    private int applyPrograms(Catalog catalog, Map<String, ProgramInfo> programs) {
        int changed = 0;
        for (Channel channel : catalog.channels) {
            ProgramInfo updated = programs.get(channel.id);
            if (!sameProgram(channel.program, updated)) changed++;
            channel.program = updated;
        }
        return changed;
    }

    /**
     * Compares only start, end, title and picture URL, so a changed description alone does not
     * count as a change.
     */
    private boolean sameProgram(ProgramInfo first, ProgramInfo second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return first.start == second.start && first.end == second.end
                && first.title.equals(second.title)
                && first.pictureUrl.equals(second.pictureUrl);
    }

    /**
     * A channel is visible if it is free and not provider-flagged, or if any rights source names
     * it.
     */
    private List<Channel> filterEntitledChannels(List<Channel> channels,
            JSONObject packs) {
        Set<String> entitled = new HashSet<>();
        Map<String, String> freeboxToChannel = new HashMap<>();
        Map<String, String> canalToChannel = new HashMap<>();
        for (Channel channel : channels) {
            // External ids map back to catalogue ids. If two channels share one external id, the
            // later channel in the list wins.
            if (!channel.freeboxId.isEmpty()) freeboxToChannel.put(channel.freeboxId, channel.id);
            if (!channel.canalPlusId.isEmpty()) canalToChannel.put(channel.canalPlusId, channel.id);
        }

        // The payload is null without a session or token, and then only free, unflagged channels
        // survive.
        JSONObject payload = rightsPayload();
        if (payload != null) {
            JSONObject rights = payload.optJSONObject("rights");
            if (rights != null) {
                // Channel rights are external ids, translated through the first map.
                addMappedRights(rights.optJSONArray("channels"), freeboxToChannel, entitled);
                // Pack rights resolve to the plan's pack channel lists, which are used as
                // catalogue ids directly.
                addPackRights(rights.optJSONArray("packs"), packs, entitled);
            }
            // Here the rights are the object's keys, tried against the first id map and then the
            // second.
            JSONObject canal = payload.optJSONObject("canal_rights");
            JSONObject canalChannels = canal == null ? null : canal.optJSONObject("channels");
            if (canalChannels != null) {
                Iterator<String> rightIds = canalChannels.keys();
                while (rightIds.hasNext()) {
                    String rightId = rightIds.next();
                    String channelId = freeboxToChannel.get(rightId);
                    if (channelId == null) channelId = canalToChannel.get(rightId);
                    if (channelId != null) entitled.add(channelId);
                }
            }
        }

        List<Channel> visible = new ArrayList<>();
        for (Channel channel : channels) {
            if ((!channel.fromCanalPlus && channel.freeAccess) || entitled.contains(channel.id)) {
                visible.add(channel);
            }
        }
        return visible;
    }

    /**
     * Keeps only free, unflagged channels, the same rule the entitlement filter applies before
     * rights are added.
     */
    private List<Channel> filterPublicReviewChannels(List<Channel> channels) {
        List<Channel> visible = new ArrayList<>();
        for (Channel channel : channels) {
            if (channel.freeAccess && !channel.fromCanalPlus) visible.add(channel);
        }
        return visible;
    }

    /**
     * Rights whose external id matches no catalogue channel are silently dropped.
     */
    private void addMappedRights(JSONArray source, Map<String, String> mapping,
            Set<String> target) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            String freeboxId = jsonId(source.opt(i));
            String channelId = mapping.get(freeboxId);
            if (channelId != null) target.add(channelId);
        }
    }

    /**
     * Pack rights name packs by external_id, while the packs object is keyed by internal id, so an
     * index by external id is built first.
     */
    private void addPackRights(JSONArray packIds, JSONObject packs, Set<String> target) {
        if (packIds == null || packs == null) return;
        Map<String, JSONArray> packsByExternalId = new HashMap<>();
        Iterator<String> internalIds = packs.keys();
        while (internalIds.hasNext()) {
            JSONObject pack = packs.optJSONObject(internalIds.next());
            if (pack == null) continue;
            // Two packs sharing an external_id leave only the later one in the index.
            packsByExternalId.put(
                    jsonId(pack.opt("external_id")), pack.optJSONArray("channels"));
        }
        for (int i = 0; i < packIds.length(); i++) {
            JSONArray channels = packsByExternalId.get(jsonId(packIds.opt(i)));
            if (channels == null) continue;
            for (int channelIndex = 0; channelIndex < channels.length(); channelIndex++) {
                String channelId = jsonId(channels.opt(channelIndex));
                // Null entries become empty strings through jsonId and are skipped.
                if (!channelId.isEmpty()) target.add(channelId);
            }
        }
    }

    /**
     * Reads the token's second dot-separated segment as unpadded base64url JSON, in the JWT
     * layout. Any decode or parse failure yields null, as if no rights existed.
     */
    private JSONObject rightsPayload() {
        AuthSession session = new CredentialStore(context).read();
        if (session == null || session.rightsToken.isEmpty()) return null;
        String[] parts = session.rightsToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            byte[] payload = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Normalises JSON ids to strings, so a numeric 42 and the string "42" match. Null and
     * JSONObject.NULL become "".
     */
    private String jsonId(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value);
    }

    /**
     * Duplicates share start, end and title. A later duplicate replaces the earlier value, and the
     * result is re-sorted by start.
     */
    private List<ProgramInfo> uniquePrograms(List<ProgramInfo> programs) {
        LinkedHashMap<String, ProgramInfo> unique = new LinkedHashMap<>();
        for (ProgramInfo program : programs) {
            unique.put(program.start + ":" + program.end + ":" + program.title, program);
        }
        List<ProgramInfo> result = new ArrayList<>(unique.values());
        Collections.sort(result, (first, second) -> Long.compare(first.start, second.start));
        return result;
    }

    /**
     * Returns the whole body as UTF-8 text. It allows 8 s to connect and 12 s per read, and the
     * connection is released even when reading throws.
     */
    private String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "FreeTVAlt/2.0 AndroidTV");
        try {
            int code = connection.getResponseCode();
            // Redirects left unfollowed and error statuses both end here, as an IOException such
            // as "HTTP 404".
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            return readStream(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private String readAsset(String name) throws IOException {
        try (InputStream stream = context.getAssets().open(name)) {
            return readStream(stream);
        }
    }

    private String readFile(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return readStream(stream);
        }
    }

    /**
     * Closing the reader also closes the supplied stream, so every caller hands over ownership of
     * its stream.
     */
    private String readStream(InputStream input) throws IOException {
        StringBuilder result = new StringBuilder();
        int size = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new BufferedInputStream(input), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                size += read;
                // The check runs before appending, so an oversized body fails without its tail
                // being buffered.
                if (size > MAX_RESPONSE_SIZE) throw new IOException("Réponse trop volumineuse");
                result.append(buffer, 0, read);
            }
        }
        return result.toString();
    }

    /**
     * Overwrites the previous cache file. A partial write can leave a truncated file, which
     * loadCachedCatalog then treats as absent.
     */
    private void writeCache(String name, String content) {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Caching is opportunistic and intentionally non-fatal.
        }
    }

    /**
     * Icon URLs are templates; %d is replaced with 240.
     */
    private static String formatImageUrl(String raw) {
        return raw == null ? "" : raw.replace("%d", "240");
    }

    /**
     * Prefers the preview picture over the main one and sizes the template to 320. No pictures
     * object yields "".
     */
    private static String programPicture(JSONObject program) {
        JSONObject pictures = program.optJSONObject("pictures");
        if (pictures == null) return "";
        String raw = firstNonEmpty(pictures.optString("preview"),
                pictures.optString("main"));
        return raw == null ? "" : raw.replace("%d", "320");
    }

    /**
     * Returns second whenever first is null or empty, even if second is empty too.
     */
    private static String firstNonEmpty(String first, String second) {
        return first == null || first.isEmpty() ? second : first;
    }

    /**
     * Built-in French labels for the known ids. Anything else becomes "Autres".
     */
    private static String defaultCategoryName(String id) {
        switch (id) {
            case "generalist": return "Généralistes";
            case "news": return "Information";
            case "sport": return "Sport";
            case "cinema": return "Cinéma & séries";
            case "entertainment": return "Divertissement";
            case "kids": return "Jeunesse";
            case "music": return "Musique";
            case "discovery": return "Découverte";
            case "local": return "Locales";
            case "foreigner": return "Internationales";
            default: return "Autres";
        }
    }

    /**
     * Chooses between the review-mode and rights-based filters in parseServicePlan.
     */
    private final boolean publicReviewMode;

    /**
     * Keeps only the application context, so the repository holds no reference to the component
     * passed in.
     */
    private CatalogRepository(Context context, boolean publicReviewMode) {
        this.context = context.getApplicationContext();
        this.publicReviewMode = publicReviewMode;
    }

    /**
     * Review-mode repository: its catalogue shows only free, unflagged channels, whatever the
     * stored session.
     */
    public static CatalogRepository forPublicReview(Context context) {
        return new CatalogRepository(context, true);
    }
}
