/*
 * Stand-in for the browser menu editor service that FlareTokens' TMDWeb talks to (the real one runs
 * on the maker's site, with the page where admins edit menus). A small HTTP server on 127.0.0.1:
 *   POST   /v1/sessions                      {plugin, editor, version, minutes, bundle} -> {id, link}
 *   GET    /e/<id>                           the session's bundle: what the editor page loads
 *   POST   /e/<id>                           an edited set {menus, pack?} from the page -> {code}
 *   GET    /v1/sessions/<id>/changes/<code>  the edited set kept under that code (404: unknown code)
 *   DELETE /v1/sessions/<id>                 ends the session
 * An unknown or expired session answers 410. The plugin finds it through
 * -Dflaretokens.web.url=http://127.0.0.1:<port>/v1
 */
package standin.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebEditorService {

    private static final Pattern PATH = Pattern.compile("/(v1/sessions|e)/([^/]+)(?:/changes/([^/]+))?");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final String bundle;
        final long until;
        /** Edited sets (JSON) by code. */
        final Map<String, String> changes = new ConcurrentHashMap<>();

        Session(String bundle, long until) {
            this.bundle = bundle;
            this.until = until;
        }
    }

    private WebEditorService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1 and the given port (0: any free port, see port()). */
    public static WebEditorService start(int port) throws IOException {
        return new WebEditorService(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (path.equals("/v1/sessions") && method.equals("POST")) {
                    JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                    if (!o.has("bundle") || !o.get("bundle").isJsonObject()) { reply(x, 400, "{}"); return; }
                    int minutes = o.has("minutes") ? o.get("minutes").getAsInt() : 120;
                    String id = token(16);
                    sessions.put(id, new Session(o.get("bundle").toString(), System.currentTimeMillis() + minutes * 60_000L));
                    JsonObject r = new JsonObject();
                    r.addProperty("id", id);
                    r.addProperty("link", "http://127.0.0.1:" + port() + "/e/" + id);
                    reply(x, 200, r.toString());
                    return;
                }
                Matcher m = PATH.matcher(path);
                if (!m.matches()) { reply(x, 404, "{}"); return; }
                String id = m.group(2);
                Session s = sessions.get(id);
                if (s == null || s.until < System.currentTimeMillis()) {
                    sessions.remove(id);
                    reply(x, 410, "{}");
                    return;
                }
                boolean page = m.group(1).equals("e");
                if (page && method.equals("GET")) {
                    reply(x, 200, s.bundle);
                } else if (page && method.equals("POST")) {
                    JsonObject edited = JsonParser.parseString(body).getAsJsonObject();
                    if (!edited.has("menus") || !edited.get("menus").isJsonObject()) { reply(x, 400, "{}"); return; }
                    String code = token(6);
                    s.changes.put(code, edited.toString());
                    JsonObject r = new JsonObject();
                    r.addProperty("code", code);
                    reply(x, 200, r.toString());
                } else if (!page && m.group(3) != null && method.equals("GET")) {
                    String set = s.changes.get(m.group(3).toUpperCase(Locale.ROOT));
                    reply(x, set == null ? 404 : 200, set == null ? "{}" : set);
                } else if (!page && m.group(3) == null && method.equals("DELETE")) {
                    sessions.remove(id);
                    reply(x, 204, null);
                } else {
                    reply(x, 405, "{}");
                }
            } catch (RuntimeException bad) {
                // Not JSON, or not the expected shape.
                reply(x, 400, "{}");
            }
        }
    }

    private String token(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return b.toString();
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        if (json == null) {
            x.sendResponseHeaders(status, -1);
            return;
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }
}
