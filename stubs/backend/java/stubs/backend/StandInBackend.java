// Part of the stand-in backend used by the tests and the start command, in place of the operator's
// servers. Entry point: an HTTP server on 127.0.0.1 answering the app's BackendService calls from
// the data in stubs/backend/data.json, with state kept in memory.
package stubs.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInBackend {
    public static final int DEFAULT_PORT = 18080;
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final Gson GSON_NULLS = new GsonBuilder().serializeNulls().create();

    private static StandInBackend running;

    private final int port;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataFile;
    private final Api api;
    private final LiveSocket socket;

    /** Starts the server on 127.0.0.1 (port: system property "standin.port", else 18080) once per JVM. */
    public static synchronized StandInBackend startOnce() {
        if (running == null) running = new StandInBackend(Integer.getInteger("standin.port", DEFAULT_PORT));
        return running;
    }

    private StandInBackend(int port) {
        this.port = port;
        this.dataFile = findDataFile();
        this.api = new Api(readData(), baseUrl());
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in backend: cannot listen on 127.0.0.1:" + port, e);
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        // The live socket can't share the HttpServer's port: it is served on the next one.
        socket = new LiveSocket(port + 1);
        api.socket = socket;
    }

    /** Devices of the subscription connected to the live socket. */
    public int socketClients(String subscription) { return socket.clients(subscription); }

    public String baseUrl() { return "http://127.0.0.1:" + port + "/"; }

    /** Drops all sessions and changes and reloads data.json. */
    public void reset() { api.load(readData()); }

    public void stop() {
        server.stop(0);
        socket.stop();
        executor.shutdownNow();
        synchronized (StandInBackend.class) {
            if (running == this) running = null;
        }
    }

    /** Walks up from the working directory to the first folder holding stubs/backend/data.json. */
    private static Path findDataFile() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/backend/data.json");
            if (Files.isRegularFile(p)) return p;
        }
        throw new IllegalStateException("stand-in backend: no stubs/backend/data.json above " + Paths.get("").toAbsolutePath());
    }

    private JsonObject readData() {
        try {
            return JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            r = api.dispatch(new Req(ex));
        } catch (Http e) {
            r = Resp.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            r = Resp.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean empty = r.body.length == 0 || "HEAD".equals(ex.getRequestMethod()) || r.status == 304;
        ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        ex.close();
    }

    /** Refusal with an HTTP status, thrown by the handlers. */
    static final class Http extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Http(int status, String message) { super(message); this.status = status; }
    }

    static final class Req {
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange ex;
        final String body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getRawPath();
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            path = p;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                query.put(decode(i < 0 ? kv : kv.substring(0, i), true), i < 0 ? "" : decode(kv.substring(i + 1), true));
            }
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        /** The body as a JSON object; 400 when it is not one. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // falls through to the refusal
            }
            throw new Http(400, "body must be a JSON object");
        }

        static String decode(String s, boolean query) {
            return URLDecoder.decode(query ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }

    static final class Resp {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }

        static Resp json(int status, Object value, boolean nulls) {
            Resp r = new Resp(status, (nulls ? GSON_NULLS : GSON).toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            r.headers.put("Cache-Control", "no-store");
            return r;
        }

        static Resp ok() { return json(200, Map.of("success", true), false); }

        static Resp error(int status, String message) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", false);
            m.put("status", status);
            m.put("error", message == null ? "" : message);
            return json(status, m, false);
        }

        Resp header(String name, String value) { headers.put(name, value); return this; }
    }
}
