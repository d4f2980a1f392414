/*
 * Detects a config file in the older layout and converts the data folder in a single pass.
 * isOldConfig treats a file without config-version but with one of the old keys as old; run() then
 * backs up the old files, builds a new config.yml from the bundled one with the old values patched
 * in, moves shop files into shops/, and finally deletes the old files. The deletions come after
 * the new config and the shop copies are written, so an exception partway through stops the run
 * with the old files still in place and logs a severe message.
 */
package dev.ixdaren.flaretokens.config;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.J8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;

public final class Migration {

    private Migration() {
    }

    /**
     * A missing file, or one that already has config-version, is never treated as old, even if it
     * contains old keys.
     */
    public static boolean isOldConfig(final @NotNull File config) {
        if (!config.exists()) return false;
        final YamlConfiguration old = YamlConfiguration.loadConfiguration(config);
        if (old.isSet("config-version")) return false;
        return old.isSet("select_locale") || old.isSet("storage.cache_time")
                || old.isSet("tokens_cheque") || old.isSet("first_join_give_tokens");
    }

    public static void run(final @NotNull FlareTokens plugin) {
        final File dir = plugin.getDataFolder();
        final File config = new File(dir, "config.yml");
        if (!isOldConfig(config)) return;

        plugin.getLogger().info("FlareTokens 3.x files found: updating them to the new version...");
        try {
            // An existing backup folder is never overwritten; a timestamped name is used instead.
            // If mkdirs fails, an exception aborts the run before any file has been changed.
            File backup = new File(dir, "backup-3.x");
            if (backup.exists()) {
                backup = new File(dir, "backup-3.x-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
            }
            if (!backup.mkdirs()) throw new IOException("can't create " + backup.getName());
            // Each listed path is copied only if it exists, and folders are copied with their
            // whole tree.
            for (final String name : new String[]{"config.yml", "drops.yml", "locale", "shop", "data/data.yml", "data/logs.yml"}) {
                final File f = new File(dir, name);
                if (f.exists()) copy(f.toPath(), new File(backup, name).toPath());
            }

            final YamlConfiguration old = YamlConfiguration.loadConfiguration(config);

            // Start from the bundled config and carry the old settings over
            String text;
            try (final InputStream in = plugin.getResource("config.yml")) {
                text = new String(J8.readAll(in), StandardCharsets.UTF_8);
            }

            // Example: "File" is lowercased and mapped to "yaml", "MySQL" becomes "mysql", and any
            // unknown type becomes "sqlite".
            String type = old.getString("storage.type", "sqlite").toLowerCase();
            if (type.equals("file")) type = "yaml";
            if (!type.equals("yaml") && !type.equals("sqlite") && !type.equals("mysql")) type = "sqlite";
            text = YamlPatch.set(text, "storage.type", type);
            // The old MySQL table name moves to the top-level storage.table key.
            text = YamlPatch.set(text, "storage.table", YamlPatch.quote(old.getString("storage.mysql.table", "flaretokens")));
            text = YamlPatch.set(text, "storage.mysql.host", YamlPatch.quote(old.getString("storage.mysql.host", "localhost")));
            text = YamlPatch.set(text, "storage.mysql.port", String.valueOf(old.getInt("storage.mysql.port", 3306)));
            text = YamlPatch.set(text, "storage.mysql.database", YamlPatch.quote(old.getString("storage.mysql.database", "minecraft")));
            text = YamlPatch.set(text, "storage.mysql.username", YamlPatch.quote(old.getString("storage.mysql.username", "root")));
            text = YamlPatch.set(text, "storage.mysql.password", YamlPatch.quote(old.getString("storage.mysql.password", "")));
            text = YamlPatch.set(text, "storage.mysql.flags", YamlPatch.quote(old.getString("storage.mysql.flags", "useSSL=false&characterEncoding=utf8")));
            // A negative amount is clamped, so -5 becomes 0.
            text = YamlPatch.set(text, "first-join-tokens", String.valueOf(Math.max(0L, old.getLong("first_join_give_tokens", 0L))));
            text = YamlPatch.set(text, "pay.allow-offline", String.valueOf(old.getBoolean("configuration.allow_pay_to_offline_account", true)));
            // Cheque fields are written only when they are set in the old file; otherwise the
            // bundled defaults stay.
            if (old.isSet("tokens_cheque.material")) text = YamlPatch.set(text, "cheque.item.material", YamlPatch.quote(old.getString("tokens_cheque.material")));
            if (old.isSet("tokens_cheque.display_name")) text = YamlPatch.set(text, "cheque.item.display_name", YamlPatch.quote(old.getString("tokens_cheque.display_name")));
            if (old.isList("tokens_cheque.lore")) text = YamlPatch.setList(text, "cheque.item.lore", old.getStringList("tokens_cheque.lore"));
            text = YamlPatch.set(text, "shop.enabled", String.valueOf(old.getBoolean("shop.enable", true)));
            text = YamlPatch.set(text, "shop.main-shop", YamlPatch.quote(old.getString("shop.main_shop", "main")));
            final String cmd = old.getString("shop.open_command", "tokenshop");
            // The command becomes a one-entry list with whitespace trimmed, and a blank value
            // becomes an empty list.
            text = YamlPatch.setList(text, "shop.open-command",
                    cmd == null || cmd.trim().isEmpty() ? Collections.emptyList() : Collections.singletonList(cmd.trim()));
            J8.write(config.toPath(), text, StandardCharsets.UTF_8);

            final File oldShops = new File(dir, "shop");
            final File shops = new File(dir, "shops");
            int count = 0;
            // Only .yml files are moved, and they overwrite same-named files in shops/; the count
            // goes into the final log.
            if (oldShops.isDirectory()) {
                if (!shops.exists() && !shops.mkdirs()) throw new IOException("can't create shops/");
                final File[] files = oldShops.listFiles();
                if (files != null) for (final File f : files) {
                    if (f.getName().endsWith(".yml")) {
                        Files.copy(f.toPath(), new File(shops, f.getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        count++;
                    }
                }
                delete(oldShops.toPath());
            }
            // data/data.yml is never deleted, so stored balances remain.
            delete(new File(dir, "locale").toPath());
            Files.deleteIfExists(new File(dir, "drops.yml").toPath());
            Files.deleteIfExists(new File(dir, "data/logs.yml").toPath());

            plugin.getLogger().info("Update done: settings moved to the new config.yml, "
                    + count + " shop(s) moved to shops/, balances kept (" + type
                    + "). Old files saved in " + backup.getName() + "/");
            plugin.getLogger().info("Messages are now in lang/en.yml: if you changed the old"
                    + " locale/en.yml, copy your texts from the backup.");
        } catch (final Exception error) {
            plugin.getLogger().severe("Could not update the FlareTokens 3.x files: " + error.getMessage()
                    + ". Nothing was deleted; check the folder plugins/FlareTokens.");
        }
    }

    /**
     * For a folder, every path is collected first and then recreated relative to the target, so
     * nested folders are created before their files.
     */
    private static void copy(final @NotNull Path from, final @NotNull Path to) throws IOException {
        if (Files.isDirectory(from)) {
            final List<Path> all = new ArrayList<>();
            try (final Stream<Path> s = Files.walk(from)) {
                s.forEach(all::add);
            }
            for (final Path p : all) {
                final Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else {
                    // The parent folder is created first so that copying a file into a subfolder
                    // that does not exist yet does not fail.
                    Files.createDirectories(dst.getParent());
                    Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } else {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns quietly when the path does not exist.
     */
    private static void delete(final @NotNull Path p) throws IOException {
        if (!Files.exists(p)) return;
        final List<Path> all = new ArrayList<>();
        try (final Stream<Path> s = Files.walk(p)) {
            s.forEach(all::add);
        }
        // Deepest paths first so directories are empty when deleted
        all.sort(Comparator.reverseOrder());
        for (final Path x : all) Files.deleteIfExists(x);
    }
}
