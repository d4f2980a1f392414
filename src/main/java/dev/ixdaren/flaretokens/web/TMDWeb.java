/*
 * Client of the browser menu editor service. open uploads a bundle of menus as JSON and keeps the
 * session it gets back, one per owner; changes downloads the edited set for the short code the
 * editor page gave the admin; close and closeAll end sessions. Every call but session blocks on the
 * network, so callers run them off the main thread.
 */
package dev.ixdaren.flaretokens.web;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TMDWeb {

    /** Base address of the editor service; the system property flaretokens.web.url replaces it. */
    private static final String API = "https://editor-api.example/v1";
    private static final Gson GSON = new Gson();

    private final String plugin;
    private final String editor;
    private final String version;
    private final String base = System.getProperty("flaretokens.web.url", API);
    /** The open session of each owner. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public TMDWeb(String plugin, String editor, String version) {
        this.plugin = plugin;
        this.editor = editor;
        this.version = version;
    }

    /** An editor session: its id, and the link the admin opens in a browser. */
    public static final class Session {
        public final String id;
        public final String link;
        /** When the link stops working, in epoch milliseconds. */
        private final long until;

        private Session(String id, String link, long until) {
            this.id = id;
            this.link = link;
            this.until = until;
        }
    }

    /** A refused call: status is the HTTP status, 0 when the service could not be reached, -1 for no session. */
    public static final class WebException extends Exception {
        public final int status;

        WebException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Uploads the bundle and opens a session whose link lives for the given minutes; an older session of the owner ends. */
    public Session open(String owner, Map<String, Object> bundle, int minutes) throws WebException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("plugin", plugin);
        body.put("editor", editor);
        body.put("version", version);
        body.put("minutes", minutes);
        body.put("bundle", bundle);
        Map<String, Object> r = call("POST", base + "/sessions", GSON.toJson(body));
        if (!(r.get("id") instanceof String id) || !(r.get("link") instanceof String link))
            throw new WebException(502, "the editor service answered no session");
        Session s = new Session(id, link, System.currentTimeMillis() + minutes * 60_000L);
        Session old = sessions.put(owner, s);
        if (old != null) delete(old);
        return s;
    }

    /** The edited set for a code: "menus" (path to YAML text) and optionally "pack" (picture path to Base64). */
    public Map<String, Object> changes(String owner, String code) throws WebException {
        Session s = session(owner);
        if (s == null) throw new WebException(-1, "no session");
        try {
            return call("GET", base + "/sessions/" + enc(s.id) + "/changes/" + enc(code), null);
        } catch (WebException e) {
            // 410: the service no longer knows the session, so it is lost here too.
            if (e.status != 410) throw e;
            sessions.remove(owner, s);
            throw new WebException(-1, "session gone");
        }
    }

    /** The owner's session, or null when there is none or its link has run out. */
    public Session session(String owner) {
        Session s = sessions.get(owner);
        if (s != null && s.until < System.currentTimeMillis()) {
            sessions.remove(owner, s);
            return null;
        }
        return s;
    }

    /** Ends the owner's session; true if there was one. */
    public boolean close(String owner) {
        Session s = sessions.remove(owner);
        if (s != null) delete(s);
        return s != null;
    }

    public void closeAll() {
        for (String owner : sessions.keySet()) close(owner);
    }

    /** Tells the service a session is over; best effort. */
    private void delete(Session s) {
        try {
            call("DELETE", base + "/sessions/" + enc(s.id), null);
        } catch (Exception ignored) { }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** One request with an optional JSON body; a 2xx answer comes back as a map (empty when the answer is empty). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, String url, String json) throws WebException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(8_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent", "FlareTokens-Web");
            c.setRequestProperty("Accept", "application/json");
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                c.disconnect();
                throw new WebException(code, "HTTP " + code);
            }
            try (InputStream in = c.getInputStream()) {
                Map<String, Object> m = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
                return m == null ? new LinkedHashMap<>() : m;
            }
        } catch (IOException e) {
            throw new WebException(0, String.valueOf(e.getMessage()));
        }
    }
}
