package dev.ixdaren.flaretokens.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: a plugin folder with a config.yml for a storage type, and the MariaDB of
 * .ci/mariadb (its connection from the FLARETOKENS_DB_* variables that .ci/run exports, else
 * from running the script, which installs and starts it on the loopback).
 */
final class StorageSetup {

    private static Map<String, String> db;

    private StorageSetup() {
    }

    /** Writes plugins/FlareTokens/config.yml: the plugin's own, with each {@code old, new} line pair replaced. */
    static void config(File dir, String... pairs) throws Exception {
        String text;
        try (InputStream in = StorageSetup.class.getResourceAsStream("/config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            assertTrue(text.contains("\n" + pairs[i] + "\n"), "config.yml has no line '" + pairs[i] + "'");
            text = text.replace("\n" + pairs[i] + "\n", "\n" + pairs[i + 1] + "\n");
        }
        File f = new File(dir, "plugins/FlareTokens/config.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** config.yml for {@code type} (mysql or mariadb) on the database {@code c}, in {@code table}. */
    static void mysqlConfig(File dir, Map<String, String> c, String type, String table, String... more) throws Exception {
        String[] pairs = {"  type: sqlite", "  type: " + type, "  table: flaretokens", "  table: " + table,
                "    host: localhost", "    host: " + c.get("HOST"), "    port: 3306", "    port: " + c.get("PORT"),
                "    database: minecraft", "    database: " + c.get("NAME"), "    username: root", "    username: " + c.get("USER"),
                "    password: \"\"", "    password: \"" + c.get("PASSWORD") + "\""};
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        config(dir, all);
    }

    /** A storage on the database {@code c}, as another server sharing it would have. */
    static SqlStorage storage(Map<String, String> c, String table) throws Exception {
        SqlStorage s = SqlStorage.mysql(false, c.get("HOST"), Integer.parseInt(c.get("PORT")), c.get("NAME"),
                c.get("USER"), c.get("PASSWORD"), "", table, null);
        s.open();
        return s;
    }

    /** HOST, PORT, NAME, USER, PASSWORD of the shared test database. */
    static synchronized Map<String, String> db() throws Exception {
        if (db != null) return db;
        if (System.getenv("FLARETOKENS_DB_PORT") == null) {
            db = connection(script(null));
        } else {
            db = new HashMap<>();
            for (String k : new String[]{"HOST", "PORT", "NAME", "USER", "PASSWORD"}) db.put(k, System.getenv("FLARETOKENS_DB_" + k));
        }
        return db;
    }

    /** The connection in what .ci/mariadb printed (export FLARETOKENS_DB_PORT=3306 ...). */
    static Map<String, String> connection(String printed) {
        Map<String, String> c = new HashMap<>();
        for (String line : printed.split("\n")) {
            if (line.startsWith("export FLARETOKENS_DB_")) c.put(line.substring(22, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        return c;
    }

    /**
     * Runs .ci/mariadb (start, or "stop") on the shared database, or on a private one whose data is
     * in {@code own}, and returns what it printed; fails with its output.
     */
    static String script(File own, String... args) throws Exception {
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (root != null && !new File(root, ".ci/mariadb").isFile()) root = root.getParentFile();
        assertTrue(root != null, ".ci/mariadb not found above " + System.getProperty("user.dir"));
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = new File(root, ".ci/mariadb").getPath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (own != null) pb.environment().put("FLARETOKENS_DB_DIR", own.getPath());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), "The test MariaDB (.ci/mariadb " + String.join(" ", args) + ") failed:\n" + out);
        return out;
    }
}
