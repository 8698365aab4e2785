/*
 * A stand-in for Free's servers, for the tests and local runs of the app; not the real service.
 * It answers for the hosts the app calls (api.oqee.net, api-proxad.oqee.net, license.oqee.net,
 * pairing.oqee.net, img.oqee.net over TLS, mafreebox.freebox.fr over plain HTTP), computing every
 * answer from stubs/data.txt and the request. Run it from the project directory:
 *     java stubs/StandIn.java [directory holding data.txt and stand-in.p12, default stubs]
 * It listens on 127.0.0.1:443 and 127.0.0.1:80. The app's JVM reaches it through settings alone:
 * -Djdk.net.hosts.file=stubs/hosts and stubs/stand-in.p12 (password "stand-in") as trust store.
 * Test-only switch: POST "on", "garbled" or "off" to /_stand-in/api-outage (any host) makes
 * api.oqee.net answer 503, or 200 with a page that is no JSON, to every request, or answer
 * normally again.
 * The licence server is a stand-in too: it never grants a licence.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on loopback port 443 and plain HTTP on port 80, and handle routes each request by
 * its Host header and by whether it came over TLS to one per-host method, which builds a Reply
 * that send writes out; any exception becomes a 500 reply. Every answer is computed from static
 * maps and lists that load fills from the pipe-separated data file, and main calls load before any
 * server starts. Signing in takes calls in a fixed order: POST /api/v1/user/pairing creates a
 * code, the pairing page binds that code to a known account email and a one-use grant, GET on the
 * code polls until the grant appears, and POST /api/v1/user/token swaps the grant for a signed
 * auth token. That token unlocks the account and rights endpoints, and the licence endpoint
 * requires both an auth token and a rights token signed with the data file's secret for the same
 * account. The programme guide repeats each channel's fixed schedule end to end, counting from the
 * data file's origin time.
 */
public class StandIn {
    record Channel(String id, int number, String name, String category, String colour,
                   List<String> flags, String freeboxId, String canalId, List<String> qualities) {
        boolean has(String flag) { return flags.contains(flag); }
    }
    record Program(int minutes, String title, String category, String subCategory) {}
    record Pack(String id, String externalId, String name, List<String> channels) {}
    record Profile(String email, String id, String name, List<String> channels,
                   List<String> packs, List<String> canal) {}
    record Reply(int status, String type, byte[] body) {}
    static final class Pairing {
        final long expires = now() + PAIRING_SECONDS;
        volatile String email;
        volatile String grant;
    }

    static final char[] PASSWORD = "stand-in".toCharArray();
    static final long PAIRING_SECONDS = 600;
    static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final String WIDEVINE = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    static final SecureRandom RANDOM = new SecureRandom();

    static String secret = "";
    static long origin;
    static final Map<String, String> categories = new LinkedHashMap<>();
    static final Map<String, Channel> channels = new LinkedHashMap<>();
    static final Map<String, List<Program>> schedules = new HashMap<>();
    static final List<Pack> packs = new ArrayList<>();
    static final List<String> accounts = new ArrayList<>();
    static final List<Profile> profiles = new ArrayList<>();
    static final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    static volatile String apiOutage = "off";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        load(dir.resolve("data.txt"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("stand-in.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", StandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Stand-in for Free's servers listening on 127.0.0.1:443 and 127.0.0.1:80");
    }

    static void load(Path file) throws Exception {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "secret" -> secret = f[1];
                case "origin" -> origin = Long.parseLong(f[1]);
                case "category" -> categories.put(f[1], f[2]);
                case "channel" -> channels.put(f[1], new Channel(f[1], Integer.parseInt(f[2]), f[3],
                        f[4], f[5], list(f[6]), field(f[7]), field(f[8]), list(f[9])));
                case "pack" -> packs.add(new Pack(f[1], f[2], f[3], list(f[4])));
                case "account" -> accounts.add(f[1]);
                case "profile" -> profiles.add(new Profile(f[1], f[2], f[3], list(f[4]), list(f[5]), list(f[6])));
                case "program" -> schedules.computeIfAbsent(f[1], id -> new ArrayList<>())
                        .add(new Program(Integer.parseInt(f[2]), f[3], f[4], f[5]));
                default -> throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
    }

    static void handle(HttpExchange exchange) {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            boolean tls = exchange instanceof HttpsExchange;
            Reply reply;
            if (request.endsWith(" /_stand-in/api-outage")) reply = outageSwitch(exchange);
            else if (tls && host.equals("api.oqee.net")) reply = switch (apiOutage) {
                case "on" -> error(503, "service_unavailable");
                case "garbled" -> text(200, "text/html", "<html>Portail</html>\n");
                default -> api(exchange, request);
            };
            else if (tls && host.equals("api-proxad.oqee.net")) reply = manifest(request);
            else if (tls && host.equals("license.oqee.net")) reply = license(exchange, request);
            else if (tls && host.equals("pairing.oqee.net")) reply = pairingPage(exchange, request);
            else if (tls && host.equals("img.oqee.net")) reply = image(request);
            else if (!tls && host.equals("mafreebox.freebox.fr")) reply = playlist(request);
            else reply = error(404, "unknown_host");
            send(exchange, reply);
        } catch (Exception failure) {
            failure.printStackTrace();
            send(exchange, error(500, "internal_error"));
        }
    }

    static Reply outageSwitch(HttpExchange exchange) throws Exception {
        if (exchange.getRequestMethod().equals("POST")) {
            String state = body(exchange).trim();
            if (!List.of("on", "garbled", "off").contains(state)) return text(400, "text/plain", "Send on, garbled or off.\n");
            apiOutage = state;
        }
        return text(200, "text/plain", "api-outage=" + apiOutage + "\n");
    }

    // ---- api.oqee.net: service plan, programme guide, sign-in --------------------------------

    static Reply api(HttpExchange exchange, String request) throws Exception {
        Matcher m;
        if (request.equals("GET /api/v6/service_plan")) return ok(servicePlan());
        if ((m = match("GET /api/v1/epg/all/(\\d+)", request)) != null) {
            long start = floor(Long.parseLong(m.group(1)), 3600);
            String entries = channels.values().stream().filter(c -> schedules.containsKey(c.id()))
                    .map(c -> q(c.id()) + ":" + programs(c, start, start + 3600))
                    .collect(Collectors.joining(",", "{", "}"));
            return ok("{\"entries\":" + entries + "}");
        }
        if ((m = match("GET /api/v1/epg/by_channel/([^/]+)/(\\d+)", request)) != null) {
            Channel channel = channels.get(m.group(1));
            if (channel == null) return error(404, "channel_not_found");
            long start = floor(Long.parseLong(m.group(2)), 6 * 3600);
            return ok("{\"entries\":" + programs(channel, start, start + 6 * 3600) + "}");
        }
        if (request.equals("POST /api/v1/user/pairing")) {
            pairings.values().removeIf(p -> p.expires < now());
            String code;
            do {
                StringBuilder letters = new StringBuilder();
                for (int i = 0; i < 6; i++) letters.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
                code = letters.toString();
            } while (pairings.putIfAbsent(code, new Pairing()) != null);
            return ok("{\"code\":" + q(code) + ",\"url\":" + q("https://pairing.oqee.net/?code=" + code)
                    + ",\"expires_in\":" + PAIRING_SECONDS + "}");
        }
        if ((m = match("GET /api/v1/user/pairing/([^/]+)", request)) != null) {
            Pairing pairing = livePairing(m.group(1));
            if (pairing == null) return error(404, "pairing_not_found");
            return ok(pairing.grant == null ? "{\"state\":\"pending\"}"
                    : "{\"state\":\"confirmed\",\"grant\":" + q(pairing.grant) + "}");
        }
        if (request.equals("POST /api/v1/user/token")) {
            Matcher grant = Pattern.compile("\"grant\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"").matcher(body(exchange));
            if (!grant.find()) return error(400, "invalid_grant");
            for (Map.Entry<String, Pairing> entry : pairings.entrySet()) {
                Pairing pairing = entry.getValue();
                // A grant is used once: the pairing is removed when it is exchanged.
                if (grant.group(1).equals(pairing.grant) && pairing.expires >= now()
                        && pairings.remove(entry.getKey(), pairing)) {
                    return ok("{\"token\":" + q(sign("{\"typ\":\"auth\",\"sub\":" + q(pairing.email)
                            + ",\"iat\":" + now() + ",\"jti\":" + q(randomId()) + "}")) + "}");
                }
            }
            return error(400, "invalid_grant");
        }
        boolean account = request.equals("GET /api/v1/user/account");
        m = match("POST /api/v1/user/profiles/([^/]+)/rights", request);
        if (!account && m == null) return error(404, "not_found");
        String email = claim(verified(bearer(exchange), "auth"), "sub");
        if (email == null) return error(401, "invalid_token");
        if (account) {
            String list = profiles.stream().filter(p -> p.email().equals(email))
                    .map(p -> "{\"id\":" + q(p.id()) + ",\"name\":" + q(p.name()) + "}")
                    .collect(Collectors.joining(",", "[", "]"));
            return ok("{\"email\":" + q(email) + ",\"profiles\":" + list + "}");
        }
        String profileId = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        Profile profile = profiles.stream().filter(p -> p.email().equals(email) && p.id().equals(profileId))
                .findFirst().orElse(null);
        if (profile == null) return error(404, "profile_not_found");
        String canal = profile.canal().stream().map(id -> q(id) + ":{\"active\":true}")
                .collect(Collectors.joining(",", "{", "}"));
        return ok("{\"rights_token\":" + q(sign("{\"typ\":\"rights\",\"sub\":" + q(email)
                + ",\"profile\":" + q(profile.id()) + ",\"iat\":" + now()
                + ",\"rights\":{\"channels\":" + ids(profile.channels()) + ",\"packs\":" + ids(profile.packs())
                + "},\"canal_rights\":{\"channels\":" + canal + "}}")) + "}");
    }

    static String servicePlan() {
        StringBuilder payloads = new StringBuilder();
        for (Channel c : channels.values()) {
            String icon = "https://img.oqee.net/channels/" + c.id() + "/logo_%s_%%d.png";
            payloads.append(payloads.length() == 0 ? "" : ",").append(q(c.id())).append(":{\"id\":").append(num(c.id()))
                    .append(",\"name\":").append(q(c.name())).append(",\"category_id\":").append(q(c.category()))
                    .append(",\"color\":").append(q(c.colour()))
                    .append(",\"icon_dark\":").append(q(icon.formatted("dark")))
                    .append(",\"icon_light\":").append(q(icon.formatted("light")))
                    .append(",\"free_access\":").append(c.has("free"))
                    .append(",\"startover_allowed\":").append(c.has("startover"))
                    .append(",\"from_canalplus\":").append(c.has("canal"))
                    .append(",\"adult\":").append(c.has("adult")).append(",\"is_test\":").append(c.has("test"))
                    .append(",\"freebox_id\":").append(num(c.freeboxId()))
                    .append(",\"canalplus_id\":").append(num(c.canalId()))
                    .append(",\"streams\":{\"dash\":").append(q(c.id())).append("}}");
        }
        String numbers = channels.values().stream().sorted(Comparator.comparingInt(Channel::number))
                .map(c -> "{\"type\":" + q(c.has("regional") ? "regional_channel" : "channel")
                        + ",\"number\":" + c.number() + ",\"channel_id\":" + num(c.id()) + "}")
                .collect(Collectors.joining(",", "[", "]"));
        String categoryList = categories.entrySet().stream()
                .map(e -> "{\"id\":" + q(e.getKey()) + ",\"name\":" + q(e.getValue()) + "}")
                .collect(Collectors.joining(",", "[", "]"));
        String packList = packs.stream().map(p -> q(p.id()) + ":{\"id\":" + num(p.id()) + ",\"external_id\":"
                        + num(p.externalId()) + ",\"name\":" + q(p.name()) + ",\"channels\":" + ids(p.channels()) + "}")
                .collect(Collectors.joining(",", "{", "}"));
        return "{\"channels\":{" + payloads + "},\"channel_list\":" + numbers
                + ",\"channels_categories\":" + categoryList + ",\"packs\":" + packList + "}";
    }

    /** The channel's programmes overlapping [from, to): its schedule repeated from the origin. */
    static String programs(Channel c, long from, long to) {
        List<Program> schedule = schedules.getOrDefault(c.id(), List.of());
        long period = schedule.stream().mapToLong(p -> p.minutes() * 60L).sum();
        List<String> entries = new ArrayList<>();
        if (period > 0) {
            long start = origin + Math.floorDiv(from - origin, period) * period;
            for (int i = 0; start < to; i = (i + 1) % schedule.size()) {
                Program p = schedule.get(i);
                long end = start + p.minutes() * 60L;
                String picture = "https://img.oqee.net/programs/" + c.id() + "/" + start + "/%s_%%d.png";
                if (end > from) entries.add("{\"live\":{\"title\":" + q(p.title()) + ",\"sub_title\":\"\""
                        + ",\"description\":" + q(p.subCategory() + " sur " + c.name() + ".")
                        + ",\"category\":" + q(p.category()) + ",\"sub_category\":" + q(p.subCategory())
                        + ",\"start\":" + start + ",\"end\":" + end + "},\"pictures\":{\"main\":"
                        + q(picture.formatted("main")) + ",\"preview\":" + q(picture.formatted("preview")) + "}}");
                start = end;
            }
        }
        return "[" + String.join(",", entries) + "]";
    }

    // ---- api-proxad.oqee.net: live DASH manifests -------------------------------------------

    static Reply manifest(String request) throws Exception {
        Matcher m = match("GET /playlist/v1/live/([^/]+)/1/live\\.mpd", request);
        Channel c = m == null ? null : channels.get(m.group(1));
        // This host answers only the manifest path, so the init and media segment URLs that the
        // manifest's SegmentTemplate builds relative to it get a 404 here, whereas a live DASH
        // service also serves those segments.
        if (c == null) return error(404, "stream_not_found");
        // The key id is derived from the channel id, and the Widevine PSSH box carries it.
        byte[] kid = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(("kid:" + c.id()).getBytes(StandardCharsets.UTF_8)), 16);
        ByteBuffer kidUuid = ByteBuffer.wrap(kid);
        UUID system = UUID.fromString(WIDEVINE);
        ByteBuffer pssh = ByteBuffer.allocate(32 + 18).putInt(32 + 18).put("pssh".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putLong(system.getMostSignificantBits()).putLong(system.getLeastSignificantBits())
                .putInt(18).put((byte) 0x12).put((byte) 16).put(kid);
        String protection = "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\""
                + new UUID(kidUuid.getLong(), kidUuid.getLong()) + "\"/>\n"
                + "   <ContentProtection schemeIdUri=\"urn:uuid:" + WIDEVINE + "\" value=\"Widevine\"><cenc:pssh>"
                + Base64.getEncoder().encodeToString(pssh.array()) + "</cenc:pssh></ContentProtection>\n";
        String template = "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\""
                + " initialization=\"" + c.id() + "/$RepresentationID$/init.mp4\" media=\"" + c.id()
                + "/$RepresentationID$/$Number$.m4s\"/>\n";
        String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"dynamic\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" availabilityStartTime=\"" + Instant.ofEpochSecond(origin)
                + "\" publishTime=\"" + Instant.ofEpochSecond(now()) + "\" minimumUpdatePeriod=\"PT30S\" minBufferTime=\"PT4S\""
                + " suggestedPresentationDelay=\"PT12S\" timeShiftBufferDepth=\"" + (c.has("startover") ? "PT4H" : "PT2M") + "\">\n"
                + " <Period id=\"1\" start=\"PT0S\">\n"
                + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\" startWithSAP=\"1\">\n   "
                + protection + template
                + "   <Representation id=\"v1080\" codecs=\"avc1.640028\" bandwidth=\"6000000\" width=\"1920\" height=\"1080\" frameRate=\"25\"/>\n"
                + "   <Representation id=\"v576\" codecs=\"avc1.4d401f\" bandwidth=\"1800000\" width=\"1024\" height=\"576\" frameRate=\"25\"/>\n"
                + "  </AdaptationSet>\n"
                + "  <AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"fr\" segmentAlignment=\"true\">\n   "
                + protection + template
                + "   <Representation id=\"a128\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>\n"
                + "  </AdaptationSet>\n </Period>\n</MPD>\n";
        return text(200, "application/dash+xml", mpd);
    }

    // ---- license.oqee.net: a licence server that always refuses ----------------------------

    static Reply license(HttpExchange exchange, String request) throws Exception {
        if (!request.equals("POST /api/v1/live/license/widevine")) return error(404, "not_found");
        body(exchange);
        String auth = claim(verified(bearer(exchange), "auth"), "sub");
        String rights = claim(verified(exchange.getRequestHeaders().getFirst("X-Rights-Token"), "rights"), "sub");
        if (auth == null || !auth.equals(rights)) return error(401, "invalid_token");
        return error(403, "no_rights");
    }

    // ---- pairing.oqee.net: the page where a user confirms a code -----------------------------

    static Reply pairingPage(HttpExchange exchange, String request) throws Exception {
        if (request.equals("GET /")) {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String code = query.startsWith("code=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
            return page(200, "<form method=\"post\" action=\"/\"><label>Code affiché sur la télévision "
                    + "<input name=\"code\" value=\"" + html(code) + "\"></label><label>Adresse e-mail du compte Free "
                    + "<input name=\"email\" type=\"email\"></label><button>Valider</button></form>");
        }
        if (!request.equals("POST /")) return page(404, "<p>Page introuvable.</p>");
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim());
        }
        Pairing pairing = livePairing(form.getOrDefault("code", ""));
        if (pairing == null) return page(404, "<p>Code inconnu ou expiré.</p>");
        String email = form.getOrDefault("email", "").toLowerCase();
        if (!accounts.contains(email)) return page(403, "<p>Aucun compte Free pour cette adresse.</p>");
        synchronized (pairing) {
            if (pairing.grant == null) {
                pairing.email = email;
                pairing.grant = randomId();
            }
        }
        return page(200, "<p>Code confirmé pour " + html(pairing.email) + ". Revenez à l’application.</p>");
    }

    // ---- img.oqee.net: logos and programme pictures ------------------------------------------

    static Reply image(String request) throws Exception {
        Matcher logo = match("GET /channels/([^/]+)/logo_(?:dark|light)_(\\d{1,4})\\.png", request);
        Matcher picture = match("GET /programs/([^/]+)/\\d+/(?:main|preview)_(\\d{1,4})\\.png", request);
        Matcher m = logo != null ? logo : picture;
        Channel c = m == null ? null : channels.get(m.group(1));
        int width = m == null ? 0 : Integer.parseInt(m.group(2));
        if (c == null || width < 16 || width > 1920) return error(404, "image_not_found");
        // A logo is a disc on a transparent square; a programme picture a triangle on a 16:9 frame.
        int height = logo != null ? width : width * 9 / 16;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(c.colour()));
        if (logo != null) g.fillOval(width / 10, width / 10, width * 8 / 10, width * 8 / 10);
        else g.fillPolygon(new int[] {width / 3, width / 3, width * 2 / 3}, new int[] {height / 5, height * 4 / 5, height / 2}, 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- mafreebox.freebox.fr: the Freebox's M3U playlist ------------------------------------

    static Reply playlist(String request) {
        // This host answers only the playlist path, so the stream URLs that the playlist lists get
        // a 404 here (over HTTP) or no answer at all (rtsp, which nothing here listens for),
        // whereas a Freebox serves those streams.
        if (!request.equals("GET /freeboxtv/playlist.m3u")) return error(404, "not_found");
        Map<String, String> labels = Map.of("hd", "HD", "sd", "SD", "ld", "bas débit");
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        channels.values().stream().sorted(Comparator.comparingInt(Channel::number)).forEach(c -> {
            for (String quality : c.qualities()) {
                m3u.append("#EXTINF:0,").append(c.number()).append(" - ").append(c.name())
                        .append(" (").append(labels.getOrDefault(quality, quality)).append(")\n")
                        .append(quality.equals("hd") ? "rtsp" : "http")
                        .append("://mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=")
                        .append(c.freeboxId()).append("&flavour=").append(quality).append('\n');
            }
        });
        return text(200, "audio/x-mpegurl", m3u.toString());
    }

    // ---- tokens: header.payload.signature, HMAC-SHA256 with the data file's secret -----------

    static String sign(String payload) throws Exception {
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64(hmac(unsigned));
    }

    /** The payload of a token this stand-in signed with the given type, else null. */
    static String verified(String token, String type) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) return null;
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return type.equals(claim(payload, "typ")) ? payload : null;
        } catch (Exception notIssuedHere) {
            return null;
        }
    }

    static byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** A string claim of a payload this stand-in wrote (its strings hold no quotes). */
    static String claim(String payload, String name) {
        if (payload == null) return null;
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(payload);
        return m.find() ? m.group(1) : null;
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    // ---- helpers ---------------------------------------------------------------------------

    static Pairing livePairing(String code) {
        Pairing pairing = pairings.get(code.trim().toUpperCase());
        return pairing == null || pairing.expires < now() ? null : pairing;
    }

    static Matcher match(String pattern, String request) {
        Matcher m = Pattern.compile(pattern).matcher(request);
        return m.matches() ? m : null;
    }

    static Reply ok(String result) {
        return text(200, "application/json; charset=utf-8", "{\"success\":true,\"result\":" + result + "}");
    }

    static Reply error(int status, String code) {
        return text(status, "application/json; charset=utf-8",
                "{\"success\":false,\"error\":{\"code\":" + q(code) + ",\"status\":" + status + "}}");
    }

    static Reply page(int status, String content) {
        return text(status, "text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\">"
                + "<title>Associer un appareil</title></head><body><h1>Associer un appareil</h1>" + content + "</body></html>");
    }

    static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, Reply reply) {
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (Exception closed) {
            // The client went away; nothing more to answer.
        }
    }

    static String body(HttpExchange exchange) throws Exception {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static List<String> list(String field) {
        return field.isEmpty() || field.equals("-") ? List.of() : List.of(field.split(","));
    }

    static String field(String value) {
        return value.equals("-") ? "" : value;
    }

    /** An id as a JSON number when it is numeric, a string otherwise, null when empty. */
    static String num(String id) {
        return id.isEmpty() ? "null" : id.matches("\\d{1,15}") ? id : q(id);
    }

    static String ids(List<String> values) {
        return values.stream().map(StandIn::num).collect(Collectors.joining(",", "[", "]"));
    }

    static String q(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String randomId() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return b64(bytes);
    }

    static long floor(long value, long step) {
        return value - Math.floorMod(value, step);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
