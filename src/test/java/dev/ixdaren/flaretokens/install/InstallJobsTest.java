/*
 * Runs a local HTTP site that serves the byte arrays in FILES by request path and a stats service,
 * then points the plugin's update and stats addresses at them through system properties before the
 * server starts. The tests cover auto-install of PlaceholderAPI from a list of url sources tried
 * in order, the FlareCore installer's start, update-folder and hash-mismatch results, update
 * notices for the console and for operators, and a usage report sent on demand. stop clears the
 * installer's static answers and the system properties, so later test classes in the same JVM do
 * not see them.
 */
package dev.ixdaren.flaretokens.install;

import static dev.ixdaren.flaretokens.JobServer.join;
import static dev.ixdaren.flaretokens.JobServer.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.JobServer;
import dev.ixdaren.flaretokens.feature.UpdateChecker;
import standin.Main;
import standin.StandInServer;
import standin.services.StatsService;

/**
 * Jobs 105-108 against servers on this machine: auto-install of PlaceholderAPI from url: sources,
 * the FlareCore installer (its download site given to the package's install), update notices (the
 * releases feed through flaretokens.update.url) and the usage report to the stats stand-in.
 */
class InstallJobsTest {

    /**
     * Tests add or replace entries while the site runs, which changes what a path returns on the
     * next request.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static HttpServer site;
    private static StatsService stats;
    private static StandInServer server;
    private static FlareTokens plugin;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // below.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", x -> {
            byte[] body = FILES.get(x.getRequestURI().getPath());
            // A path with no entry gets 404. A length of -1 sends that response with no body.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        site.start();
        String at = "http://127.0.0.1:" + site.getAddress().getPort();
        // Sources are tried in the order missing.jar (no entry, 404), wrong.jar (a plugin.yml
        // naming another plugin) and papi.jar, the only valid one.
        FILES.put("/wrong.jar", jar("SomethingElse", "x.Y", null));
        FILES.put("/papi.jar", jar("PlaceholderAPI", "standin.plugins.PlaceholderAPI", null));
        // The feed's tag v9.9.9 appears as version 9.9.9 in the notices below.
        FILES.put("/latest", "{\"tag_name\":\"v9.9.9\"}".getBytes(StandardCharsets.UTF_8));
        stats = StatsService.start(0);
        // The properties are set before the server starts, so the plugin uses these addresses from
        // its first check.
        System.setProperty("flaretokens.stats.url", "http://127.0.0.1:" + stats.port() + "/v1/report");
        System.setProperty("flaretokens.update.url", at + "/latest");
        server = Main.startInProcess(JobServer.withConfig("install-jobs", "update-check: false", "update-check: true",
                "auto-install:\n  enabled: true\n  plugins:\n    PlaceholderAPI:\n      enabled: true\n      sources: []",
                "auto-install:\n  enabled: true\n  plugins:\n    PlaceholderAPI:\n      enabled: true\n      sources: [\"url:" + at
                        + "/missing.jar\", \"url:" + at + "/wrong.jar\", \"url:" + at + "/papi.jar\"]"),
                true, "PlaceholderAPI", "FlareCore");
        plugin = FlareTokens.get();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // the installer keeps its answers for the JVM: later tests start without them
        for (String name : new String[]{"waiting", "latest"}) {
            // Reflection writes null into the static fields waiting and latest.
            java.lang.reflect.Field f = CoreInstaller.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Points both addresses at port 1, so classes that run later do not reach this class's
        // servers, which are stopped next.
        System.setProperty("flaretokens.stats.url", "http://127.0.0.1:1/");
        System.setProperty("flaretokens.update.url", "http://127.0.0.1:1/");
        site.stop(0);
        stats.stop();
    }

    @Test
    void autoInstallsPlaceholderApi() {
        assertTrue(server.until(() -> Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"), 200), server.output().toString());
        assertTrue(printed("PlaceholderAPI: url answered 404, trying next source.")
                && printed("PlaceholderAPI: file from url is not a valid PlaceholderAPI jar, trying next source.")
                && printed("PlaceholderAPI installed and enabled, no restart needed."), server.output().toString());
        // The installed jar lands in the plugins folder, the parent of the plugin's data folder.
        assertTrue(new File(plugin.getDataFolder().getParentFile(), "PlaceholderAPI.jar").isFile());
        // the installer's callback hooks the placeholders
        join("Ada");
        server.run("tokens give Ada 321");
        server.run("papi parse Ada %flaretokens_tokens%");
        // The expansion answers right after install, so the hooks were set up without a restart.
        assertTrue(printed("INFO]: 321"), server.output().toString());
    }

    @Test
    void installsFlareCoreFromItsSite() throws Exception {
        String at = "http://127.0.0.1:" + site.getAddress().getPort();
        // This jar also carries the FlareCore class file, so it can load. The JSON below gives its
        // version, download address, SHA-256 and size.
        byte[] core = jar("FlareCore", "standin.plugins.FlareCore", "standin/plugins/FlareCore.class");
        FILES.put("/files/FlareCore.jar", core);
        FILES.put("/v/flarecore", ("{\"version\":\"1.2.0\",\"download\":\"" + at + "/files/FlareCore.jar\",\"sha256\":\""
                + sha256(core) + "\",\"size\":" + core.length + "}").getBytes(StandardCharsets.UTF_8));
        // With no FlareCore running, the install loads it at once and answers STARTED.
        assertEquals("STARTED 1.2.0", install(at));
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("FlareCore"));
        // once it runs, a newer one waits in the update folder for the next start
        FILES.put("/v/flarecore", new String(FILES.get("/v/flarecore"), StandardCharsets.UTF_8).replace("1.2.0", "1.3.0")
                .getBytes(StandardCharsets.UTF_8));
        // With 1.2.0 already running, 1.3.0 is placed in the update folder and answers RESTART.
        // The update folder then holds exactly one file.
        assertEquals("RESTART 1.3.0", install(at));
        assertEquals("1.3.0", CoreInstaller.waiting());
        assertEquals(1, server.getUpdateFolderFile().list().length);
        // a file that does not match its SHA-256 changes nothing
        FILES.put("/files/FlareCore.jar", jar("FlareCore", "standin.plugins.FlareCore", null));
        assertEquals("FAILED 1.3.0", install(at));
        assertTrue(printed("the file does not match its SHA-256). Nothing was changed."), server.output().toString());
        // The failed download leaves no .download file behind.
        assertFalse(new File(plugin.getDataFolder().getParentFile(), "FlareCore.jar.download").exists());
        // Versions compare by numeric part, so 1.10 is above 1.9 and a missing trailing zero
        // counts as equal.
        assertTrue(CoreInstaller.compare("1.10", "1.9") > 0 && CoreInstaller.compare("1.2", "1.2.0") == 0);
    }

    @Test
    void updateNoticesForConsoleAndAdmins() {
        // The running version is 4.2.0, and the feed's 9.9.9 is newer, so the console is told.
        assertTrue(server.until(() -> printed("A new version is available: 9.9.9 (you have 4.2.0). Download: " + UpdateChecker.PAGE), 200),
                server.output().toString());
        server.run("join Bea");
        server.run("join Cy");
        // Bea is made operator and then rejoins, so she is notified on that join; Cy is not
        // operator and gets nothing.
        server.run("op Bea");
        server.run("quit Bea");
        server.run("join Bea");
        server.ticks(70);
        assertTrue(printed("[Bea] Tokens » FlareTokens 9.9.9 is out: " + UpdateChecker.PAGE), server.output().toString());
        assertFalse(printed("[Cy] Tokens » FlareTokens 9.9.9"));
        server.run("as Bea tokens version");
        assertTrue(printed("[Bea] Version 9.9.9 is out: " + UpdateChecker.PAGE), server.output().toString());
        // 1.10 is newer than 1.9, 4.2 equals 4.2.0, and 4.2.1-beta is not newer than 4.2.1.
        assertTrue(UpdateChecker.newer("1.10", "1.9") && !UpdateChecker.newer("4.2", "4.2.0") && !UpdateChecker.newer("4.2.1-beta", "4.2.1"));
    }

    @Test
    void usageReportReachesTheStatsService() throws Exception {
        // The private stats field and its private send method are reached by reflection to send
        // the report at once.
        java.lang.reflect.Field field = FlareTokens.class.getDeclaredField("stats");
        field.setAccessible(true);
        // the report the timer sends 5 minutes after start, sent now
        java.lang.reflect.Method send = dev.ixdaren.flaretokens.stats.TMDStats.class.getDeclaredMethod("send");
        send.setAccessible(true);
        send.invoke(field.get(plugin));
        List<String> reports = stats.reports();
        assertEquals(1, reports.size());
        // Only the report's values object is compared, as compact JSON text.
        assertEquals("{\"daily\":\"On\",\"drops\":\"Off\",\"exchange\":\"Off\",\"playtime\":\"Off\",\"shops\":3,\"storage\":\"sqlite\"}",
                JsonParser.parseString(reports.get(0)).getAsJsonObject().get("values").toString());
    }

    /** Runs the installer against the site and waits for its answer: "RESULT version". */
    private static String install(String at) {
        // The callback may run on another thread; the AtomicReference makes its answer visible to
        // the polling loop.
        AtomicReference<String> done = new AtomicReference<>();
        CoreInstaller.install(plugin, at, (result, version) -> done.set(result + " " + version));
        assertTrue(server.until(() -> done.get() != null, 200));
        return done.get();
    }

    /** A plugin jar: its plugin.yml and, when named, one class copied from the class path. */
    private static byte[] jar(String name, String main, String clazz) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the jar stream in the try block finishes the archive before the bytes are taken.
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            // Every jar built here declares version 1.2.0 in its plugin.yml, whatever version the
            // site's description gives.
            jar.write(("name: " + name + "\nversion: '1.2.0'\nmain: " + main + "\n").getBytes(StandardCharsets.UTF_8));
            if (clazz != null) {
                jar.putNextEntry(new ZipEntry(clazz));
                // The class file is read from this test's class path under the same path as the
                // entry name.
                jar.write(InstallJobsTest.class.getClassLoader().getResourceAsStream(clazz).readAllBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all, in the same
        // form the description's sha256 field is given.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
