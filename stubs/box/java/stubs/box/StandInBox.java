// Stands in for the user's TV box (the "Netbox") in tests: a plain HTTP server with the box API the app calls, behind digest authentication.
package stubs.box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The box's HTTP API as NetboxService declares it: keys, keyboard keys, volume get/set, zap, open
 * an application (or the replay proxy). Every request needs digest authentication (RFC 2617, MD5,
 * qop "auth" or none) with the box's user name and password; a request without valid credentials
 * answers 401 with a fresh challenge. Each accepted command is recorded in order, the volume and
 * the mute state are kept, and only the box's own applications can be opened (404 otherwise).
 */
public final class StandInBox {
    private static final String REALM = "stand-in box";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)");

    private final HttpServer server;
    private final String username;
    private final String password;
    private final Set<String> applications;
    private final Set<String> nonces = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private volatile int volume = 50;
    private volatile boolean muted = false;

    private StandInBox(String host, int port, String username, String password, Collection<String> applications) throws IOException {
        this.username = username;
        this.password = password;
        this.applications = new LinkedHashSet<>(applications);
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a box at "ip" or "ip:port" (port 80 when none is given), as a profile gives it. */
    public static StandInBox start(String address, String username, String password, Collection<String> applications) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
        return new StandInBox(host, port, username, password, applications);
    }

    public void stop() { server.stop(0); }

    /** The accepted commands in order, e.g. "key:5", "kbkey:0x41", "volume:40:0", "zap:ch-news", "open:guide". */
    public List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

    public int volume() { return volume; }

    public boolean muted() { return muted; }

    private void handle(HttpExchange x) throws IOException {
        try {
            if (!authorized(x)) {
                String nonce = UUID.randomUUID().toString().replace("-", "");
                nonces.add(nonce);
                x.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                send(x, 401, "");
                return;
            }
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String path = x.getRequestURI().getPath();
            switch (path) {
                case "/RemoteControl/KeyHandling/sendKey":
                    String key = need(q, "key");
                    if (key.equals("mute")) muted = !muted;
                    commands.add("key:" + key);
                    send(x, 200, "");
                    break;
                case "/RemoteControl/KeyHandling/sendKBKey":
                    String code = need(q, "charCode");
                    if (!code.matches("0x[0-9A-Fa-f]{2,6}")) throw new Status(400);
                    commands.add("kbkey:" + code);
                    send(x, 200, "");
                    break;
                case "/RemoteControl/Volume/get":
                    send(x, 200, "{\"volume\":" + volume + ",\"muted\":" + muted + "}");
                    break;
                case "/RemoteControl/Volume/set":
                    int level = Integer.parseInt(need(q, "volume"));
                    String mute = need(q, "muted");
                    if (level < 0 || level > 100 || !(mute.equals("0") || mute.equals("1"))) throw new Status(400);
                    volume = level;
                    muted = mute.equals("1");
                    commands.add("volume:" + level + ":" + mute);
                    send(x, 200, "");
                    break;
                case "/Live/Channels/zap":
                    commands.add("zap:" + need(q, "channelId"));
                    send(x, 200, "");
                    break;
                case "/Applications/Lifecycle/open":
                    String app = need(q, "appId");
                    if (app.equals("replay_proxy")) {
                        commands.add("replay:" + need(q, "param"));
                    } else {
                        if (!applications.contains(app)) throw new Status(404);
                        commands.add("open:" + app);
                    }
                    send(x, 200, "");
                    break;
                default:
                    send(x, 404, "");
            }
        } catch (Status s) {
            send(x, s.code, "");
        } catch (NumberFormatException e) {
            send(x, 400, "");
        }
    }

    private boolean authorized(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        String uri = p.get("uri"), nonce = p.get("nonce");
        if (!username.equals(p.get("username")) || !REALM.equals(p.get("realm")) || uri == null || nonce == null || !nonces.contains(nonce)) return false;
        // The request line's target must be the one signed (the client may sign the absolute URL).
        String target = x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery());
        if (!uri.equals(target) && !uri.endsWith("//" + x.getRequestHeaders().getFirst("Host") + target)) return false;
        String ha1 = md5(username + ":" + REALM + ":" + password);
        String ha2 = md5(x.getRequestMethod() + ":" + uri);
        String qop = p.get("qop");
        String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new Status(400);
        return v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
        x.close();
    }

    private static final class Status extends RuntimeException {
        final int code;
        Status(int code) { super(null, null, false, false); this.code = code; }
    }
}
