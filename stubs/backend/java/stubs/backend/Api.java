// Part of the stand-in backend used by the tests and the start command, in place of the operator's
// servers. The endpoints of the app's BackendService and the in-memory state behind them.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.backend.Guide.Slot;
import stubs.backend.StandInBackend.Http;
import stubs.backend.StandInBackend.Req;
import stubs.backend.StandInBackend.Resp;

final class Api {
    interface Handler { Object run(Req q, Session s, String[] p); }

    private static final class Route {
        final String method; final Pattern pattern; final boolean auth; final Handler h;
        Route(String method, String path, boolean auth, Handler h) {
            this.method = method; this.pattern = Pattern.compile(path.replace("{}", "([^/]+)")); this.auth = auth; this.h = h;
        }
    }

    static final class Session {
        final User u; final String token; final ArrayDeque<Long> pings = new ArrayDeque<>();
        Session(User u, String token) { this.u = u; this.token = token; }
    }

    static final class Bookmark {
        final int seconds; final long updated;
        Bookmark(int seconds, long updated) { this.seconds = seconds; this.updated = updated; }
    }

    /** One user of data.json plus everything the app changed since the last reset. */
    static final class User {
        final JsonObject d;
        final String name, password, subscription;
        final int maxDevices, recMax, archiveMax;
        final Set<String> devices, permissions;
        final List<String> allowed;
        final JsonArray boxes;
        String alias, pin;
        int level;
        Map<String, Integer> lineup;
        final Map<String, Long> recordings = new LinkedHashMap<>(), archives = new LinkedHashMap<>();
        final Map<String, Integer> serials = new LinkedHashMap<>(), playtime = new LinkedHashMap<>(), vodBookmarks = new LinkedHashMap<>();
        final Map<String, Bookmark> bookmarks = new LinkedHashMap<>();
        final List<String> seen = new ArrayList<>();
        JsonObject backup;
        long backupTime;

        User(JsonObject d) {
            this.d = d;
            name = str(d, "username", ""); password = str(d, "password", ""); subscription = str(d, "subscription_id", null);
            alias = str(d, "alias", name); pin = str(d, "pin", null); level = num(d, "parentalcontrol_level", 999);
            maxDevices = num(d, "max_devices", 5); recMax = num(d, "rec_quota_max", 0); archiveMax = num(d, "archive_quota_max", 0);
            devices = new LinkedHashSet<>(strings(d, "devices"));
            permissions = new LinkedHashSet<>(strings(d, "permissions"));
            allowed = d.has("channels") ? strings(d, "channels") : null;
            boxes = d.has("boxes") ? d.getAsJsonArray("boxes").deepCopy() : new JsonArray();
        }

        boolean can(String permission) { return permissions.contains(permission); }
    }

    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> deviceCodes = new HashSet<>();
    private final List<JsonObject> contacts = new ArrayList<>(), events = new ArrayList<>();
    private JsonObject data;
    private Guide guide;
    private String secret;
    /** The live socket that is told of changes; null while none is served. */
    LiveSocket socket;

    Api(JsonObject data, String base) {
        this.base = base;
        routes();
        load(data);
    }

    // ---- helpers on JSON ----

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static int num(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            throw new Http(400, key + " must be a number");
        }
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private JsonElement withBase(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(e.getAsString().replace("{base}", base));
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); for (JsonElement x : e.getAsJsonArray()) a.add(withBase(x)); return a; }
        if (e.isJsonObject()) { JsonObject o = new JsonObject(); e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), withBase(x.getValue()))); return o; }
        return e;
    }

    private static String sha(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String need(JsonObject body, String key) {
        String v = str(body, key, null);
        if (v == null || v.isBlank()) throw new Http(400, key + " is required");
        return v;
    }

    private static void permit(User u, String permission) {
        if (!u.can(permission)) throw new Http(403, "permission " + permission + " missing");
    }

    private static long now() { return System.currentTimeMillis(); }

    // ---- state ----

    synchronized void load(JsonObject d) {
        data = d;
        guide = new Guide(d);
        secret = Long.toHexString(random.nextLong());
        users.clear(); sessions.clear(); contacts.clear(); events.clear(); deviceCodes.clear();
        for (String c : strings(d, "device_codes")) deviceCodes.add(c.trim().toUpperCase(Locale.ROOT));
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User(o);
            users.put(u.name.toLowerCase(Locale.ROOT), u);
            long t = now();
            for (JsonElement r : arr(o, "recordings")) { String id = ref(r); if (id != null) u.recordings.put(id, t); }
            for (JsonElement r : arr(o, "archives")) { String id = ref(r); if (id != null) u.archives.put(id, t); }
            for (JsonElement r : arr(o, "seen")) { String id = ref(r); if (id != null) u.seen.add(id); }
            for (JsonElement r : arr(o, "bookmarks")) {
                String id = ref(r);
                if (id != null) u.bookmarks.put(id, new Bookmark(num(r.getAsJsonObject(), "seconds", 0), t));
            }
            intMap(o, "serials", u.serials); intMap(o, "playtime", u.playtime); intMap(o, "vod_bookmarks", u.vodBookmarks);
        }
    }

    private static JsonArray arr(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }

    private static void intMap(JsonObject o, String key, Map<String, Integer> into) {
        if (o.has(key)) o.getAsJsonObject(key).entrySet().forEach(e -> into.put(e.getKey(), e.getValue().getAsInt()));
    }

    /** {"channel", "day" (offset from today), "slot"} to a show id. */
    private String ref(JsonElement r) {
        JsonObject o = r.getAsJsonObject();
        List<Slot> day = guide.day(str(o, "channel", ""), guide.today().plusDays(num(o, "day", 0)));
        int n = num(o, "slot", -1);
        return n >= 0 && n < day.size() ? day.get(n).id() : null;
    }

    /** The user's channels with their numbers, in lineup order. */
    private List<Map.Entry<JsonObject, Integer>> lineup(User u) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : guide.channels.values()) if (u.allowed == null || u.allowed.contains(str(c, "epg", ""))) all.add(c);
        all.sort(Comparator.comparingInt(c -> num(c, "number", 0)));
        List<Map.Entry<JsonObject, Integer>> out = new ArrayList<>();
        int max = 0;
        if (u.lineup != null) for (int n : u.lineup.values()) max = Math.max(max, n);
        for (JsonObject c : all) {
            Integer n = u.lineup == null ? Integer.valueOf(num(c, "number", 0)) : u.lineup.get(str(c, "epg", ""));
            out.add(Map.entry(c, n != null ? n : ++max));
        }
        out.sort(Comparator.comparingInt(Map.Entry::getValue));
        return out;
    }

    private List<String> epgs(User u) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<JsonObject, Integer> e : lineup(u)) out.add(str(e.getKey(), "epg", ""));
        return out;
    }

    private JsonObject channelOf(User u, String epg) {
        JsonObject c = guide.channels.get(epg);
        if (c == null) throw new Http(404, "unknown channel " + epg);
        if (!epgs(u).contains(epg)) throw new Http(403, "channel " + epg + " is not in the user's lineup");
        return c;
    }

    private Slot slot(String id) {
        Slot s = guide.find(id);
        if (s == null) throw new Http(404, "unknown show " + id);
        return s;
    }

    private Map<String, Object> profile(User u) {
        JsonObject p = withBase(data.getAsJsonObject("profile_defaults")).getAsJsonObject();
        p.add("stb", withBase(u.boxes));
        p.addProperty("alias", u.alias);
        JsonArray perms = new JsonArray();
        u.permissions.forEach(perms::add);
        p.add("permissions", perms);
        p.addProperty("parentalcontrol_level", u.level);
        if (u.subscription != null) p.addProperty("subscription_id", u.subscription);
        if (u.d.has("profile")) u.d.getAsJsonObject("profile").entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        Map<String, Object> m = new LinkedHashMap<>();
        p.entrySet().forEach(e -> m.put(e.getKey(), e.getValue()));
        return m;
    }

    private Map<String, Object> channelJson(JsonObject c, int number) {
        String epg = str(c, "epg", "");
        Map<String, Object> m = map("channel_name", str(c, "name", epg), "channel_epg", epg,
                "channel_ott_live_url", base + "stream/live/" + epg + "/index.m3u8",
                "channel_ott_replay_url", base + "stream/replay/" + epg + "/{pps_id}/index.m3u8",
                "channel_ott_archive_url", base + "stream/archive/" + epg + "/{resource}/index.m3u8?date={archive_date}",
                "channel_number", number);
        // A channel that mobiles can't play has no live stream for them.
        if (c.has("mobile_playable") && !c.get("mobile_playable").getAsBoolean()) m.remove("channel_ott_live_url");
        for (Map.Entry<String, JsonElement> e : c.entrySet())
            if (!Set.of("epg", "name", "number", "grid", "restricted").contains(e.getKey())) m.put("channel_" + e.getKey(), e.getValue());
        return m;
    }

    private int recUsed(User u) { return minutes(u.recordings.keySet()); }
    private int archiveUsed(User u) { return minutes(u.archives.keySet()); }

    private int minutes(Set<String> ids) {
        int sum = 0;
        for (String id : ids) { Slot s = guide.find(id); if (s != null) sum += s.minutes(); }
        return sum;
    }

    /** The quotas are kept in minutes and answered in seconds, which the app divides by 60. */
    private Map<String, Object> quotas(User u) {
        return map("ArchiveQuotaMax", u.archiveMax * 60, "ArchiveQuotaUsed", archiveUsed(u) * 60, "RecQuotaMax", u.recMax * 60, "RecQuotaUsed", recUsed(u) * 60);
    }

    private Map<String, Object> person(String name, String function) {
        return map("show_id", name, "show_title", name, "name", name, "function", function);
    }

    private String function(String name) {
        for (JsonElement e : data.getAsJsonArray("people"))
            if (str(e.getAsJsonObject(), "name", "").equalsIgnoreCase(name)) return str(e.getAsJsonObject(), "function", null);
        return null;
    }

    /** The serie named by a serie id, or the serie of a show id. */
    private String serieId(String id) {
        if (guide.series.containsKey(id)) return id;
        Slot s = guide.find(id);
        if (s != null && s.serie() != null) return s.serie();
        throw new Http(404, "unknown serie " + id);
    }

    /** Upcoming shows and series of some categories, ranked (content-to-content); explore takes the past ones too. */
    private Map<String, Object> suggestions(User u, Set<Integer> categories, String except) {
        return suggestions(u, categories, except, now());
    }

    /** The shows ending after [t] (0: every show of the guide). */
    private Map<String, Object> suggestions(User u, Set<Integer> categories, String except, long t) {
        List<Map<String, Object>> shows = new ArrayList<>(), series = new ArrayList<>();
        Set<String> titles = new HashSet<>();
        for (Slot s : guide.window(epgs(u))) {
            if (s.end <= t || s.serie() != null || !categories.contains(s.category()) || s.id().equals(except) || !titles.add(s.title())) continue;
            shows.add(guide.show(s, true));
        }
        for (String id : guide.series.keySet()) {
            if (!categories.contains(num(guide.series.get(id), "category", 0)) || id.equals(except)) continue;
            List<Slot> eps = guide.episodes(id, epgs(u));
            if (!eps.isEmpty()) series.add(guide.serie(id, eps, now()));
        }
        int rank = shows.size() + series.size();
        for (Map<String, Object> m : series) m.put("suggestion_rank", rank--);
        for (Map<String, Object> m : shows) m.put("suggestion_rank", rank--);
        return map("shows", shows, "series", series);
    }

    // ---- routing ----

    synchronized Resp dispatch(Req q) {
        boolean known = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(q.path);
            if (!m.matches()) continue;
            known = true;
            if (!r.method.equals(q.method)) continue;
            Session s = null;
            if (r.auth) {
                String token = q.header("MannyToken");
                s = token == null ? null : sessions.get(token);
                if (s == null) throw new Http(401, "missing or unknown MannyToken");
            }
            String[] p = new String[m.groupCount()];
            for (int i = 0; i < p.length; i++) p[i] = Req.decode(m.group(i + 1), false);
            Object out = r.h.run(q, s, p);
            if (s != null && !"GET".equals(q.method)) changed(s, q.path);
            return out instanceof Resp ? (Resp) out : Resp.json(200, out, false);
        }
        throw new Http(known ? 405 : 404, "no " + q.method + " /" + q.path);
    }

    /** Tells the subscription's devices on the live socket what a successful change touched. */
    private void changed(Session s, String path) {
        if (socket == null) return;
        if (path.startsWith("mobile/lineup")) socket.emit(s.u.subscription, "RELOAD_CHANNEL", null);
        else if (path.startsWith("mobile/stb/") || path.matches("mobile/parentalcontrol/(create|update)")) socket.emit(s.u.subscription, "RELOAD_PROFILE", null);
        else if (path.startsWith("mobile/recordings") || path.startsWith("mobile/bookmark")) socket.emit(s.u.subscription, "RELOAD_EXTRAS", s.token);
    }

    private void on(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    private void routes() {
        // media: small HLS streams (ADTS/AAC segments made on request: 2 s live, 60 s for replays), open like a CDN
        routes.add(new Route("GET", "stream/live/([^/]+)/index\\.m3u8", false, (q, s, p) -> {
            if (!guide.channels.containsKey(p[0])) throw new Http(404, "unknown channel " + p[0]);
            return playlist(now() / SEGMENT_MS - 3, 3, 1);
        }));
        routes.add(new Route("GET", "stream/(?:replay|archive)/([^/]+)/([^/]+)/index\\.m3u8", false, (q, s, p) -> {
            Slot show = slot(p[1]);
            if (!show.epg.equals(p[0])) throw new Http(404, "show " + p[1] + " is not on " + p[0]);
            return playlist(0, (int) ((show.end - show.start) / (SEGMENT_MS * REPLAY_SEGMENTS)), REPLAY_SEGMENTS);
        }));
        routes.add(new Route("GET", "stream/[^/]+/[^/]+(?:/[^/]+)?/seg(\\d+)\\.aac", false, (q, s, p) -> segment(q, q.path.startsWith("stream/live/") ? 1 : REPLAY_SEGMENTS)));
        routes.add(new Route("GET", "img/logo/(?:light|dark)/[^/]+\\.png", false, (q, s, p) -> new Resp(200, logo(), "image/png")));
        routes.add(new Route("POST", "mobile/auth", false, (q, s, p) -> login(q)));
        on("POST", "mobile/auth/device/code/verify", (q, s, p) -> {
            String code = need(q.json(), "user_code").trim().toUpperCase(Locale.ROOT);
            if (!deviceCodes.remove(code)) throw new Http(404, "unknown or used device code");
            return Resp.ok();
        });
        on("POST", "mobile/logout", (q, s, p) -> { sessions.remove(s.token); return Resp.ok(); });
        on("GET", "mobile/profile", (q, s, p) -> profile(s.u));
        on("PUT", "mobile/stb/{}/rename", (q, s, p) -> {
            String name = need(q.json(), "name");
            for (JsonElement b : s.u.boxes)
                if (p[0].equalsIgnoreCase(str(b.getAsJsonObject(), "mac", ""))) { b.getAsJsonObject().addProperty("alias", name); return Resp.ok(); }
            throw new Http(404, "no box " + p[0]);
        });

        // channels and lineup
        on("GET", "mobile/channels", (q, s, p) -> {
            String context = q.query.get("lineupcontext"), mac = q.query.get("lineupcontextdata");
            if ("stb".equals(context) && mac != null && !mac.isEmpty() && !profileHasBox(s.u, mac)) throw new Http(400, "no box " + mac);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<JsonObject, Integer> e : lineup(s.u)) list.add(channelJson(e.getKey(), e.getValue()));
            return Resp.json(200, list, false).header("Channels-Hash", sha(StandInBackend.GSON.toJson(list)).substring(0, 32));
        });
        on("PUT", "mobile/lineup", (q, s, p) -> {
            permit(s.u, "lineup");
            Map<String, Integer> order = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : q.json().entrySet()) {
                if (!guide.channels.containsKey(e.getKey())) throw new Http(400, "unknown channel " + e.getKey());
                int n = e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber() ? e.getValue().getAsInt() : -1;
                if (n < 0) throw new Http(400, "position of " + e.getKey() + " must be a number >= 0");
                order.put(e.getKey(), n);
            }
            s.u.lineup = order;
            return Resp.ok();
        });
        on("DELETE", "mobile/lineup", (q, s, p) -> { permit(s.u, "lineup"); s.u.lineup = null; return Resp.ok(); });
        on("GET", "mobile/channels/playtime", (q, s, p) -> {
            String name = q.query.get("username");
            if (name != null && !name.isEmpty() && !name.equalsIgnoreCase(s.u.name)) throw new Http(403, "playtime of another user");
            Map<String, Integer> out = new LinkedHashMap<>();
            for (String epg : epgs(s.u)) out.put(epg, s.u.playtime.getOrDefault(epg, 0));
            return out;
        });
        on("POST", "mobile/play", (q, s, p) -> {
            Slot show = slot(need(q.json(), "show_id"));
            channelOf(s.u, show.epg);
            s.u.playtime.merge(show.epg, num(data, "play_ping_seconds", 60), Integer::sum);
            return Resp.ok();
        });
        on("GET", "mobile/channel/rights/{}", (q, s, p) -> {
            JsonObject c = channelOf(s.u, p[0]);
            if (c.has("restricted") && c.get("restricted").getAsBoolean()) throw new Http(451, "channel " + p[0] + " is restricted");
            return rights(s.u, p[0]);
        });
        on("GET", "mobile/show/rights/{}", (q, s, p) -> {
            Slot show = slot(p[0]);
            JsonObject c = channelOf(s.u, show.epg);
            if (show.restricted() || (c.has("restricted") && c.get("restricted").getAsBoolean())) throw new Http(451, "show " + p[0] + " is restricted");
            return rights(s.u, p[0]);
        });
        on("GET", "mobile/ping", (q, s, p) -> {
            JsonObject limit = data.has("ping_limit") ? data.getAsJsonObject("ping_limit") : new JsonObject();
            long t = now(), window = num(limit, "window_seconds", 10) * 1000L;
            while (!s.pings.isEmpty() && s.pings.peekFirst() <= t - window) s.pings.pollFirst();
            s.pings.addLast(t);
            if (s.pings.size() > num(limit, "max_calls", 5)) throw new Http(429, "too many requests");
            return Resp.ok();
        });

        // guide
        on("GET", "cache/epglive", (q, s, p) -> {
            long t = now();
            int total = 0;
            for (String epg : epgs(s.u)) total += s.u.playtime.getOrDefault(epg, 0);
            Map<String, Object> out = new LinkedHashMap<>();
            for (String epg : epgs(s.u)) {
                Slot show = guide.at(epg, t);
                if (show == null) continue;
                int played = s.u.playtime.getOrDefault(epg, 0);
                Map<String, Object> m = guide.show(show, true);
                m.put("channel_playtime", played);
                m.put("show_audience", total == 0 ? 0f : Math.round(1000f * played / total) / 10f);
                out.put(epg, m);
            }
            return out;
        });
        on("GET", "cache/epgchannel/{}", (q, s, p) -> { channelOf(s.u, p[0]); return guide.shows(guide.window(p[0]), false); });
        on("GET", "cache/epgchannelextra/{}", (q, s, p) -> { channelOf(s.u, p[0]); return guide.shows(guide.window(p[0]), true); });
        on("GET", "cache/epg2d/{}/{}", this::epg2d);
        on("GET", "mobile/show/details/{}", (q, s, p) -> guide.show(slot(p[0]), true));
        on("GET", "mobile/show/details/{}/c2c", (q, s, p) -> {
            Slot show = slot(p[0]);
            return suggestions(s.u, Set.of(show.category()), show.id());
        });
        on("GET", "mobile/show/details/{}/persons", (q, s, p) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            JsonObject c = guide.credits(slot(p[0]));
            if (c != null) for (Map.Entry<String, JsonElement> role : c.entrySet())
                for (JsonElement n : role.getValue().getAsJsonArray()) out.add(person(n.getAsString(), role.getKey()));
            return out;
        });
        on("GET", "mobile/show/serie/{}", (q, s, p) -> {
            String id = serieId(p[0]);
            return guide.serie(id, guide.episodes(id, epgs(s.u)), now());
        });
        on("GET", "mobile/show/epgflat/search", this::search);
        on("GET", "mobile/show/epgflat/explore", (q, s, p) -> {
            permit(s.u, "suggestions");
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("explore")) {
                JsonObject o = e.getAsJsonObject();
                out.add(map("show_id", str(o, "id", ""), "show_title", str(o, "name", ""), "name", str(o, "name", "")));
            }
            return out;
        });
        on("GET", "mobile/show/epgflat/explore/category/{}", (q, s, p) -> {
            permit(s.u, "suggestions");
            Set<Integer> all = new HashSet<>();
            for (JsonElement e : data.getAsJsonArray("explore")) {
                JsonObject o = e.getAsJsonObject();
                Set<Integer> cats = new HashSet<>();
                for (JsonElement c : o.getAsJsonArray("categories")) cats.add(c.getAsInt());
                if (p[0].equals(str(o, "id", ""))) return suggestions(s.u, cats, null, 0);
                all.addAll(cats);
            }
            // Category "0" is every category (the home's default explore row).
            if (p[0].equals("0")) return suggestions(s.u, all, null, 0);
            throw new Http(404, "unknown explore category " + p[0]);
        });

        // people
        on("GET", "mobile/people/suggestions", (q, s, p) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("people")) out.add(person(str(e.getAsJsonObject(), "name", ""), str(e.getAsJsonObject(), "function", null)));
            return out;
        });
        on("GET", "mobile/people/{}", this::people);

        // recordings
        on("GET", "mobile/recordings/quotas", (q, s, p) -> quotas(s.u));
        on("GET", "mobile/show/epgflat/recordings", (q, s, p) -> {
            List<Slot> slots = new ArrayList<>();
            for (String id : s.u.recordings.keySet()) { Slot x = guide.find(id); if (x != null) slots.add(x); }
            slots.sort(Comparator.comparingLong(x -> x.start));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Slot x : slots) {
                Map<String, Object> m = guide.show(x, true);
                m.put("show_rec_id", "rec-" + x.id());
                out.add(m);
            }
            return out;
        });
        on("PUT", "mobile/recordings/serial/{}", (q, s, p) -> serial(q, s.u, p[0]));
        on("DELETE", "mobile/recordings/serial/{}/episodes", (q, s, p) -> {
            String id = serieId(p[0]);
            long t = now();
            s.u.recordings.keySet().removeIf(r -> { Slot x = guide.find(r); return x != null && id.equals(x.serie()) && x.start <= t; });
            s.u.archives.keySet().retainAll(s.u.recordings.keySet());
            return Resp.ok();
        });
        on("DELETE", "mobile/recordings/serial/{}/scheduler", (q, s, p) -> {
            String id = serieId(p[0]);
            if (s.u.serials.remove(id) == null) throw new Http(404, "no serial recording for " + id);
            long t = now();
            s.u.recordings.keySet().removeIf(r -> { Slot x = guide.find(r); return x != null && id.equals(x.serie()) && x.start > t; });
            return Resp.ok();
        });
        on("PUT", "mobile/recordings/{}", (q, s, p) -> {
            permit(s.u, "recordings");
            Slot show = slot(p[0]);
            JsonObject c = channelOf(s.u, show.epg);
            if (c.has("recordable") && !c.get("recordable").getAsBoolean()) throw new Http(403, "channel " + show.epg + " is not recordable");
            if (s.u.recordings.containsKey(show.id())) return Resp.ok();
            if (recUsed(s.u) + show.minutes() > s.u.recMax) throw new Http(509, "recording quota exceeded");
            s.u.recordings.put(show.id(), now());
            return Resp.ok();
        });
        on("PUT", "mobile/recordings/{}/archive", (q, s, p) -> {
            permit(s.u, "archives");
            Slot show = slot(p[0]);
            if (!s.u.recordings.containsKey(show.id())) throw new Http(404, "show " + p[0] + " is not recorded");
            if (show.end > now()) throw new Http(409, "show " + p[0] + " has not ended");
            if (s.u.archives.containsKey(show.id())) return Resp.ok();
            if (archiveUsed(s.u) + show.minutes() > s.u.archiveMax) throw new Http(509, "archive quota exceeded");
            s.u.archives.put(show.id(), now());
            return Resp.ok();
        });
        on("DELETE", "mobile/recordings/{}", (q, s, p) -> {
            if (s.u.recordings.remove(p[0]) == null) throw new Http(404, "show " + p[0] + " is not recorded");
            s.u.archives.remove(p[0]);
            return Resp.ok();
        });

        // extras and bookmarks
        on("GET", "mobile/show/extras", (q, s, p) -> {
            Map<String, Object> archives = new LinkedHashMap<>(), bookmarks = new LinkedHashMap<>();
            s.u.archives.forEach((id, t) -> archives.put(id, map("date", Instant.ofEpochMilli(t).toString(),
                    "resource", id)));
            s.u.bookmarks.forEach((id, b) -> bookmarks.put(id, b.seconds));
            return map("recordings", s.u.recordings.keySet(), "serials", s.u.serials, "bookmarks", bookmarks, "archives", archives, "seen", s.u.seen);
        });
        on("PUT", "mobile/bookmark/{}", (q, s, p) -> {
            Slot show = slot(p[0]);
            JsonObject body = q.json();
            if (!body.has("bookmark")) throw new Http(400, "bookmark is required");
            int seconds = num(body, "bookmark", 0);
            if (seconds == -1 || seconds == 0) {
                s.u.bookmarks.remove(show.id());
                if (!s.u.seen.contains(show.id())) s.u.seen.add(show.id());
            } else if (seconds < 0) {
                throw new Http(400, "bookmark must be -1, 0 or a position in seconds");
            } else {
                s.u.bookmarks.remove(show.id());
                s.u.bookmarks.put(show.id(), new Bookmark(seconds, now()));
            }
            return Resp.ok();
        });
        on("GET", "mobile/show/epgflat/bookmarks", (q, s, p) -> {
            List<Map.Entry<String, Bookmark>> list = new ArrayList<>(s.u.bookmarks.entrySet());
            list.sort((a, b) -> Long.compare(b.getValue().updated, a.getValue().updated));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map.Entry<String, Bookmark> e : list) {
                Slot x = guide.find(e.getKey());
                if (x == null) continue;
                Map<String, Object> m = guide.show(x, true);
                m.put("bookmark_time", e.getValue().seconds);
                m.put("last_update_time", e.getValue().updated);
                m.put("type", x.serie() != null ? 1 : 0);
                m.put("watch_next_type", 0);
                out.add(m);
            }
            return out;
        });

        // parental control
        on("POST", "mobile/parentalcontrol/create", (q, s, p) -> {
            JsonObject b = q.json();
            if (s.u.pin != null) throw new Http(409, "a PIN exists already; update it");
            s.u.pin = pin(b, "pin");
            s.u.level = num(b, "level", s.u.level);
            return Resp.ok();
        });
        on("POST", "mobile/parentalcontrol/update", (q, s, p) -> {
            JsonObject b = q.json();
            String old = need(b, "old_pin");
            if (s.u.pin == null) throw new Http(404, "no PIN set");
            if (!old.equals(s.u.pin)) throw new Http(401, "wrong PIN");
            s.u.pin = pin(b, "pin");
            s.u.level = num(b, "level", s.u.level);
            return Resp.ok();
        });
        on("POST", "mobile/parentalcontrol/check", (q, s, p) -> {
            String given = need(q.json(), "pin");
            if (s.u.pin == null) throw new Http(404, "no PIN set");
            if (!given.equals(s.u.pin)) throw new Http(401, "wrong PIN");
            return Resp.ok();
        });

        // sports, radios, vod
        on("GET", "mobile/mysports", (q, s, p) -> {
            permit(s.u, "mysports");
            JsonObject m = s.u.d.has("mysports") ? s.u.d.getAsJsonObject("mysports").deepCopy() : new JsonObject();
            m.addProperty("success", true);
            return m;
        });
        on("GET", "mobile/mysports/events", (q, s, p) -> {
            permit(s.u, "mysports");
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("sports_events")) {
                JsonObject o = e.getAsJsonObject();
                LocalDate day = guide.today().plusDays(num(o, "day", 0));
                long start = day.atTime(LocalTime.parse(str(o, "start", "20:00"))).atZone(guide.zone).toInstant().toEpochMilli();
                String id = str(o, "event_id", "");
                out.add(map("show_id", id, "event_id", id, "show_title", str(o, "title", ""), "event_title", str(o, "title", ""),
                        "channel_epg", str(o, "channel", ""), "show_start_date", start, "show_stop_date", start + num(o, "minutes", 90) * 60_000L,
                        "show_category_id", 4, "event_genre_id", num(o, "genre_id", 0), "event_league", str(o, "league", null),
                        "event_language", str(o, "language", null), "event_genre_logo", base + "img/sport/genre/" + num(o, "genre_id", 0) + ".png",
                        "event_league_logo", base + "img/sport/league/" + id + ".png"));
            }
            return out;
        });
        on("GET", "mobile/radios", (q, s, p) -> {
            permit(s.u, "radio");
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("radios")) {
                JsonObject o = withBase(e).getAsJsonObject();
                o.addProperty("show_id", str(o, "radio_identifier", ""));
                o.addProperty("show_title", str(o, "radio_name", ""));
                out.add(o);
            }
            return out;
        });
        on("GET", "mobile/vod", (q, s, p) -> {
            permit(s.u, "vod");
            JsonObject vod = data.getAsJsonObject("vod");
            return Resp.json(200, map("bookmarks", s.u.vodBookmarks, "viewed", arr(s.u.d, "vod_viewed"), "menu", withBase(vod.get("menu")),
                    "licences", s.u.d.has("vod_licences") ? s.u.d.get("vod_licences") : new JsonObject()), true);
        });
        on("DELETE", "mobile/vod/stream/{}", (q, s, p) -> {
            permit(s.u, "vod");
            JsonObject b = q.json();
            if (!b.has("bookmark")) throw new Http(400, "bookmark is required");
            int seconds = num(b, "bookmark", 0);
            if (seconds > 0) s.u.vodBookmarks.put(p[0], seconds); else s.u.vodBookmarks.remove(p[0]);
            return Resp.ok();
        });

        // messages kept in memory
        on("POST", "mobile/contact", (q, s, p) -> {
            JsonObject b = q.json();
            need(b, "message");
            b.addProperty("username", s.u.name);
            b.addProperty("received", now());
            contacts.add(b);
            return Resp.ok();
        });
        on("POST", "mobile/event", (q, s, p) -> {
            JsonObject b = q.json();
            need(b, "event");
            b.addProperty("username", s.u.name);
            b.addProperty("received", now());
            events.add(b);
            return Resp.ok();
        });
        on("GET", "mobile/event", (q, s, p) -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject e : events) if (s.u.name.equals(str(e, "username", null))) mine.add(e);
            return mine;
        });
        on("GET", "mobile/backupconfig", (q, s, p) -> {
            if (s.u.backup == null) throw new Http(404, "no backup stored");
            return map("timestamp", s.u.backupTime, "config", s.u.backup);
        });
        on("PUT", "mobile/backupconfig", (q, s, p) -> {
            JsonObject b = q.json();
            s.u.backup = b.has("config") && b.get("config").isJsonObject() && b.size() <= 2 ? b.getAsJsonObject("config") : b;
            s.u.backupTime = Math.max(s.u.backupTime + 1, now() / 1000);
            return map("success", true, "timestamp", s.u.backupTime);
        });
    }

    static final long SEGMENT_MS = 2000;
    /** 48 kHz AAC frames of 1024 samples: 94 make a 2 s segment. */
    private static final int FRAMES_PER_SEGMENT = 94;
    /** A replay's segment holds this many live segments' frames (60 s), so a long show is few requests. */
    private static final int REPLAY_SEGMENTS = 30;
    private static final byte[] AAC_PAYLOAD = {0x00, (byte) 0xC8, 0x00, (byte) 0x80, 0x23, (byte) (0x80)};

    /** An HLS media playlist of count segments, each of times 2 s, from sequence first; ended for replays (times above 1). */
    private static Resp playlist(long first, int count, int times) {
        boolean ended = times > 1;
        long seconds = SEGMENT_MS * times / 1000;
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        if (ended) m.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = first; i < first + count; i++) m.append("#EXTINF:").append(seconds).append(".0,\nseg").append(i).append(".aac\n");
        if (ended) m.append("#EXT-X-ENDLIST\n");
        return new Resp(200, m.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
    }

    private static byte[] logo;

    /** A channel logo: the operator's art isn't here, so each channel gets the same plain grey square. */
    private static synchronized byte[] logo() {
        if (logo == null) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(java.awt.Color.GRAY);
            g.fillRect(0, 0, 32, 32);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try { javax.imageio.ImageIO.write(image, "png", out); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
            logo = out.toByteArray();
        }
        return logo;
    }

    /** A segment of ADTS frames (AAC LC, 48 kHz, mono) as long as times live segments, with byte ranges as a CDN answers them. */
    private static Resp segment(Req q, int times) {
        int len = 7 + AAC_PAYLOAD.length;
        byte[] out = new byte[FRAMES_PER_SEGMENT * times * len];
        for (int f = 0; f < FRAMES_PER_SEGMENT * times; f++) {
            int o = f * len;
            out[o] = (byte) 0xFF; out[o + 1] = (byte) 0xF1; out[o + 2] = 0x4C;
            out[o + 3] = (byte) (0x40 | (len >> 11)); out[o + 4] = (byte) (len >> 3); out[o + 5] = (byte) (((len & 7) << 5) | 0x1F); out[o + 6] = (byte) 0xFC;
            System.arraycopy(AAC_PAYLOAD, 0, out, o + 7, AAC_PAYLOAD.length);
        }
        String range = q.header("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // Only a single range of the form bytes=first- or bytes=first-last matches here. A suffix
        // range such as bytes=-500, or a list of ranges, is defined by HTTP but fails this match,
        // so such a request gets the whole segment with 200 instead of a 206 part.
        if (r == null || !r.matches()) return new Resp(200, out, "audio/aac").header("Accept-Ranges", "bytes");
        int from = Integer.parseInt(r.group(1)), to = r.group(2).isEmpty() ? out.length - 1 : Math.min(out.length - 1, Integer.parseInt(r.group(2)));
        if (from >= out.length || from > to) throw new Http(416, "range " + range + " outside " + out.length + " bytes");
        return new Resp(206, java.util.Arrays.copyOfRange(out, from, to + 1), "audio/aac")
                .header("Content-Range", "bytes " + from + "-" + to + "/" + out.length);
    }

    private boolean profileHasBox(User u, String mac) {
        for (JsonElement b : u.boxes) if (mac.equalsIgnoreCase(str(b.getAsJsonObject(), "mac", ""))) return true;
        return false;
    }

    private static String pin(JsonObject b, String key) {
        String pin = need(b, key);
        if (!pin.matches("\\d{4}")) throw new Http(400, key + " must be four digits");
        return pin;
    }

    private Map<String, Object> rights(User u, String target) {
        long hour = now() / Guide.HOUR;
        return map("key_system_id", str(data, "key_system_id", "stand-in"), "token", sha(secret + "|" + u.name + "|" + target + "|" + hour));
    }

    // ---- larger handlers ----

    private Object login(Req q) {
        JsonObject b = q.json();
        String name = need(b, "username").trim(), password = need(b, "password"), device = need(b, "device_id");
        User u = users.get(name.toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(password)) throw new Http(401, "wrong username or password");
        if (u.subscription == null) throw new Http(403, "no subscription");
        if (!u.devices.contains(device)) {
            if (u.devices.size() >= u.maxDevices) throw new Http(409, "too many devices");
            u.devices.add(device);
        }
        String token;
        do {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte x : bytes) sb.append(String.format("%02x", x));
            token = sb.toString();
        } while (sessions.containsKey(token));
        sessions.put(token, new Session(u, token));
        return map("success", true, "token", token, "profile", profile(u));
    }

    private Object epg2d(Req q, Session s, String[] p) {
        String format = q.query.get("format");
        if (format != null && !format.equals("fbs")) throw new Http(400, "only format=fbs is served");
        LocalDate day;
        int part;
        try {
            day = LocalDate.parse(p[0]);
            part = Integer.parseInt(p[1]);
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new Http(400, "date must be yyyy-MM-dd and part a number");
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (part < 0 || part > 5 || day.isBefore(today.minusDays(guide.guideBack + 1L)) || day.isAfter(today.plusDays(guide.guideAhead + 1L)))
            throw new Http(404, "no guide part " + p[0] + "/" + p[1]);
        byte[] bytes = guide.part(epgs(s.u), day, part);
        String etag = "\"" + sha(day + "/" + part + "/" + java.util.Base64.getEncoder().encodeToString(bytes)).substring(0, 24) + "\"";
        // HTTP lets If-None-Match hold a list of tags, a weak W/ tag or "*". Here only a header
        // exactly equal to this quoted tag gives 304, so any of those other forms gets the full
        // 200 answer.
        Resp r = etag.equals(q.header("If-None-Match")) ? new Resp(304, new byte[0], "application/octet-stream")
                : new Resp(200, bytes, "application/octet-stream");
        return r.header("ETag", etag).header("Cache-Control", "no-cache");
    }

    private Object serial(Req q, User u, String id) {
        permit(u, "recordings");
        JsonObject b = q.json();
        int retention = num(b, "retention", 0);
        // 0 keeps every episode (the app's "record all episodes").
        if (retention < 0) throw new Http(400, "retention must be >= 0");
        String serie = serieId(id);
        long t = now();
        List<String> add = new ArrayList<>();
        int minutes = 0, next = 0;
        for (Slot x : guide.episodes(serie, epgs(u))) {
            if (retention > 0 && add.size() >= retention) break;
            if (x.end <= t || u.recordings.containsKey(x.id())) continue;
            JsonObject c = guide.channels.get(x.epg);
            if (c.has("recordable") && !c.get("recordable").getAsBoolean()) continue;
            add.add(x.id());
            minutes += x.minutes();
            if (next == 0) next = x.minutes();
        }
        // Every coming episode (0) is a rule that records them as they come: only the next must fit now.
        if (recUsed(u) + (retention == 0 ? next : minutes) > u.recMax) throw new Http(509, "recording quota exceeded");
        for (String r : add) u.recordings.put(r, t);
        u.serials.put(serie, retention);
        return Resp.ok();
    }

    private Object people(Req q, Session s, String[] p) {
        List<String> names = new ArrayList<>();
        for (String n : p[0].split(",")) if (!n.isBlank()) names.add(n.trim());
        List<String> epgs = epgs(s.u);
        List<Slot> window = guide.window(epgs);
        List<Map<String, Object>> shows = new ArrayList<>(), series = new ArrayList<>();
        Set<String> serieIds = new LinkedHashSet<>();
        boolean known = false;
        for (String n : names) known |= function(n) != null;
        for (Slot x : window) {
            boolean match = false;
            for (String n : names) match |= guide.hasPerson(x, n);
            if (!match) continue;
            known = true;
            if (x.serie() != null) serieIds.add(x.serie()); else shows.add(guide.show(x, true));
        }
        if (!known) throw new Http(404, "unknown people " + p[0]);
        for (String id : serieIds) series.add(guide.serie(id, guide.episodes(id, epgs), now()));
        String bio = null;
        if (names.size() == 1) for (JsonElement e : data.getAsJsonArray("people"))
            if (str(e.getAsJsonObject(), "name", "").equalsIgnoreCase(names.get(0))) bio = str(e.getAsJsonObject(), "biography", null);
        return map("biography", bio, "shows", shows, "series", series, "vod", map("seasons", List.of(), "shows", List.of()));
    }

    private Object search(Req q, Session s, String[] p) {
        String query = q.query.get("query");
        if (query == null || query.isBlank()) throw new Http(400, "query is required");
        String ql = query.trim().toLowerCase(Locale.ROOT);
        User u = s.u;
        List<String> epgs = epgs(u);
        List<Map<String, Object>> shows = new ArrayList<>(), series = new ArrayList<>(), people = new ArrayList<>(),
                channels = new ArrayList<>(), recordings = new ArrayList<>(), vodShows = new ArrayList<>(), vodSeasons = new ArrayList<>();
        for (Slot x : guide.window(epgs)) {
            String title = x.title().toLowerCase(Locale.ROOT);
            int score = title.startsWith(ql) ? 100 : title.contains(ql) ? 60 : guide.hasPersonLike(x, ql) ? 40 : 0;
            if (score == 0) continue;
            Map<String, Object> m = guide.show(x, true);
            m.put("search_score", (float) score);
            if (u.recordings.containsKey(x.id())) recordings.add(m);
            if (x.serie() == null) shows.add(m);
        }
        shows.sort((a, b) -> Float.compare((Float) b.get("search_score"), (Float) a.get("search_score")));
        if (shows.size() > 50) shows = new ArrayList<>(shows.subList(0, 50));
        for (String id : guide.series.keySet()) {
            String title = str(guide.series.get(id), "title", "").toLowerCase(Locale.ROOT);
            if (!title.contains(ql)) continue;
            Map<String, Object> m = guide.serie(id, guide.episodes(id, epgs), now());
            m.put("search_score", title.startsWith(ql) ? 100f : 60f);
            series.add(m);
        }
        for (JsonElement e : data.getAsJsonArray("people")) {
            String name = str(e.getAsJsonObject(), "name", "");
            if (name.toLowerCase(Locale.ROOT).contains(ql)) people.add(person(name, str(e.getAsJsonObject(), "function", null)));
        }
        for (String epg : epgs) {
            if (!str(guide.channels.get(epg), "name", "").toLowerCase(Locale.ROOT).contains(ql)) continue;
            Slot now = guide.at(epg, now());
            if (now != null) channels.add(guide.show(now, false));
        }
        if (u.can("vod")) for (JsonElement e : data.getAsJsonObject("vod").getAsJsonArray("items"))
            if (str(e.getAsJsonObject(), "show_title", "").toLowerCase(Locale.ROOT).contains(ql))
                (e.getAsJsonObject().has("show_is_serie") ? vodSeasons : vodShows).add(toMap(e));
        return map("channels", channels, "people", people, "recordings", recordings, "series", series, "shows", shows,
                "vod", map("seasons", vodSeasons, "shows", vodShows));
    }

    private static Map<String, Object> toMap(JsonElement e) {
        Map<String, Object> m = new LinkedHashMap<>();
        e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), x.getValue()));
        return m;
    }
}
