/*
 * Anonymous usage statistics. Switched on, a daemon thread of its own posts a small JSON report now
 * and then: the plugin id and version, the server software and version, the Java version, the
 * number of players online and the values the plugin added, each read from its supplier when the
 * report is made. Switched off, nothing is started and nothing is sent. No failure reaches the
 * plugin: a supplier that throws only loses its value, and a report that cannot be sent is dropped.
 */
package dev.ixdaren.flaretokens.stats;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class TMDStats {

    /** Where reports go; the system property flaretokens.stats.url replaces it. */
    private static final String API = "https://stats-api.example/v1/report";
    /** The first report goes out this many minutes after start, then one every EVERY_MINUTES. */
    private static final long FIRST_MINUTES = 5;
    private static final long EVERY_MINUTES = 30;

    private final JavaPlugin plugin;
    private final String id;
    private final String url = System.getProperty("flaretokens.stats.url", API);
    private final Map<String, Supplier<?>> values = new ConcurrentHashMap<>();
    /** Null when the stats are off. */
    private final ScheduledExecutorService timer;

    public TMDStats(JavaPlugin plugin, String id, boolean enabled) {
        this.plugin = plugin;
        this.id = id;
        this.timer = enabled ? Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TMDStats-" + id);
            t.setDaemon(true);
            return t;
        }) : null;
        if (timer != null) timer.scheduleAtFixedRate(this::send, FIRST_MINUTES, EVERY_MINUTES, TimeUnit.MINUTES);
    }

    /** Adds a value to every report; the supplier is read each time a report is made. */
    public void addValue(String name, Supplier<?> value) {
        values.put(name, value);
    }

    public void shutdown() {
        if (timer != null) timer.shutdownNow();
    }

    /** Makes and posts one report, unless the stats are off; the timer's task. */
    void send() {
        if (timer == null) return;
        try {
            Map<String, Object> added = new TreeMap<>();
            values.forEach((name, supplier) -> {
                try {
                    Object v = supplier.get();
                    if (v != null) added.put(name, v instanceof Number || v instanceof Boolean ? v : String.valueOf(v));
                } catch (Throwable ignored) { }
            });
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("plugin", id);
            report.put("version", plugin.getDescription().getVersion());
            report.put("server", Bukkit.getName());
            report.put("serverVersion", Bukkit.getVersion());
            report.put("java", System.getProperty("java.version"));
            report.put("players", Bukkit.getOnlinePlayers().size());
            report.put("values", added);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8_000);
            c.setReadTimeout(10_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "FlareTokens-Stats");
            try (OutputStream out = c.getOutputStream()) {
                out.write(new Gson().toJson(report).getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            c.disconnect();
            if (code / 100 != 2) plugin.getLogger().fine("TMDStats report refused: HTTP " + code);
        } catch (Throwable t) {
            plugin.getLogger().fine("TMDStats report not sent: " + t.getMessage());
        }
    }
}
