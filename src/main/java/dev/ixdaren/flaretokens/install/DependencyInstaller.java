/*
 * Reads the auto-install section of the config and, for each enabled entry whose plugin is neither
 * loaded nor present as a matching jar, starts an async download. The download tries the entry's
 * sources in order. Each source resolves to a direct address through the Modrinth, Hangar or
 * GitHub API, or is used as given. The file is fetched into a temporary file and kept only if its
 * descriptor's name matches the config key, ignoring case. A kept jar is then posted to the global
 * scheduler, where it is loaded and enabled and its name is passed to the callback.
 */
package dev.ixdaren.flaretokens.install;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Downloads plugins listed under <code>auto-install</code> in the config.
 *
 * <p>Only a plugin that is enabled there, not loaded and without a jar in
 * the plugins folder is downloaded. The sources are tried in order; a
 * downloaded file is kept only if its plugin.yml names the plugin it is
 * meant to be. The jar is then loaded and enabled right away, so no
 * restart is needed. Downloads run off the main thread.
 */
public final class DependencyInstaller {

    /**
     * The first match in the response text is used. The lazy group stops at the first ".jar" that
     * is followed by a closing quote.
     */
    private static final Pattern MODRINTH_URL = Pattern.compile(
        "\"url\"\\s*:\\s*\"(https://cdn\\.modrinth\\.com/[^\"]+?\\.jar)\"");
    /**
     * The first release asset whose address ends in .jar is taken, whatever its host.
     */
    private static final Pattern GITHUB_ASSET = Pattern.compile(
        "\"browser_download_url\"\\s*:\\s*\"([^\"]+?\\.jar)\"");
    /**
     * The name key is matched only at the start of a line, so an indented name under another key
     * is ignored. Quotes are dropped, and the value ends at a quote, whitespace or '#'. For
     * example, the line name: "Foo" # x yields Foo.
     */
    private static final Pattern YAML_NAME = Pattern.compile(
        "^name\\s*:\\s*['\"]?([^'\"#\\s]+)", Pattern.MULTILINE);

    private final FlareTokens plugin;

    public DependencyInstaller(FlareTokens plugin) {
        this.plugin = plugin;
    }

    /**
     * Config reading and the loop run on the calling thread. Both enabled flags default to true
     * when absent. onLoaded is called only for plugins that were downloaded here and then enabled.
     */
    public void run(java.util.function.Consumer<String> onLoaded) {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("auto-install");
        if (sec == null || !sec.getBoolean("enabled", true)) return;
        ConfigurationSection plugins = sec.getConfigurationSection("plugins");
        if (plugins == null) return;

        for (String name : plugins.getKeys(false)) {
            ConfigurationSection p = plugins.getConfigurationSection(name);
            if (p == null || !p.getBoolean("enabled", true)) continue;
            // A plugin already loaded under this name is left alone.
            if (Bukkit.getPluginManager().getPlugin(name) != null) continue;

            File existing = findJar(name);
            if (existing != null) {
                // jar exists but plugin is not loaded: it is left alone
                // and never overwritten.
                plugin.getLogger().warning(name + " jar found (" + existing.getName()
                    + ") but the plugin is not loaded. Check the console for its errors.");
                continue;
            }

            // An entry without sources is skipped without any log line.
            List<String> sources = p.getStringList("sources");
            if (sources.isEmpty()) continue;
            plugin.getLogger().info(name + " is missing, downloading it automatically...");
            // Each plugin gets its own async task, so several downloads can run at the same time.
            // Loading is posted to the global scheduler instead of running on the download thread.
            Sched.async(() -> {
                File jar = download(name, sources);
                if (jar == null) {
                    plugin.getLogger().warning("Could not download " + name
                        + ". Install it manually or disable it in config.yml > auto-install.");
                } else {
                    Sched.globalNext(() -> load(name, jar, onLoaded));
                }
            });
        }
    }

    private File download(String name, List<String> sources) {
        File pluginsDir = plugin.getDataFolder().getParentFile();
        for (String source : sources) {
            int idx = source.indexOf(':');
            if (idx <= 0) continue;
            String type = source.substring(0, idx).trim().toLowerCase(java.util.Locale.ROOT);
            String value = source.substring(idx + 1).trim();
            try {
                // A resolver returns null on a non-200 answer or no match, and an unknown type
                // gives null as well; either way the next source is tried.
                String url = type.equals("modrinth") ? modrinthUrl(value)
                    : type.equals("hangar") ? hangarUrl(value)
                    : type.equals("github") ? githubUrl(value)
                    : type.equals("url") ? value : null;
                if (url == null) continue;

                // download to a temp file first, verify the name, then
                // move it into place
                File tmp = new File(pluginsDir, name + ".jar.download");
                HttpURLConnection con = open(url);
                int code = con.getResponseCode();
                // A non-200 answer closes the connection and moves on to the next source.
                if (code != 200) { con.disconnect(); plugin.getLogger().info(name + ": " + type + " answered " + code + ", trying next source."); continue; }
                try (InputStream in = con.getInputStream()) {
                    // REPLACE_EXISTING overwrites a temporary file left from an earlier source.
                    java.nio.file.Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }

                // Only a jar that names itself after the dependency.
                String realName = pluginName(tmp);
                // The match ignores case, so a descriptor naming foo is accepted for the key Foo.
                if (realName == null || !realName.equalsIgnoreCase(name)) {
                    java.nio.file.Files.deleteIfExists(tmp.toPath());
                    plugin.getLogger().info(name + ": file from " + type + " is not a valid " + name + " jar, trying next source.");
                    continue;
                }
                // The jar is saved under the config key, not the descriptor's name. An existing
                // file of that name whose descriptor names another plugin is replaced.
                File jar = new File(pluginsDir, name + ".jar");
                java.nio.file.Files.move(tmp.toPath(), jar.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Downloaded " + name + " from " + type + ".");
                return jar;
            } catch (Exception ex) {
                // Any exception from resolving, fetching or moving is logged at info level, and
                // the loop continues with the next source.
                plugin.getLogger().info(name + ": " + type + " failed ("
                    + ex.getClass().getSimpleName()
                    + (ex.getMessage() == null ? "" : ": " + ex.getMessage())
                    + "), trying next source.");
            }
        }
        return null;
    }

    /**
     * Follows up to six redirects by hand. Each relative Location is resolved against the current
     * address. A step from https to another scheme throws, while http to https is followed. A 3xx
     * without Location is returned as it is. The caller must disconnect the returned connection.
     */
    private HttpURLConnection open(String url) throws Exception {
        String current = url;
        for (int i = 0; i < 6; i++) {
            HttpURLConnection con = (HttpURLConnection) new URL(current).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setRequestProperty("User-Agent",
                "PluginVendor/FlareTokens/" + plugin.getDescription().getVersion());
            int code = con.getResponseCode();
            if (code >= 300 && code < 400 && con.getHeaderField("Location") != null) {
                URL next = new URL(new URL(current), con.getHeaderField("Location"));
                if ("https".equalsIgnoreCase(new URL(current).getProtocol())
                        && !"https".equalsIgnoreCase(next.getProtocol())) {
                    con.disconnect();
                    throw new IllegalStateException("redirect from https to " + next.getProtocol() + " not followed");
                }
                current = next.toString();
                con.disconnect();
                continue;
            }
            return con;
        }
        throw new IllegalStateException("too many redirects");
    }

    /**
     * Returns the whole body as UTF-8 text, or null when the answer is not 200.
     */
    private String get(String url) throws Exception {
        HttpURLConnection con = open(url);
        if (con.getResponseCode() != 200) { con.disconnect(); return null; }
        try (InputStream in = con.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private String modrinthUrl(String slug) throws Exception {
        // The loader filter is a JSON array placed in the query string, so it is URL-encoded; the
        // slug is inserted as given.
        String loaders = URLEncoder.encode("[\"paper\",\"spigot\",\"bukkit\"]", "UTF-8");
        String body = get("https://api.modrinth.com/v2/project/" + slug + "/version?loaders=" + loaders);
        if (body == null) return null;
        Matcher m = MODRINTH_URL.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The latestrelease endpoint returns the version as plain text, which is trimmed. URLEncoder
     * uses form encoding, so spaces become '+'. These are turned into %20, while a literal '+' was
     * already encoded as %2B. For example, "1.2 b+1" becomes 1.2%20b%2B1. The platform is fixed to
     * PAPER.
     */
    private String hangarUrl(String slug) throws Exception {
        String version = get("https://hangar.papermc.io/api/v1/projects/" + slug + "/latestrelease");
        if (version == null || version.trim().isEmpty()) return null;
        return "https://hangar.papermc.io/api/v1/projects/" + slug + "/versions/"
            + URLEncoder.encode(version.trim(), "UTF-8").replace("+", "%20") + "/PAPER/download";
    }

    private String githubUrl(String repo) throws Exception {
        // repo is expected as owner/name, and only the latest release is read.
        String body = get("https://api.github.com/repos/" + repo + "/releases/latest");
        if (body == null) return null;
        Matcher m = GITHUB_ASSET.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /**
     * plugin.yml is preferred, with paper-plugin.yml as the fallback. Returns null for a missing
     * descriptor, an unreadable zip or no top-level name line.
     */
    private String pluginName(File jar) {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry e = zip.getEntry("plugin.yml");
            if (e == null) e = zip.getEntry("paper-plugin.yml");
            if (e == null) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                zip.getInputStream(e), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            Matcher m = YAML_NAME.matcher(sb);
            return m.find() ? m.group(1) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private File findJar(String name) {
        File dir = plugin.getDataFolder().getParentFile();
        // listFiles returns null when the folder cannot be listed, and that counts as no jar.
        File[] files = dir.listFiles((d, fileName) ->
            fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".jar"));
        if (files == null) return null;
        List<File> candidates = new java.util.ArrayList<>();
        for (File f : files) {
            // Only jars whose file name starts with the key, ignoring case, are opened. For the
            // key Foo, both foo-1.0.jar and FooBar.jar are candidates, but only one whose
            // descriptor names Foo is returned.
            if (f.getName().toLowerCase(java.util.Locale.ROOT)
                    .startsWith(name.toLowerCase(java.util.Locale.ROOT))) {
                candidates.add(f);
            }
        }
        // return the jar whose plugin.yml names this plugin
        for (File c : candidates) {
            String n = pluginName(c);
            if (n != null && n.equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    private static boolean paperLoadsPlugins() {
        try {
            // The presence of this class is taken as the sign that Paper's loader is in use. Any
            // Throwable, including a linkage error, counts as absent.
            Class.forName("io.papermc.paper.plugin.bootstrap.PluginBootstrap");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private void load(String name, File jar, java.util.function.Consumer<String> onLoaded) {
        // If the plugin was loaded while the download ran, nothing is done and onLoaded is not
        // called.
        if (Bukkit.getPluginManager().getPlugin(name) != null) return; // loaded meanwhile
        try {
            Plugin p = Bukkit.getPluginManager().loadPlugin(jar);
            if (p == null) throw new IllegalStateException("invalid plugin file");
            // On Paper the loader calls onLoad itself; elsewhere it is called here.
            if (!paperLoadsPlugins()) p.onLoad();
            Bukkit.getPluginManager().enablePlugin(p);
            // The enabled state is checked after the call, so a plugin that stays disabled counts
            // as a failure and onLoaded is skipped.
            if (!p.isEnabled()) throw new IllegalStateException("plugin did not enable");
            plugin.getLogger().info(name + " installed and enabled, no restart needed.");
            onLoaded.accept(name);
        } catch (Throwable t) {
            // On any failure the jar stays in the plugins folder. Only a warning is logged, and
            // the callback is not run.
            plugin.getLogger().warning(name + " was downloaded but could not be started now ("
                + t.getMessage() + "). It will be active after the next restart.");
        }
    }
}
