/*
 * Runs TMDWeb against a local WebEditorService. start() launches the service, points the
 * flaretokens.web.url property at it and then builds one TMDWeb that both tests share; stop()
 * shuts the service down after all tests. editRoundTrip opens a session, fetches its link as a
 * browser would and checks the served menus. It then posts an edit and expects changes() with the
 * returned code to give back exactly the posted map. refusals checks that a wrong code, and then a
 * closed session, are turned down with different statuses.
 */
package dev.ixdaren.flaretokens.web;

import com.google.gson.Gson;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.services.WebEditorService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TMDWebTest {

    static WebEditorService service;
    static TMDWeb web;
    static final HttpClient BROWSER = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        service = WebEditorService.start(0);
        System.setProperty("flaretokens.web.url", "http://127.0.0.1:" + service.port() + "/v1");
        web = new TMDWeb("flaretokens", "menucraft", "test");
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /**
     * Sends a GET when post is null and a POST of the given text otherwise, and returns the
     * response body whatever its status.
     */
    static String browse(String link, String post) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(link));
        if (post != null) r.POST(HttpRequest.BodyPublishers.ofString(post));
        return BROWSER.send(r.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void editRoundTrip() throws Exception {
        TMDWeb.Session s = web.open("admin", Map.of("menus", Map.of("menus/main.yml", "title: Main\n")), 10);
        assertSame(s, web.session("admin"));
        Map<?, ?> served = new Gson().fromJson(browse(s.link, null), Map.class);
        assertEquals(Map.of("menus/main.yml", "title: Main\n"), served.get("menus"));

        Map<String, Object> edit = Map.of("menus", Map.of("menus/main.yml", "title: New\n"),
                "pack", Map.of("assets/flare/a.png", "AAAA"));
        String code = (String) new Gson().fromJson(browse(s.link, new Gson().toJson(edit)), Map.class).get("code");
        assertEquals(edit, web.changes("admin", code));
    }

    @Test
    void refusals() throws Exception {
        web.open("other", Map.of("menus", Map.of()), 10);
        assertEquals(404, assertThrows(TMDWeb.WebException.class, () -> web.changes("other", "NOPE42")).status);
        assertTrue(web.close("other"));
        assertFalse(web.close("other"));
        // After close, the same wrong code must give -1 instead of 404, so the test tells a closed
        // session apart from a bad code.
        assertEquals(-1, assertThrows(TMDWeb.WebException.class, () -> web.changes("other", "NOPE42")).status);
    }
}
