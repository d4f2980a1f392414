/*
 * Loads the player-facing messages from the language file chosen in config and exposes lookups and
 * delivery helpers built on them. load() first makes sure every bundled language exists in the
 * lang folder: absent ones are written out, present ones have their untouched texts upgraded, and
 * a snapshot of the jar copy is then kept for the next load. It then picks the file, falling back
 * to the base language and then English, and runs a chain of in-place repairs on it, reloading cfg
 * after each one that writes. The fields cfg, admin, prefix and fileName are replaced by load(),
 * and every getter reads them, so lookups return missing-message text until load() has run.
 */
package dev.ixdaren.flaretokens.config;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Currency;
import dev.ixdaren.flaretokens.util.Headers;
import dev.ixdaren.flaretokens.util.J8;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Text;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Lang {

    /**
     * Language codes that ship as jar resources under lang/; each one is checked on every load,
     * not only on first start.
     */
    private static final String[] BUNDLED = {
            "en", "it", "es", "pt", "de", "fr", "ru", "pl", "tr", "nl", "ro", "uk", "zh", "ja", "ko", "id"
    };

    private final @NotNull FlareTokens plugin;
    /**
     * Holds the chosen user file, with bundled English attached as defaults once load() finishes;
     * while empty, every lookup falls through to the missing-message text.
     */
    private @NotNull YamlConfiguration cfg = new YamlConfiguration();
    /**
     * GUI texts, read only from the jar, never from the data folder; value() serves any path
     * starting with "gui." from here.
     */
    private @NotNull YamlConfiguration admin = new YamlConfiguration();
    private @NotNull String prefix = "";
    private @NotNull String fileName = "en.yml";

    public Lang(final @NotNull FlareTokens plugin) {
        this.plugin = plugin;
    }

    /**
     * The order inside the loop matters: updateUntouched compares the user file against the
     * .originals snapshot written by the previous load, and only afterwards does keepOriginal
     * overwrite that snapshot with the current jar copy.
     */
    public void load() {
        final File dir = new File(this.plugin.getDataFolder(), "lang");
        if (!dir.exists() && !dir.mkdirs()) {
            this.plugin.getLogger().warning("Could not create the lang folder");
        }

        for (final String b : BUNDLED) {
            if (!new File(dir, b + ".yml").exists()) {
                this.plugin.saveResource("lang/" + b + ".yml", false);
            } else {
                this.updateUntouched(dir, b);
            }
            this.keepOriginal(dir, b);
        }

        // Example: language "pt_BR" with no pt_BR.yml is split on "_" or "-" and lowercased to
        // "pt", so pt.yml is used if it exists; otherwise the next step falls back to en.yml.
        final String language = this.plugin.getConfig().getString("language", "en");
        File file = new File(dir, language + ".yml");
        if (!file.exists()) {
            final String base = language.split("[_-]")[0].toLowerCase(Locale.ROOT);
            if (!base.isEmpty() && new File(dir, base + ".yml").exists()) {
                file = new File(dir, base + ".yml");
            }
        }
        if (!file.exists()) {
            this.plugin.getLogger().warning("lang/" + language + ".yml not found, using en.yml");
            file = new File(dir, "en.yml");
        }

        // When the file has a problem, it is left on disk unchanged and the jar copy with the same
        // name (or English) is loaded instead; prefix and admin are refreshed from it, and the
        // return then skips all repairs and leaves fileName at its previous value. If the
        // resource cannot be read, control falls through to the normal path below.
        final String mistake = SafeYaml.problem(file);
        if (mistake != null) {
            final File copy = SafeYaml.backup(file, this.plugin.getLogger());
            this.plugin.getLogger().warning("lang/" + file.getName() + " has a mistake (" + mistake + ")"
                    + ", the file was not changed" + (copy != null ? " (copy: " + copy.getName() + ")" : "")
                    + ". Using the built-in messages until it is fixed.");
            final String res = this.hasResource("lang/" + file.getName())
                    ? "lang/" + file.getName() : "lang/en.yml";
            try (final InputStream in = this.plugin.getResource(res)) {
                if (in != null) {
                    this.cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                    this.prefix = Currency.rewrite(this.cfg.getString("prefix", ""));
                    this.loadAdmin();
                    return;
                }
            } catch (final Exception ignored) {
            }
        }

        // A file with no jar counterpart, such as a custom language, uses English as the source
        // for header syncing and for missing keys.
        final String bundled = this.hasResource("lang/" + file.getName())
                ? "lang/" + file.getName() : "lang/en.yml";
        Headers.sync(this.plugin, file, bundled);
        this.cfg = YamlConfiguration.loadConfiguration(file);

        try (final InputStream in = this.plugin.getResource("lang/en.yml")) {
            if (in != null) {
                final YamlConfiguration defaults =
                        YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Any key the file lacks now resolves to the English default on lookup.
                this.cfg.setDefaults(defaults);

                // loadConfiguration returns a fresh object without defaults, so every rewrite of
                // the file is followed by a reload and by re-attaching defaults.
                if (this.replaceOld(file, defaults)) {
                    this.cfg = YamlConfiguration.loadConfiguration(file);
                    this.cfg.setDefaults(defaults);
                }
                if (!bundled.equals("lang/en.yml") && this.translateEnglish(file, bundled, defaults)) {
                    this.cfg = YamlConfiguration.loadConfiguration(file);
                    this.cfg.setDefaults(defaults);
                }

                // With Bukkit's default options, isSet looks only at values present in the file
                // itself, not at the defaults, so this collects the leaf keys that are truly
                // absent from the user file.
                final List<String> missing = new ArrayList<>();
                for (final String key : defaults.getKeys(true)) {
                    if (!defaults.isConfigurationSection(key) && !this.cfg.isSet(key)) missing.add(key);
                }
                if (!missing.isEmpty()) {
                    final String text = ConfigUpdater.resource(this.plugin, bundled);
                    // The missing keys are first inserted as text taken from the bundled file; if
                    // that is not possible, they are set through the YAML API and the whole file
                    // is saved instead.
                    if (text != null && ConfigUpdater.addMissing(file, text, missing, this.plugin.getLogger())) {
                        this.cfg = YamlConfiguration.loadConfiguration(file);
                        this.cfg.setDefaults(defaults);
                    } else {
                        for (final String key : missing) this.cfg.set(key, defaults.get(key));
                        this.cfg.save(file);
                    }
                    this.plugin.getLogger().info("New messages added to lang/" + file.getName());
                }
            }
        } catch (final Exception error) {
            this.plugin.getLogger().warning("Could not read the default messages: " + error.getMessage());
        }

        // The rewritten prefix is computed once per load; prefixRaw() returns the unrewritten
        // value straight from cfg.
        this.prefix = Currency.rewrite(this.cfg.getString("prefix", ""));
        this.fileName = file.getName();
        this.loadAdmin();
    }

    /**
     * Replaces values the user never changed from English with the jar's translation. Example:
     * it.yml still holds "Hello" under a key, English also has "Hello", and the jar's it.yml has
     * "Ciao", so the key becomes "Ciao". Edits are made on the raw text first; keys whose edit
     * does not parse back to the translation are applied afterwards through the YAML API. Returns
     * false when no key qualifies or when anything throws.
     */
    private boolean translateEnglish(final @NotNull File file,
                                     final @NotNull String bundled,
                                     final @NotNull YamlConfiguration english) {
        try {
            final YamlConfiguration translated = this.bundled(bundled);
            if (translated == null) return false;
            // CRLF is turned into LF so the text patches only ever see "\n" line endings.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            String changed = text;
            int done = 0;
            final Map<String, Object> rest = new LinkedHashMap<>();

            for (final String key : english.getKeys(true)) {
                if (english.isConfigurationSection(key) || !this.cfg.isSet(key) || !translated.isSet(key)) continue;
                final Object mine = this.cfg.get(key);
                final Object en = english.get(key);
                final Object tr = translated.get(key);
                // Skips keys the user has changed, and keys whose translation is identical to
                // English.
                if (mine == null || !mine.equals(en) || tr.equals(en)) continue;

                final String next;
                // Lists are written line by line as strings; numbers, booleans and other types are
                // not touched.
                if (tr instanceof List) {
                    final List<String> lines = new ArrayList<>();
                    for (final Object o : (List<?>) tr) lines.add(String.valueOf(o));
                    next = YamlPatch.setList(changed, key, lines);
                } else if (tr instanceof String) {
                    final String written = YamlPatch.quote((String) tr);
                    // The comment-preserving patch is tried first, and the plain set is used when
                    // it returns null.
                    String tried = YamlPatch.setKeepComment(changed, key, written);
                    next = tried != null ? tried : YamlPatch.set(changed, key, written);
                } else {
                    continue;
                }

                // Keep the text edit only if the file still parses to the translated value
                final YamlConfiguration check = new YamlConfiguration();
                boolean ok = false;
                if (next != null && !next.equals(changed)) {
                    try {
                        check.loadFromString(next);
                        ok = tr.equals(check.get(key));
                    } catch (final Exception ignored) {
                    }
                }
                if (ok) changed = next;
                else rest.put(key, tr);
                // The counter includes keys deferred to rest, so a run where every text edit
                // failed still writes the file and reports success.
                done++;
            }
            if (done == 0) return false;

            J8.write(file.toPath(), changed, StandardCharsets.UTF_8);
            if (!rest.isEmpty()) {
                final YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
                for (final Map.Entry<String, Object> e : rest.entrySet()) y.set(e.getKey(), e.getValue());
                y.save(file);
            }
            this.plugin.getLogger().info("Translated " + done + " messages that were still in English in lang/" + file.getName());
            return true;
        } catch (final Exception error) {
            return false;
        }
    }

    // Default texts of older versions, replaced when the user never changed them
    private static final String[][] OLD_DEFAULTS = {
            {
                    "help.lines.version",
                    " <click:run_command:'/{label} version'><hover:show_text:'&7Click to check'>&#b57bff/{label} version</hover></click> &7- version and updates"
            }
    };

    /**
     * Reads the file, delegates to the static overload, and writes only when that overload returns
     * changed text.
     */
    private boolean replaceOld(final @NotNull File file, final @NotNull YamlConfiguration defaults) {
        try {
            final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            final String changed = replaceOld(text, this.cfg, defaults);
            if (changed == null) return false;
            J8.write(file.toPath(), changed, StandardCharsets.UTF_8);
            this.plugin.getLogger().info("Updated the default messages of an older version in lang/" + file.getName());
            return true;
        } catch (final Exception error) {
            return false;
        }
    }

    /**
     * Takes no plugin state. A key from OLD_DEFAULTS is replaced with the current default only
     * when the user value equals the old text exactly. Both versions are then parsed: every leaf
     * must keep its string form, except replaced keys, which must equal the new default, and the
     * key count must match. Any mismatch or parse error returns null, so the caller writes
     * nothing.
     */
    static @Nullable String replaceOld(final @NotNull String text,
                                       final @NotNull YamlConfiguration user,
                                       final @NotNull YamlConfiguration defaults) {
        try {
            String changed = text.replace("\r\n", "\n");
            final List<String> done = new ArrayList<>();
            for (final String[] old : OLD_DEFAULTS) {
                final String now = defaults.getString(old[0]);
                if (now == null || !user.isSet(old[0])) continue;
                if (!old[1].equals(user.getString(old[0]))) continue;

                final String written = YamlPatch.quote(now);
                String next = YamlPatch.setKeepComment(changed, old[0], written);
                if (next == null) next = YamlPatch.set(changed, old[0], written);
                // A patch that produces identical text is not counted as done.
                if (next.equals(changed)) continue;
                changed = next;
                done.add(old[0]);
            }
            if (done.isEmpty()) return null;

            // Reject the edit if any other value or the key count changed
            final YamlConfiguration before = new YamlConfiguration();
            before.loadFromString(text);
            final YamlConfiguration after = new YamlConfiguration();
            after.loadFromString(changed);
            for (final String key : before.getKeys(true)) {
                if (before.isConfigurationSection(key)) continue;
                final Object want = done.contains(key) ? defaults.getString(key) : before.get(key);
                // Both sides are compared as strings, so a key missing after the edit becomes
                // "null" and rejects the whole change.
                if (!Objects.equals(String.valueOf(want), String.valueOf(after.get(key)))) return null;
            }
            if (after.getKeys(true).size() != before.getKeys(true).size()) return null;
            return changed;
        } catch (final Exception error) {
            return null;
        }
    }

    /**
     * Performs a three-way compare between the jar copy (jv), the previous bundled copy (ov),
     * taken from .originals or else from the older jar resource, and the user file (cv). A key is
     * updated only when the user value still equals the previous bundled text and the jar text has
     * changed. Example: ov "Hi", cv "Hi", jv "Hello" is updated; cv "Hey" is kept. Without either
     * previous copy, nothing changes.
     */
    private void updateUntouched(final @NotNull File dir, final @NotNull String code) {
        final File f = new File(dir, code + ".yml");
        final File o = new File(new File(dir, ".originals"), code + ".yml");
        final YamlConfiguration jar = this.bundled("lang/" + code + ".yml");
        if (jar == null) return;
        try {
            final YamlConfiguration cur = YamlConfiguration.loadConfiguration(f);
            final YamlConfiguration orig = o.isFile()
                    ? YamlConfiguration.loadConfiguration(o)
                    : this.bundled("upgrade/4.1.1/lang/" + code + ".yml");
            if (orig == null) return;

            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            final String before = text;
            int n = 0;
            final List<String> skipped = new ArrayList<>();
            // Only keys present in the jar are visited, so keys that exist only in the user file
            // are never touched.
            for (final String key : jar.getKeys(true)) {
                if (jar.isConfigurationSection(key)) continue;
                final Object jv = jar.get(key), ov = orig.get(key), cv = cur.get(key);
                // Only update values the user left at the previous bundled text
                if (ov == null || !Objects.equals(cv, ov) || Objects.equals(jv, ov)) continue;
                String changed = null;
                if (jv instanceof String) {
                    changed = YamlPatch.setScalar(text, key, YamlPatch.quote((String) jv));
                } else if (jv instanceof List) {
                    final List<String> l = new ArrayList<>();
                    for (final Object x : (List<?>) jv) l.add(String.valueOf(x));
                    changed = YamlPatch.setList(text, key, l);
                }
                if (changed == null || changed.equals(text)) continue;
                // Each edit is kept only if the full text parses and the key now equals the jar
                // value; keys that fail are collected and reported.
                try {
                    final YamlConfiguration test = new YamlConfiguration();
                    test.loadFromString(changed);
                    if (Objects.equals(test.get(key), jv)) {
                        text = changed;
                        n++;
                    } else skipped.add(key);
                } catch (final Exception bad) {
                    skipped.add(key);
                }
            }
            if (!text.equals(before)) {
                // This parse throws on invalid text before anything is written, which sends
                // control to the catch and leaves the file as it was.
                final YamlConfiguration check = new YamlConfiguration();
                check.loadFromString(text);
                Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
                this.plugin.getLogger().info("lang/" + code + ".yml: " + n
                        + " text(s) updated to the new version (lines you changed were kept).");
            }
            if (!skipped.isEmpty()) {
                this.plugin.getLogger().warning("lang/" + code + ".yml: could not update " + skipped
                        + " (delete the file to get the new one).");
            }
        } catch (final Exception error) {
            this.plugin.getLogger().warning("Could not update lang/" + code + ".yml: " + error.getMessage());
        }
    }

    /**
     * Writes the current jar copy to lang/.originals, overwriting the previous one, so the next
     * load's updateUntouched has a baseline; a missing resource or any failure does nothing.
     */
    private void keepOriginal(final @NotNull File dir, final @NotNull String code) {
        try (final InputStream in = this.plugin.getResource("lang/" + code + ".yml")) {
            if (in == null) return;
            final File d = new File(dir, ".originals");
            if (!d.isDirectory() && !d.mkdirs()) return;
            Files.copy(in, new File(d, code + ".yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final Exception ignored) {
        }
    }

    private void loadAdmin() {
        // String.valueOf guards against a null setting; "pt_BR" is reduced to "pt" here as well.
        final String code = String.valueOf(this.plugin.getConfig().getString("language", "en")).toLowerCase(Locale.ROOT).split("[_-]")[0];
        final YamlConfiguration english = this.bundled("lang/gui/en.yml");
        YamlConfiguration chosen = code.equals("en") ? english : this.bundled("lang/gui/" + code + ".yml");
        if (chosen == null) chosen = english;
        if (chosen == null) {
            this.admin = new YamlConfiguration();
            return;
        }
        // A translated GUI file gets English as defaults; English itself needs none, and with no
        // English resource at all, admin is left empty.
        if (english != null && chosen != english) chosen.setDefaults(english);
        this.admin = chosen;
    }

    private boolean hasResource(final @NotNull String resource) {
        try (final InputStream in = this.plugin.getResource(resource)) {
            return in != null;
        } catch (final Exception error) {
            return false;
        }
    }

    /**
     * Returns null when the resource is absent or cannot be read, and never throws.
     */
    private @Nullable YamlConfiguration bundled(final @NotNull String resource) {
        try (final InputStream in = this.plugin.getResource(resource)) {
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (final Exception error) {
            return null;
        }
    }

    private @Nullable Object value(final @NotNull String path) {
        // Example: "gui.title" is looked up as "title" in admin, and every other path is read from
        // cfg.
        return path.startsWith("gui.") ? this.admin.get(path.substring(4)) : this.cfg.get(path);
    }

    public @NotNull String fileName() {
        return this.fileName;
    }

    public @NotNull String prefixRaw() {
        return this.cfg.getString("prefix", "");
    }

    public @NotNull String prefix() {
        return this.prefix;
    }

    public @NotNull String reason(final @Nullable String s) {
        if (s != null && s.startsWith("@")) {
            final String[] p = s.substring(1).split("\\|", -1);
            String t = this.raw("reasons." + p[0]);
            if (t.startsWith("&cMissing message")) return s.substring(1);
            for (int i = 1; i < p.length; i++) t = t.replace("{" + (i - 1) + "}", p[i]);
            return t;
        }
        return s == null ? "" : s;
    }

    /**
     * A list yields its first line and an empty list yields ""; an absent path yields the
     * missing-message text, whose prefix reason() checks for.
     */
    public @NotNull String raw(final @NotNull String path) {
        final Object v = this.value(path);
        if (v instanceof List) {
            final List<?> l = (List<?>) v;
            return l.isEmpty() ? "" : String.valueOf(l.get(0));
        }
        return v == null ? "&cMissing message: " + path : String.valueOf(v);
    }

    public @NotNull List<String> lines(final @NotNull String path) {
        final List<String> out = new ArrayList<>();
        final Object v = this.value(path);
        if (v instanceof List) {
            for (final Object o : (List<?>) v) out.add(String.valueOf(o));
        } else if (v == null) {
            out.add("&cMissing message: " + path);
        } else if (!String.valueOf(v).isEmpty()) {
            out.add(String.valueOf(v));
        }
        return out;
    }

    public @NotNull List<String> lines(final @NotNull String path, final @NotNull String... pairs) {
        final List<String> out = new ArrayList<>();
        for (final String l : this.lines(path)) out.add(Placeholders.pairs(l, pairs));
        return out;
    }

    /**
     * Checks cfg only and never consults admin.
     */
    public boolean isSet(final @NotNull String path) {
        return this.cfg.isSet(path);
    }

    public void send(final @Nullable CommandSender to,
                     final @NotNull String path,
                     final @NotNull String... pairs) {
        // Each line goes through chat(), so placeholders are resolved for the recipient when it is
        // a player.
        for (final String line : this.lines(path)) chat(to, line, pairs);
    }

    public void sendAbout(final @Nullable CommandSender to,
                          final @Nullable OfflinePlayer about,
                          final @NotNull String path,
                          final @NotNull String... pairs) {
        for (final String line : this.lines(path)) {
            // Placeholders are resolved against the about player rather than the recipient.
            deliver(to, Placeholders.apply(line, about, pairs));
        }
    }

    public static void chat(final @Nullable CommandSender to,
                            final @Nullable String line,
                            final @NotNull String... pairs) {
        // A null recipient or line is silently ignored.
        if (to == null || line == null) return;
        final OfflinePlayer p = to instanceof Player ? (Player) to : null;
        deliver(to, Placeholders.apply(line, p, pairs));
    }

    public static void deliver(final @Nullable CommandSender to, final @NotNull String resolved) {
        // Players receive a component built from the text; any other sender gets console text;
        // null does nothing.
        if (to instanceof Player) {
            ((Player) to).spigot().sendMessage(Text.component(resolved));
        } else if (to != null) {
            to.sendMessage(Text.console(resolved));
        }
    }

    public static void broadcast(final @NotNull String resolved) {
        // Every online player and then the console receive the text exactly once.
        for (final Player p : Bukkit.getOnlinePlayers()) deliver(p, resolved);
        deliver(Bukkit.getConsoleSender(), resolved);
    }
}
