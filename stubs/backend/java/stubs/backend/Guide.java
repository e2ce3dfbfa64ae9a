// Part of the stand-in backend used by the tests and the start command, in place of the operator's
// servers. The programme guide: shows computed from each channel's grid in data.json, their JSON
// forms, and the FlatBuffers guide parts.
package stubs.backend;

import app.epgdata.EpgTable;
import app.epgdata.Program;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Guide {
    static final DateTimeFormatter ID_DAY = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);
    static final long HOUR = 3_600_000L;

    /** One show: slot n of a channel's grid on a local day. */
    static final class Slot {
        final String epg; final LocalDate day; final int n; final long start, end; final JsonObject e;
        Slot(String epg, LocalDate day, int n, long start, long end, JsonObject e) {
            this.epg = epg; this.day = day; this.n = n; this.start = start; this.end = end; this.e = e;
        }
        String id() { return epg + "-" + ID_DAY.format(day) + "-" + n; }
        String title() { return Api.str(e, "title", ""); }
        String serie() { return Api.str(e, "serie", null); }
        int category() { return e.has("category") ? e.get("category").getAsInt() : 0; }
        int minutes() { return (int) ((end - start + 59_999) / 60_000); }
        boolean restricted() { return e.has("restricted") && e.get("restricted").getAsBoolean(); }
    }

    final ZoneId zone;
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, JsonObject> series = new LinkedHashMap<>();
    final int daysBack, daysAhead, guideBack, guideAhead;
    private final Map<String, List<Slot>> dayCache = new HashMap<>();

    Guide(JsonObject data) {
        zone = ZoneId.of(Api.str(data, "timezone", "UTC"));
        for (JsonElement c : data.getAsJsonArray("channels")) channels.put(Api.str(c.getAsJsonObject(), "epg", ""), c.getAsJsonObject());
        for (JsonElement s : data.getAsJsonArray("series")) series.put(Api.str(s.getAsJsonObject(), "serie_id", ""), s.getAsJsonObject());
        daysBack = Api.num(data, "shows_days_back", 1); daysAhead = Api.num(data, "shows_days_ahead", 2);
        guideBack = Api.num(data, "guide_days_back", 7); guideAhead = Api.num(data, "guide_days_ahead", 7);
    }

    LocalDate today() { return LocalDate.now(zone); }
    long midnight(LocalDate d) { return d.atStartOfDay(zone).toInstant().toEpochMilli(); }

    /** The grid cycles from its first entry at local midnight; the last show is cut at the next midnight. */
    synchronized List<Slot> day(String epg, LocalDate d) {
        String key = epg + "@" + d;
        List<Slot> cached = dayCache.get(key);
        if (cached != null) return cached;
        List<Slot> out = new ArrayList<>();
        JsonObject ch = channels.get(epg);
        JsonArray grid = ch == null ? null : ch.getAsJsonArray("grid");
        if (grid != null && grid.size() > 0) {
            long t = midnight(d), stop = midnight(d.plusDays(1));
            for (int n = 0; t < stop; n++) {
                JsonObject e = grid.get(n % grid.size()).getAsJsonObject();
                long end = Math.min(stop, t + Math.max(1, Api.num(e, "minutes", 30)) * 60_000L);
                out.add(new Slot(epg, d, n, t, end, e));
                t = end;
            }
        }
        if (dayCache.size() > 2000) dayCache.clear();
        dayCache.put(key, out);
        return out;
    }

    /** Shows of the channel from shows_days_back days ago to shows_days_ahead days ahead. */
    List<Slot> window(String epg) {
        List<Slot> out = new ArrayList<>();
        LocalDate t = today();
        for (LocalDate d = t.minusDays(daysBack); !d.isAfter(t.plusDays(daysAhead)); d = d.plusDays(1)) out.addAll(day(epg, d));
        return out;
    }

    List<Slot> window(List<String> epgs) {
        List<Slot> out = new ArrayList<>();
        for (String epg : epgs) out.addAll(window(epg));
        return out;
    }

    /** Shows overlapping [from, to). */
    List<Slot> between(String epg, long from, long to) {
        List<Slot> out = new ArrayList<>();
        LocalDate first = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1);
        LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1))
            for (Slot s : day(epg, d)) if (s.start < to && s.end > from) out.add(s);
        return out;
    }

    Slot at(String epg, long t) {
        for (Slot s : between(epg, t, t + 1)) return s;
        return null;
    }

    /** Parses "<channel>-<yyyyMMdd>-<slot>"; null when it names no show. */
    Slot find(String id) {
        if (id == null) return null;
        int b = id.lastIndexOf('-'), a = b > 0 ? id.lastIndexOf('-', b - 1) : -1;
        if (a <= 0) return null;
        try {
            LocalDate d = LocalDate.parse(id.substring(a + 1, b), ID_DAY);
            int n = Integer.parseInt(id.substring(b + 1));
            List<Slot> slots = day(id.substring(0, a), d);
            return n >= 0 && n < slots.size() ? slots.get(n) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    JsonObject credits(Slot s) {
        if (s.e.has("credits")) return s.e.getAsJsonObject("credits");
        JsonObject serie = s.serie() == null ? null : series.get(s.serie());
        return serie != null && serie.has("credits") ? serie.getAsJsonObject("credits") : null;
    }

    boolean hasPerson(Slot s, String name) {
        JsonObject c = credits(s);
        if (c == null) return false;
        for (Map.Entry<String, JsonElement> role : c.entrySet())
            for (JsonElement n : role.getValue().getAsJsonArray()) if (n.getAsString().equalsIgnoreCase(name)) return true;
        return false;
    }

    /** True when a credited name contains the lower-case text. */
    boolean hasPersonLike(Slot s, String lower) {
        JsonObject c = credits(s);
        if (c == null) return false;
        for (Map.Entry<String, JsonElement> role : c.entrySet())
            for (JsonElement n : role.getValue().getAsJsonArray()) if (n.getAsString().toLowerCase(Locale.ROOT).contains(lower)) return true;
        return false;
    }

    /** A Show as the app reads it (ch.talronor.tv.entities.remote.Show); full adds texts and credits. */
    Map<String, Object> show(Slot s, boolean full) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("show_id", s.id());
        m.put("show_title", s.title());
        m.put("channel_epg", s.epg);
        m.put("show_start_date", s.start);
        m.put("show_stop_date", s.end);
        m.put("show_category_id", s.category());
        m.put("show_age", Api.num(s.e, "age", 0));
        if (s.serie() != null) {
            m.put("show_serie_id", s.serie());
            m.put("show_serie_season", Api.num(s.e, "season", 1));
            int k = 0;
            for (Slot o : day(s.epg, s.day)) if (o.n < s.n && s.serie().equals(o.serie())) k++;
            m.put("show_serie_ep_num", (int) (s.day.toEpochDay() % 365) * 10 + k + 1);
        }
        if (s.e.has("year")) m.put("show_year", Api.str(s.e, "year", null));
        if (full) {
            m.put("show_description", Api.str(s.e, "description", ""));
            m.put("show_short_description", Api.str(s.e, "description", ""));
            if (s.e.has("country")) m.put("show_country", Api.str(s.e, "country", null));
            m.put("show_content_duration", s.minutes() * 60);
            JsonObject c = credits(s);
            if (c != null) m.put("show_credits", c);
        }
        return m;
    }

    List<Map<String, Object>> shows(List<Slot> slots, boolean full) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Slot s : slots) out.add(show(s, full));
        return out;
    }

    /** A ShowSerie with the given episodes (null when the serie is unknown). */
    Map<String, Object> serie(String serieId, List<Slot> episodes, long now) {
        JsonObject d = series.get(serieId);
        if (d == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("show_id", serieId);
        m.put("show_serie_id", serieId);
        m.put("name", Api.str(d, "title", ""));
        m.put("show_title", Api.str(d, "title", ""));
        m.put("show_description", Api.str(d, "description", ""));
        m.put("show_year", Api.str(d, "year", null));
        m.put("show_country", Api.str(d, "country", null));
        m.put("show_category_id", Api.num(d, "category", 0));
        if (d.has("credits")) m.put("show_credits", d.getAsJsonObject("credits"));
        long next = 0, last = 0;
        for (Slot s : episodes) {
            if (s.start >= now && (next == 0 || s.start < next)) next = s.start;
            if (s.start <= now && s.start > last) last = s.start;
        }
        if (!episodes.isEmpty()) m.put("channel_epg", episodes.get(0).epg);
        m.put("next_broadcasted_episode_time", next);
        m.put("last_broadcasted_episode_time", last);
        m.put("shows", shows(episodes, true));
        return m;
    }

    List<Slot> episodes(String serieId, List<String> epgs) {
        List<Slot> out = new ArrayList<>();
        for (Slot s : window(epgs)) if (serieId.equals(s.serie())) out.add(s);
        out.sort((a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    /**
     * A guide part, as the guide screen asks for it: the date is a UTC day "yyyy-MM-dd" and the part
     * 0..5 is the four-hour UTC slot [part*4h, part*4h+4h) of that day (the view computes it as
     * hour/4 of the UTC hour). Each channel row holds the shows overlapping that slot, by start.
     */
    byte[] part(List<String> epgs, LocalDate utcDay, int part) {
        long from = utcDay.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + part * 4 * HOUR, to = from + 4 * HOUR;
        FlatBufferBuilder b = new FlatBufferBuilder(4096);
        int[] rows = new int[epgs.size()];
        for (int i = 0; i < rows.length; i++) {
            List<Slot> slots = between(epgs.get(i), from, to);
            int[] programs = new int[slots.size()];
            for (int k = 0; k < programs.length; k++) {
                Slot s = slots.get(k);
                int id = b.createString(s.id()), title = b.createString(s.title());
                int serie = s.serie() == null ? 0 : b.createString(s.serie());
                programs[k] = Program.createProgram(b, id, title, s.start, s.end, Api.num(s.e, "age", 0), serie);
            }
            int vector = EpgTable.ChannelPrograms.createProgramsVector(b, programs);
            rows[i] = EpgTable.ChannelPrograms.createChannelPrograms(b, b.createString(epgs.get(i)), vector);
        }
        int channels = EpgTable.createChannelsVector(b, rows);
        int root = EpgTable.createEpgTable(b, b.createString(utcDay.toString()), part, channels);
        EpgTable.finishEpgTableBuffer(b, root);
        return b.sizedByteArray();
    }
}
