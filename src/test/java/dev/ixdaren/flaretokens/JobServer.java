package dev.ixdaren.flaretokens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;

import standin.Main;
import standin.StandInServer;

/**
 * The job tests' stand-in server with FlareTokens: its folder, its start with players whose accounts
 * are loaded, and lines run on it with what they printed. One server runs at a time: the helpers act
 * on the running one (Bukkit's server).
 */
public final class JobServer {

    private JobServer() {
    }

    /**
     * A new folder whose plugins/FlareTokens/config.yml is the bundled one with update checks off (no
     * test reaches GitHub) and each pair of texts replaced (a text that is not there fails the test).
     */
    public static File withConfig(String name, String... replace) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        File config = new File(dir, "plugins/FlareTokens/config.yml");
        config.getParentFile().mkdirs();
        String text = new String(FlareTokens.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("update-check: true", "update-check: false");
        for (int i = 0; i + 1 < replace.length; i += 2) {
            if (!text.contains(replace[i])) throw new IllegalArgumentException("not in config.yml: " + replace[i]);
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Starts the server in the folder with FlareTokens, then the players join (see {@link #join(String)}). */
    public static StandInServer start(File dir, String... players) {
        StandInServer server = Main.startInProcess(dir, true);
        for (String name : players) join(name);
        return server;
    }

    private static StandInServer server() {
        return (StandInServer) Bukkit.getServer();
    }

    /** A player's UUID, as the stand-in gives it (offline mode), also while the player is away. */
    public static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player joins; waits until the account is loaded. */
    public static UUID join(String name) {
        UUID id = id(name);
        server().run("join " + name);
        assertTrue(server().until(() -> FlareTokens.get().tokens().isLoaded(id), 200), name + "'s account did not load");
        return id;
    }

    /** The player joins and the balance is set to {@code tokens}; waits until it holds. */
    public static UUID join(String name, long tokens) {
        UUID id = join(name);
        server().run("tokens set " + name + " " + tokens);
        assertTrue(server().until(() -> FlareTokens.get().tokens().balance(id) == tokens, 200));
        return id;
    }

    public static void cfg(String path, Object value) {
        FlareTokens.get().getConfig().set(path, value);
    }

    /** Clears the output, then runs the line. */
    public static void say(String line) {
        server().output().clear();
        server().run(line);
    }

    /** {@link #say(String)}, then lets that many ticks pass. */
    public static void say(String line, int ticks) {
        say(line);
        server().until(() -> false, ticks);
    }

    /** Runs the line, then waits until every text was shown. */
    public static boolean says(String line, String... texts) {
        say(line);
        return server().until(() -> Arrays.stream(texts).allMatch(JobServer::shown), 200);
    }

    /** Waits up to 100 ticks for the line (replies to account lookups come from the storage thread). */
    public static boolean seen(String text) {
        return server().until(() -> shown(text), 100);
    }

    /** Whether a line printed since the last clear holds the text. */
    public static boolean printed(String text) {
        return server().output().stream().anyMatch(l -> l.contains(text));
    }

    /** {@link #printed(String)}, leaving out the console's note of each command a player typed. */
    public static boolean shown(String text) {
        return server().output().stream().anyMatch(l -> l.contains(text) && !l.contains("issued server command"));
    }

    /** Runs the line and returns what the player's balance gained from it, two ticks later. */
    public static long gain(String name, String line) {
        long before = FlareTokens.get().tokens().balance(id(name));
        say(line);
        server().ticks(2);
        return FlareTokens.get().tokens().balance(id(name)) - before;
    }
}
