/*
 * Checks that CatalogRepository turns a cached service plan and a rights token into a sorted list
 * of entitled channels with their categories. It also checks how the repository picks the delay
 * until the next programme refresh, and how it downloads the TV guide in hourly windows. The plan
 * test saves a session whose rights token carries the entitlements, writes the plan into the app's
 * files directory and loads with the API outage switched on. The guide test installs a JVM-wide
 * ProxySelector that records each hourly window requested and fails chosen ones. It drives
 * loadTvGuide through the guide helper, which waits on the callback.
 */
package com.galreto.freetvalt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galreto.freetvalt.TestSupport;
import com.galreto.freetvalt.model.Catalog;
import com.galreto.freetvalt.model.Category;
import com.galreto.freetvalt.model.Channel;
import com.galreto.freetvalt.model.ProgramInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    /** stubs/data.txt: every schedule repeats from this instant; TF1 (201) runs 60, 90, 60, 30, 120 min. */
    private static final long ORIGIN = 1_704_067_200L;
    private static final long HOUR = 3600L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Hourly window starts, in epoch seconds, parsed from the guide request paths the selector
     * sees. The list is concurrent because the selector may be called on the repository's download
     * threads rather than the test thread.
     */
    private final List<Long> windows = new CopyOnWriteArrayList<>();
    /**
     * Window starts whose requests are routed to an unreachable proxy, so their downloads fail.
     */
    private final Set<Long> unreachable = ConcurrentHashMap.newKeySet();

    /**
     * What TvGuideCallback.onLoaded delivered: programmes keyed by channel id, and whether some
     * windows failed. guide() returns null instead when onError fired.
     */
    private record Guide(Map<String, List<ProgramInfo>> programs, boolean partial) {}

    @Test
    public void servicePlanKeepsEntitledChannelsSortedWithTheirCategories() throws Exception {
        // Written with single quotes and turned into JSON by the replace below; no value holds an
        // apostrophe, so only delimiters change. Channels 10 to 21 each exercise one filter rule,
        // and channel 10 is numbered twice, at 27 and 60.
        String plan = ("{'result':{'channels':{"
                + "'10':{'name':'Info','category_id':'news','free_access':true,'icon_dark':'https://i/10_%d.png'},"
                + "'11':{'name':'Une','category_id':'generalist','free_access':true,'icon_dark':'','icon_light':'https://i/11.png'},"
                + "'12':{'name':'Droit','category_id':'cinema','freebox_id':500},"
                + "'13':{'name':'Pack','category_id':'sport','freebox_id':501},"
                + "'14':{'name':'Payante','category_id':'music','freebox_id':502},"
                + "'15':{'name':'Canal A','category_id':'cinema','free_access':true,'from_canalplus':true,'canalplus_id':800},"
                + "'16':{'name':'Canal B','category_id':'kids','free_access':true,'from_canalplus':true,'canalplus_id':801},"
                + "'17':{'name':'Adulte','category_id':'generalist','free_access':true,'adult':true,'freebox_id':503},"
                + "'18':{'name':'Mire','category_id':'other','free_access':true,'is_test':true},"
                + "'19':{'name':'Vidéo','category_id':'vod','free_access':true},"
                + "'20':{'name':'Radio','category_id':'music','free_access':true},"
                + "'21':{'name':'Région','category_id':'local','free_access':true}},"
                + "'channel_list':[" + number("channel", 50, 13) + number("channel", 27, 10) + number("radio", 2, 20)
                + number("channel", 40, 12) + number("regional_channel", 3, 21) + number("channel", 1, 11)
                + number("channel", 51, 14) + number("channel", 4, 15) + number("channel", 5, 16)
                + number("channel", 99, 17) + number("channel", 98, 18) + number("channel", 97, 19)
                + number("channel", 60, 10) + "],"
                + "'channels_categories':[{'id':'news','name':'Actualités'}],"
                + "'packs':{'7':{'external_id':9001,'channels':[13]},'8':{'external_id':9002,'channels':[14]}}}}")
                .replace('\'', '"');
        // Freebox ids 500 and 503 are channels 12 and 17, pack 9001 is plan pack 7 (channel 13)
        // and Canal+ id 800 is channel 15. Channel 14 sits in pack 9002 and channel 16 has no
        // right for 801, so both stay out.
        String rights = "{\"rights\":{\"channels\":[500,503],\"packs\":[9001]},"
                + "\"canal_rights\":{\"channels\":{\"800\":{\"active\":true}}}}";
        // The rights token is three dot-separated parts whose middle one is the rights JSON in
        // unpadded URL-safe Base64, so the entitlements travel inside the saved session.
        new CredentialStore(context).save(new AuthSession("auth", "h." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(rights.getBytes(StandardCharsets.UTF_8)) + ".s", "free", TestSupport.ACCOUNT_EMAIL,
                "p", "Profil", List.of()));
        // With api.oqee.net down, or answering with no service plan, load() parses the cached one.
        Files.writeString(new File(context.getFilesDir(), "service-plan.json").toPath(), plan);
        // Switched off again in the finally block so the outage cannot leak into other tests when
        // a load throws.
        TestSupport.apiOutage(true);
        Catalog catalog;
        Catalog review;
        Catalog garbled;
        try {
            catalog = TestSupport.load(new CatalogRepository(context));
            // forPublicReview filters the same cached plan without the session's rights, as the
            // assertions below show.
            review = TestSupport.load(CatalogRepository.forPublicReview(context));
            // After a garbled answer is posted, a third load must still fall back to the cached
            // plan rather than fail.
            TestSupport.post("https://api.oqee.net/_stand-in/api-outage", "garbled");
            garbled = TestSupport.load(new CatalogRepository(context));
        } finally {
            TestSupport.apiOutage(false);
        }
        assertEquals("Catalogue Free en cache", catalog.source);
        assertEquals("Catalogue Free en cache", garbled.source);
        // Free, regional, canal right, first number of 10, channel right, pack; not 14, 16, 17 (adult though
        // entitled), 18 (test), 19 (vod), 20 (radio).
        assertEquals(List.of("11:1", "21:3", "15:4", "10:27", "12:40", "13:50"), channels(catalog));
        // Channel 10's dark icon template has its %d filled with 240.
        assertEquals("https://i/10_240.png", catalog.channels.get(3).iconUrl);
        // Channel 11's empty dark icon falls back to its light one.
        assertEquals("https://i/11.png", catalog.channels.get(0).iconUrl);
        // Only categories holding a kept channel appear, and they follow a fixed order; order by
        // channel number would start generalist, local, cinema. News takes its name from
        // channels_categories, and the others get names the plan does not supply.
        assertEquals(List.of("generalist:Généralistes", "news:Actualités", "sport:Sport",
                "cinema:Cinéma & séries", "local:Locales"), catalog.categories.stream()
                .map(category -> category.id + ":" + category.name).collect(Collectors.toList()));
        // Public review ignores rights: free channels not from Canal+ only.
        assertEquals(List.of("11:1", "21:3", "10:27"), channels(review));
        // Dropping channels 12, 13 and 15 removes the sport and cinema categories.
        assertEquals(List.of("generalist", "news", "local"),
                review.categories.stream().map(category -> category.id).collect(Collectors.toList()));
    }

    @Test
    public void programRefreshWaitsForTheNextEndWithinClamps() {
        long now = System.currentTimeMillis() / 1000L;
        // With no programme ending in the future, the delay falls back to five minutes.
        assertEquals(5 * 60_000L, CatalogRepository.nextProgramRefreshDelay(catalog(null, now - 10)));
        // The earliest future end wins: now + 100 s, ahead of now + 600, with the ended and
        // programme-less channels skipped.
        long delay = CatalogRepository.nextProgramRefreshDelay(catalog(now - 10, now + 600, null, now + 100));
        // 100 s plus a margin of about five seconds; the one-second range absorbs the milliseconds
        // dropped from now and the time spent since.
        assertTrue(String.valueOf(delay), delay >= 104_000L && delay <= 105_000L);
        // An end only 5 s away is clamped up to the 15 s minimum.
        assertEquals(15_000L, CatalogRepository.nextProgramRefreshDelay(catalog(now + 5)));
        // An end two hours away is clamped down to the 15 min maximum.
        assertEquals(15 * 60_000L, CatalogRepository.nextProgramRefreshDelay(catalog(now + 2 * HOUR)));
    }

    @Test
    public void tvGuideCoversHourlyWindowsAndFlagsMissingOnes() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        // The default selector is global to the JVM, so the previous one is kept here and restored
        // in the finally block.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String path = String.valueOf(uri.getPath());
                if (path.startsWith("/api/v1/epg/all/")) {
                    // The last path segment is the window start in epoch seconds.
                    long window = Long.parseLong(path.substring("/api/v1/epg/all/".length()));
                    windows.add(window);
                    // An unreachable proxy makes this window's download fail.
                    if (unreachable.contains(window)) {
                        return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
                    }
                }
                // Every other request goes through the saved selector, so only guide windows are
                // affected.
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        try {
            Catalog catalog = catalog(null, null);
            // 150 and 210 minutes after ORIGIN bound TF1's third programme, since its first two
            // run 60 and 90 minutes.
            long start = ORIGIN + 150 * 60;
            long end = ORIGIN + 210 * 60;
            // [start, end) is exactly "Qui veut gagner des millions ?": the programme ending at start and the
            // one starting at end are left out, and the copy from the second window is merged.
            Guide guide = guide(catalog, start, end);
            // Windows start on the hour: 150 min falls in the window at 120 min and 210 min in the
            // one at 180 min.
            assertEquals(List.of(ORIGIN + 2 * HOUR, ORIGIN + 3 * HOUR), windows);
            assertFalse(guide.partial);
            // Both channels of catalog(null, null) are keyed, though neither has a current
            // programme.
            assertEquals(Set.of("201", "202"), guide.programs.keySet());
            assertEquals(List.of("Qui veut gagner des millions ?"), titles(guide.programs.get("201")));

            // With the first window lost, the programme still arrives from the second one, and the
            // result is flagged partial.
            unreachable.add(ORIGIN + 2 * HOUR);
            guide = guide(catalog, start, end);
            assertTrue(guide.partial);
            assertEquals(List.of("Qui veut gagner des millions ?"), titles(guide.programs.get("201")));
            unreachable.add(ORIGIN + 3 * HOUR);
            // When every window fails, the callback reports an error and guide() returns null.
            assertNull(guide(catalog, start, end));
            unreachable.clear();

            // A reversed request covers one hour; a long one is cut to 12 hours.
            guide(catalog, ORIGIN + 2 * HOUR, ORIGIN);
            assertEquals(List.of(ORIGIN + 2 * HOUR), windows);
            guide = guide(catalog, ORIGIN, ORIGIN + 24 * HOUR);
            // Requesting 0 to 24 h is cut to the twelve windows from 0 h through 11 h.
            assertEquals(12, windows.size());
            assertEquals(ORIGIN + 11 * HOUR, (long) windows.get(11));
            ProgramInfo last = guide.programs.get("201").get(guide.programs.get("201").size() - 1);
            // The last programme kept overlaps the final hour, 11 h to 12 h.
            assertTrue(last.start < ORIGIN + 12 * HOUR && last.end > ORIGIN + 11 * HOUR);

            // An empty catalogue ends in an error without requesting any window.
            assertNull(guide(new Catalog(new ArrayList<>(), List.of(), "vide"), start, end));
            assertTrue(windows.isEmpty());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    private static String number(String type, int number, int channelId) {
        // One channel_list entry, in the single-quoted form that the plan's replace turns into
        // JSON.
        return "{'type':'" + type + "','number':" + number + ",'channel_id':" + channelId + "},";
    }

    private static List<String> channels(Catalog catalog) {
        return catalog.channels.stream().map(channel -> channel.id + ":" + channel.number)
                .collect(Collectors.toList());
    }

    /** A catalogue of channels 201, 202, ... whose current programmes end at the given times (null: none). */
    private static Catalog catalog(Long... ends) {
        List<Channel> channels = new ArrayList<>();
        for (Long end : ends) {
            // Ids count up from 201 and numbers from 1, in argument order.
            Channel channel = new Channel(String.valueOf(201 + channels.size()), channels.size() + 1,
                    "Chaîne", "generalist", "", "#000000", true, "");
            // The current programme starts one minute before its end.
            if (end != null) channel.program = new ProgramInfo("P", "", "", "", "", "", end - 60, end);
            channels.add(channel);
        }
        return new Catalog(channels, List.<Category>of(), "test");
    }

    /** The guide for [start, end), or null on error; records the hourly windows requested. */
    private Guide guide(Catalog catalog, long start, long end) throws Exception {
        // Cleared first so that windows holds only this call's requests.
        windows.clear();
        CompletableFuture<Guide> loaded = new CompletableFuture<>();
        new CatalogRepository(context).loadTvGuide(catalog, start, end, new CatalogRepository.TvGuideCallback() {
            @Override public void onLoaded(Map<String, List<ProgramInfo>> programs, boolean partial) {
                loaded.complete(new Guide(programs, partial));
            }
            @Override public void onError() { loaded.complete(null); }
        });
        // Blocks the test thread until a callback fires, and fails after 30 s.
        return loaded.get(30, TimeUnit.SECONDS);
    }

    private static List<String> titles(List<ProgramInfo> programs) {
        return programs.stream().map(program -> program.title).collect(Collectors.toList());
    }
}
