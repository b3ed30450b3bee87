/*
 * Stand-in for the app's servers, written for the tests and the start: one in-process server on
 * 127.0.0.1 (HTTP on 80, HTTPS on 443) that plays the API (api.sample-app.example and its staging
 * host), the upload and media hosts (media.sample-app.example, media-staging..., images.example),
 * the update host (apk-ver.app-host.example), the share pages (exp.app-host.example), the
 * analytics host, and the SDK stand-ins' services: IM (im.stub.example), push (push.stub.example)
 * and feedback (feedback.stub.example). stubs/hosts points those names here; its state is a
 * ServerState.
 */
package stubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start once per JVM with {@link #start()}; tests reach the state through {@link #state()}.
 * Data files (server-settings.json, update.json, server.jks and the settings' files) are read
 * from the folder named by the system property stubserver.dir, default "stubs".
 */
public class StubServer {

    /** Password of stubs/server.jks and stubs/truststore.jks. */
    public static final String STORE_PASSWORD = "stubpass";

    /** System-property keys under which the running listeners and their state are kept. */
    private static final String SERVERS = "stubserver.servers", OWNER = "stubserver.owner";

    private static ServerState state;

    /**
     * Starts the server unless it runs already; answers its state. Robolectric may load this
     * class once per sandbox: the listeners are kept JVM-wide, and a start() from another copy of
     * this class takes them over for its own state.
     */
    public static ServerState start() {
        synchronized (System.getProperties()) {
            if (state != null && System.getProperties().get(OWNER) == state) return state;
            stopListeners();
            File dir = new File(System.getProperty("stubserver.dir", "stubs"));
            try {
                ServerState s = state != null ? state : new ServerState(dir);
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(new File(dir, "server.jks"))) {
                    ks.load(in, STORE_PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, STORE_PASSWORD.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                HttpServer[] servers = {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50), https};
                for (HttpServer server : servers) {
                    server.createContext("/", exchange -> handle(s, exchange));
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stubserver");
                        t.setDaemon(true);
                        return t;
                    }));
                }
                // Started from a daemon thread, so the servers' dispatcher threads are daemons
                // too and the JVM can end while they run.
                Thread starter = new Thread(() -> {
                    for (HttpServer server : servers) server.start();
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.getProperties().put(SERVERS, servers);
                System.getProperties().put(OWNER, s);
                state = s;
                return s;
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
    }

    public static ServerState state() {
        return start();
    }

    /** Stops the listeners (the JVM may then exit); a later start() begins with a fresh state. */
    public static void stop() {
        synchronized (System.getProperties()) {
            stopListeners();
            state = null;
        }
    }

    private static void stopListeners() {
        Object servers = System.getProperties().remove(SERVERS);
        System.getProperties().remove(OWNER);
        if (servers != null) {
            for (HttpServer server : (HttpServer[]) servers) server.stop(0);
        }
    }

    private static void handle(ServerState s, HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            if (host.startsWith("api")) {
                api(s, ex, method, path, query, body);
            } else if (host.startsWith("media") && method.equals("POST")) {
                if (s.uploadsFail) {
                    send(ex, 503, "text/plain", "unavailable");
                    return;
                }
                Map<String, Object> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                try {
                    Object file = parts.get("file");
                    send(ex, 200, "application/json", s.write(s.upload((String) parts.get("token"),
                            (String) parts.get("key"), file instanceof byte[] ? (byte[]) file : new byte[0])));
                } catch (ServerState.ApiError e) {
                    send(ex, e.code, "application/json", "{\"error\":\"" + e.getMessage() + "\"}");
                }
            } else if (host.startsWith("media") || host.equals("images.example")) {
                byte[] file = s.file(URLDecoder.decode(path.substring(1), "UTF-8"));
                if (file == null) send(ex, 404, "text/plain", "no such file");
                else send(ex, 200, file.length > 3 && file[1] == 'P' ? "image/png" : file[0] == 'G' ? "image/gif" : "image/jpeg", file);
            } else if (host.startsWith("apk-ver") && path.equals("/exp-ver.json")) {
                send(ex, 200, "application/json", s.write(s.update().deepCopy().without("_comment")));
            } else if (host.startsWith("exp.") && path.startsWith("/pic_share/")) {
                String[] p = path.split("/");
                boolean found = p.length == 4 && s.file(p[3]) != null;
                send(ex, found ? 200 : 404, "text/html; charset=utf-8", found ? "<html><body><img src=\""
                        + ServerState.IMAGE_HOST + p[3] + "\"/></body></html>" : "no such picture");
            } else if (host.startsWith("exp.") && s.settings().path("pages").has(path)) {
                send(ex, 200, "text/html; charset=utf-8", s.settings().get("pages").get(path).asText());
            } else if (host.equals("im.stub.example")) {
                Object data = im(s, path, query, body);
                if (data == null) send(ex, 401, "text/plain", "bad token");
                else if (data == NOT_FOUND) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "application/json", s.write(data));
            } else if (host.equals("push.stub.example") && path.equals("/push")) {
                send(ex, 200, "application/json", s.write(map("messages", s.takePushes(query.get("device")))));
            } else if (host.equals("feedback.stub.example") && path.equals("/sync") && method.equals("POST")) {
                List<Map<String, Object>> replies = s.json.readValue(body, new TypeReference<List<Map<String, Object>>>() {});
                send(ex, 200, "application/json", s.write(map("replies", s.feedbackSync(query.get("device"), replies))));
            } else if (host.equals("analytics.example")) {
                send(ex, 200, "application/json", "{}");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The API: every answer is an HttpResult envelope {code, message, data}, code 200 on success. */
    private static void api(ServerState s, HttpExchange ex, String method, String path,
                            Map<String, String> query, byte[] body) throws IOException {
        Object data;
        try {
            data = route(s, ex, method, path, query, body);
        } catch (ServerState.ApiError e) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("code", e.code);
            r.put("message", e.getMessage());
            r.put("data", null);
            send(ex, 200, "application/json", s.write(r));
            return;
        }
        if (data == NOT_FOUND) {
            send(ex, 404, "text/plain", "not found");
        } else if (path.equals("/exp_adv/startup")) {
            send(ex, 200, "application/json", s.write(data));
        } else {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("code", 200);
            r.put("message", "ok");
            r.put("data", data);
            send(ex, 200, "application/json", s.write(r));
        }
    }

    private static final Object NOT_FOUND = new Object();

    /**
     * The IM service: every call names the client's rong token (query "token"); null when the
     * token is unknown. Bodies and answers are JSON; messages are ServerState's IM maps.
     */
    @SuppressWarnings("unchecked")
    private static Object im(ServerState s, String path, Map<String, String> query, byte[] body) throws IOException {
        String me = s.userIdForRongToken(query.get("token"));
        if (me == null) return null;
        switch (path) {
            case "/connect":
                return map("user_id", me);
            case "/poll":
                return map("messages", s.imTake(me));
            case "/send":
                return map("error", s.imSend(me, s.json.readValue(body, Map.class)));
            case "/upload":
                return map("url", s.imUpload(me, body));
            case "/join":
                return map("messages", s.imJoinRoom(me, query.get("room"), Integer.parseInt(query.get("count"))));
            case "/quit":
                s.imQuitRoom(me, query.get("room"));
                return map();
            case "/disconnect":
                s.imDisconnect(me);
                return map();
            case "/blacklist":
                return map("blocked", s.isBlocked(query.get("user"), me));
        }
        return NOT_FOUND;
    }

    private static Object route(ServerState s, HttpExchange ex, String method, String path,
                                Map<String, String> query, byte[] body) throws IOException {
        Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
        String[] p = path.split("/");
        // Open endpoints first.
        switch (method + " " + path) {
            case "GET /v1.0/ios/params": {
                boolean pg = false;
                for (JsonNode v : s.settings().path("usr_pwd_pg_versions")) pg |= v.asText().equals(query.get("ver"));
                return map("usr_pwd_pg", pg ? 1 : s.settings().path("usr_pwd_pg").asInt());
            }
            case "GET /exp_adv/startup":
                return s.settings().get("startup");
            case "POST /user_device_info":
                synchronized (s) {
                    s.devices.add(f.get("device_id"));
                }
                return map();
            case "POST /v1.0/ios/users":
                if (empty(f.get("usr")) || empty(f.get("pwd"))) throw new ServerState.ApiError(ServerState.MISSING, "usr or pwd missing");
                s.createUser(f.get("usr"), f.get("pwd"), f.get("usr"), 0);
                return map();
            case "POST /v1.0/ios/login":
                return s.login(f.get("usr"), f.get("pwd"), f.get("device_id"), f.get("um_device_token"));
            case "POST /v1.0/wx_login":
                return s.loginWechat(f.get("code"), f.get("device_id"), f.get("um_device_token"));
        }
        ServerState.User me = s.authorize(ex.getRequestHeaders().getFirst("Authorization"));
        switch (method + " " + path) {
            case "POST /v1.0/pictures": {
                JsonNode b = s.json.readTree(body);
                return s.sendPicture(me, b.path("picture_key").asText(null), b.path("picture_hash").asText(null),
                        b.path("city").asText(null), b.path("latitude").asText(null), b.path("longitude").asText(null));
            }
            case "GET /v1.0/upload_token":
                return map("qn_token", s.newQnToken(me));
            case "POST /v1.0/reports": {
                Map<String, Object> r = new LinkedHashMap<>(f);
                r.put("user_id", me.id);
                synchronized (s) {
                    s.reports.add(r);
                }
                return map();
            }
            case "POST /v1.0/blackuser":
            case "DELETE /v1.0/blackuser": {
                String target = method.equals("POST") ? f.get("target_id") : query.get("target_id");
                if (s.user(target) == null) throw new ServerState.ApiError(ServerState.NO_USER, "no such user");
                synchronized (s) {
                    if (method.equals("POST")) me.blacklist.add(target);
                    else me.blacklist.remove(target);
                }
                return map();
            }
            case "GET /v1.0/messages":
                return map("msg_list", s.messagesTo(me.id, query.get("since")));
            case "GET /v1.0/piclive_rooms":
                return map("room_list", s.settings().get("rooms"));
            case "POST /v1.0/user_options":
                synchronized (s) {
                    if (f.containsKey("night_silence")) me.nightSilence = Integer.parseInt(f.get("night_silence"));
                    if (f.containsKey("wanna_sex")) me.wannaSex = Integer.parseInt(f.get("wanna_sex"));
                }
                return map();
            case "GET /v1.0/user_options":
                return map("pic_accept", me.picAccept, "wanna_sex", me.wannaSex, "night_silence", me.nightSilence);
            case "POST /v1.0/tocbws_msgs":
                if (s.user(f.get("target_id")) == null) throw new ServerState.ApiError(ServerState.NO_USER, "no such user");
                synchronized (s) {
                    s.wxNotices.add(me.id + "->" + f.get("target_id"));
                }
                return map();
            case "POST /v1.0/localinfo":
                synchronized (s) {
                    if (!empty(f.get("city"))) me.city = f.get("city");
                    me.longitude = f.get("longitude");
                    me.latitude = f.get("latitude");
                }
                return map();
        }
        if (method.equals("GET") && p.length == 5 && path.startsWith("/v1.0/users/") && p[4].equals("baseinfo")) {
            ServerState.User u = s.user(p[3]);
            if (u == null) throw new ServerState.ApiError(ServerState.NO_USER, "no such user");
            return s.userJson(u);
        }
        if (method.equals("GET") && p.length == 5 && path.startsWith("/v1.0/users/") && p[4].equals("album")) {
            return s.album(p[3], query.get("since"), query.containsKey("num") ? Integer.parseInt(query.get("num")) : 0);
        }
        if (method.equals("DELETE") && p.length == 4 && path.startsWith("/v1.0/pictures/")) {
            s.deletePicture(me, p[3]);
            return map();
        }
        return NOT_FOUND;
    }

    // ---- small helpers ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static boolean empty(String v) {
        return v == null || v.isEmpty();
    }

    /** Decodes a query string or a form-urlencoded body. */
    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Splits a multipart/form-data body: file parts as byte[], other parts as String. */
    private static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replaceAll("^\"|\"?(;.*)?$", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), headers.contains("filename=")
                        ? content : new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
