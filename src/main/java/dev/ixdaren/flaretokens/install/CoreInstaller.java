package dev.ixdaren.flaretokens.install;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Downloads FlareCore from the download site.
 *
 * <p>The file is checked against its published SHA-256 and size and must
 * be a jar whose plugin.yml names FlareCore. A running core is replaced
 * through the server's update folder and becomes active on the next
 * start. A core that is not loaded is written into the plugins folder
 * and started right away.
 *
 * <p>Every failure before the move deletes the partial download and is
 * logged once at warning level.
 */
public final class CoreInstaller {

    /** Plugin name of the core. */
    public static final String NAME = "FlareCore";
    private static final String SITE = "https://downloads.example";
    /** Largest download accepted. */
    private static final long MAX_BYTES = 50L * 1024 * 1024;
    /** Minimum time between two background checks. */
    private static final long ASK_EVERY_MS = 60L * 60 * 1000;

    public enum Result {
        /** Downloaded and the plugin is running. */
        STARTED,
        /** Downloaded and put where the server loads it on the next start. */
        RESTART,
        /** The site offered no valid version. */
        NOT_AVAILABLE,
        /** Downloading or placing the file failed. */
        FAILED,
        /** Another installation is already running. */
        BUSY
    }

    /** What the site answered. */
    public static final class Latest {
        /** The version the site offers. */
        public final String version;
        final String download;
        final String sha256;
        final long size;

        Latest(String version, String download, String sha256, long size) {
            this.version = version;
            this.download = download;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    private static final Pattern FIELD = Pattern.compile(
        "\"(version|download|sha256|size)\"\\s*:\\s*(?:\"([^\"\\\\]{0,300})\"|(\\d{1,12}))");
    // plugin.yml lines that identify a plugin, only at the start of a line.
    private static final Pattern YAML_NAME = Pattern.compile(
        "^name\\s*:\\s*['\"]?([^'\"#\\s]+)", Pattern.MULTILINE);
    private static final Pattern YAML_MAIN = Pattern.compile(
        "^main\\s*:\\s*['\"]?([A-Za-z0-9_.$]+)", Pattern.MULTILINE);

    // Last answer from the site.
    private static volatile Latest latest;
    // Time of the last check.
    private static volatile long asked;
    private static volatile boolean asking;
    private static volatile boolean working;
    // The version waiting for the next start, null when nothing does.
    private static volatile String waiting;

    private CoreInstaller() {
    }

    /** The last answer, null if there was none or it was not valid. */
    public static Latest latest() {
        return latest;
    }

    /** The version waiting for the next start. */
    public static String waiting() {
        return waiting;
    }

    /** Checks the site in the background, at most once per ASK_EVERY_MS. */
    public static void refresh(FlareTokens plugin) {
        long now = System.currentTimeMillis();
        if (asking || (now - asked) < ASK_EVERY_MS) return;
        asking = true;
        asked = now;
        Sched.async(() -> {
            try {
                latest = ask(plugin, site());
            } catch (Throwable ignored) {
            } finally {
                asking = false;
            }
        });
    }

    /**
     * True when the site has a newer version than the running one and no
     * downloaded version is waiting for a restart.
     */
    public static boolean updateAvailable() {
        Latest l = latest;
        Plugin core = Bukkit.getPluginManager().getPlugin(NAME);
        return l != null && core != null && waiting == null
            && compare(l.version, core.getDescription().getVersion()) > 0;
    }

    /**
     * Downloads the newest FlareCore off the main thread. A loaded core is
     * replaced through the update folder; otherwise the jar is put into
     * the plugins folder and started. The result is reported on the
     * global scheduler.
     */
    public static void install(FlareTokens plugin, BiConsumer<Result, String> done) {
        install(plugin, site(), done);
    }

    /** The download site; the system property flaretokens.core.url replaces it. */
    private static String site() {
        return System.getProperty("flaretokens.core.url", SITE);
    }

    // site is the base address of the download site.
    static void install(FlareTokens plugin, String site, BiConsumer<Result, String> done) {
        if (working) {
            done.accept(Result.BUSY, "");
            return;
        }
        working = true;
        Sched.async(() -> {
            Result result = Result.FAILED;
            String v = "";
            File ready = null;
            // whether the core was loaded when the file was placed
            boolean running = false;
            try {
                Latest l = ask(plugin, site);
                latest = l;
                asked = System.currentTimeMillis();
                if (l == null) {
                    result = Result.NOT_AVAILABLE;
                } else {
                    v = l.version;
                    File plugins = plugin.getDataFolder().getParentFile();
                    File tmp = new File(plugins, NAME + ".jar.download");
                    fetch(plugin, site, l, tmp);
                    Plugin now = Bukkit.getPluginManager().getPlugin(NAME);
                    running = (now != null);
                    File target;
                    if (running) {
                        // where the server itself loads an update from
                        File current = jarOf(now);
                        File update = Bukkit.getUpdateFolderFile();
                        if (update == null) update = new File(plugins, "update");
                        if (!update.isDirectory() && !update.mkdirs())
                            throw new IllegalStateException(
                                "could not create " + update.getName());
                        target = new File(update, (current != null
                            ? current.getName() : NAME + ".jar"));
                    } else {
                        // core not loaded: replace or create the jar in
                        // the plugins folder
                        File old = find(plugins);
                        target = (old != null ? old : new File(plugins, NAME + ".jar"));
                    }
                    Files.move(tmp.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                    ready = target;
                    result = Result.RESTART;
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("FlareCore could not be downloaded ("
                    + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage())
                    + "). Nothing was changed.");
                try {
                    Files.deleteIfExists(
                        new File(plugin.getDataFolder().getParentFile(), NAME + ".jar.download").toPath());
                } catch (Throwable ignored) { }
            }
            Result r = result;
            String version = v;
            File jar = ready;
            boolean wasRunning = running;
            Sched.globalNext(() -> {
                Result end = r;
                try {
                    if (r == Result.RESTART && jar != null) {
                        // started only if the core was not loaded before
                        // and nothing loaded it in the meantime
                        if (wasRunning || Bukkit.getPluginManager().getPlugin(NAME) != null
                            || !start(plugin, jar)) {
                            waiting = version;
                        } else {
                            end = Result.STARTED;
                        }
                    }
                } finally {
                    working = false;
                }
                done.accept(end, version);
            });
        });
    }

    private static boolean allowed(String url, String site) {
        return url != null && url.startsWith(site + "/");
    }

    /** Follows redirects by hand, only to addresses on the site. */
    private static HttpURLConnection open(FlareTokens plugin, String site, String url)
        throws Exception {
        String current = url;
        for (int i = 0; i < 4; i++) {
            if (!allowed(current, site))
                throw new IllegalStateException("address not allowed");
            HttpURLConnection con =
                (HttpURLConnection) new URL(current).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestProperty("User-Agent", "PluginVendor/FlareTokens/"
                + plugin.getDescription().getVersion());
            int code = con.getResponseCode();
            String to = con.getHeaderField("Location");
            if (code >= 300 && code < 400 && to != null) {
                current = new URL(new URL(current), to).toString();
                con.disconnect();
                continue;
            }
            return con;
        }
        throw new IllegalStateException("too many redirects");
    }

    private static Latest ask(FlareTokens plugin, String site) throws Exception {
        HttpURLConnection con =
            open(plugin, site, site + "/v/" + NAME.toLowerCase(Locale.ROOT));
        try {
            if (con.getResponseCode() != 200) return null;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > 16384) throw new IllegalStateException("answer too long");
                }
            }
            String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            String version = null;
            String download = null;
            String sha = null;
            long size = 0L;
            Matcher m = FIELD.matcher(body);
            while (m.find()) {
                String k = m.group(1);
                if (k.equals("version")) {
                    version = m.group(2);
                } else if (k.equals("download")) {
                    download = m.group(2);
                } else if (k.equals("sha256")) {
                    sha = m.group(2);
                } else if (k.equals("size") && m.group(3) != null) {
                    size = Long.parseLong(m.group(3));
                }
            }
            // Reject answers that are malformed or point outside the site.
            if (version == null || !version.matches("[0-9A-Za-z.+-]{1,40}")) return null;
            if (download == null || sha == null
                || !sha.matches("[0-9a-fA-F]{64}")
                || !allowed(download, site)) return null;
            if (size > MAX_BYTES) return null;
            return new Latest(version, download, sha.toLowerCase(Locale.ROOT), size);
        } finally {
            con.disconnect();
        }
    }

    private static void fetch(FlareTokens plugin, String site, Latest l, File tmp)
        throws Exception {
        HttpURLConnection con = open(plugin, site, l.download);
        try {
            if (con.getResponseCode() != 200)
                throw new IllegalStateException("the site answered " + con.getResponseCode());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream in = con.getInputStream();
                 OutputStream out = Files.newOutputStream(tmp.toPath())) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_BYTES) throw new IllegalStateException("file too large");
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equals(l.sha256))
                throw new IllegalStateException("the file does not match its SHA-256");
            if (l.size > 0 && total != l.size)
                throw new IllegalStateException("the file has the wrong size");
            if (!isCore(tmp))
                throw new IllegalStateException("the file is not a FlareCore jar");
        } catch (Exception e) {
            Files.deleteIfExists(tmp.toPath());
            throw e;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Checks that the file is really FlareCore: the name in plugin.yml
     * and the main class it names present in the jar.
     */
    private static boolean isCore(File jar) {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry e = zip.getEntry("plugin.yml");
            if (e == null || e.getSize() > 64 * 1024) return false;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                zip.getInputStream(e), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            Matcher name = YAML_NAME.matcher(sb);
            Matcher main = YAML_MAIN.matcher(sb);
            return name.find() && NAME.equals(name.group(1))
                && main.find()
                && zip.getEntry(main.group(1).replace('.', '/') + ".class") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** A jar in the plugins folder that is already FlareCore. */
    private static File find(File plugins) {
        File[] files = plugins.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (files == null) return null;
        for (File f : files) {
            if (f.getName().toLowerCase(Locale.ROOT).startsWith(NAME.toLowerCase(Locale.ROOT))
                && isCore(f)) return f;
        }
        return null;
    }

    /** The file the running plugin came from. */
    private static File jarOf(Plugin p) {
        try {
            return new File(p.getClass().getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Loads and enables a freshly placed core. On Paper the loader calls
     * onLoad itself; elsewhere it is called here.
     */
    private static boolean start(FlareTokens plugin, File jar) {
        try {
            Plugin p = Bukkit.getPluginManager().loadPlugin(jar);
            if (p == null) return false;
            boolean paperLoads;
            try {
                Class.forName("io.papermc.paper.plugin.bootstrap.PluginBootstrap");
                paperLoads = true;
            } catch (Throwable t) {
                paperLoads = false;
            }
            if (!paperLoads) p.onLoad();
            Bukkit.getPluginManager().enablePlugin(p);
            return p.isEnabled();
        } catch (Throwable t) {
            plugin.getLogger().warning("FlareCore was downloaded but could not be started now"
                + " (" + t.getMessage() + "). It will be active after the next restart.");
            return false;
        }
    }

    static int compare(String a, String b) {
        String[] x = a.split("[.+-]");
        String[] y = b.split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            boolean pn = p.matches("\\d{1,9}");
            boolean qn = q.matches("\\d{1,9}");
            int c = (pn && qn) ? Integer.compare(Integer.parseInt(p), Integer.parseInt(q))
                : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
