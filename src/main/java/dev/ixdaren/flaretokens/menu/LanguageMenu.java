/*
 * Shows a six-row picker with one head per entry of LANGUAGES, marking the one that matches
 * config.yml's `language` value. Clicking another entry writes its code through ConfigWriter. Only
 * if that write succeeds does it reload the plugin and open a new picker, whose texts then come
 * from the new language. `currentName` and `currentHead` are also open to the package, so other
 * buttons can show the language in use.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.config.ConfigWriter;
import dev.ixdaren.flaretokens.util.Sched;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The language picker.
 *
 * Picking a language rewrites the `language` entry in config.yml and reloads
 * into the new one.
 */
public final class LanguageMenu extends Gui {

    /** Code, shown name and head texture of every language offered. */
    static final String[][] LANGUAGES = {
            {"en", "English",    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTYyM2NiNjc1NzU0MTU1MGRhMWMxMWYzNmI3NWVjNjBmZDczYjA2YzkzMzkwOWZmOTZhZWZmYWM0M2M2YTM2NCJ9fX0="},
            {"it", "Italiano",   "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODVjZTg5MjIzZmE0MmZlMDZhZDY1ZDhkNDRjYTQxMmFlODk5YzgzMTMwOWQ2ODkyNGRmZTBkMTQyZmRiZWVhNCJ9fX0="},
            {"de", "Deutsch",    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWU3ODk5YjQ4MDY4NTg2OTdlMjgzZjA4NGQ5MTczZmU0ODc4ODY0NTM3NzQ2MjZiMjRiZDhjZmVjYzc3YjNmIn19fQ=="},
            {"es", "Español",    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzJiZDQ1MjE5ODMzMDllMGFkNzZjMWVlMjk4NzQyODc5NTdlYzNkOTZmOGQ4ODkzMjRkYThjODg3ZTQ4NWVhOCJ9fX0="},
            {"fr", "Français",   "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNjkwMzM0OWZhNDViZGQ4NzEyNmQ5Y2QzYzZjMGFiYmE3ZGJkNmY1NmZiOGQ3ODcwMTg3M2ExZTdjOGVlMzNjZiJ9fX0="},
            {"pt", "Português",  "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWJkNTFmNDY5M2FmMTc0ZTZmZTE5NzkyMzNkMjNhNDBiYjk4NzM5OGUzODkxNjY1ZmFmZDJiYTU2N2I1YTUzYSJ9fX0="},
            {"nl", "Nederlands", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzIzY2YyMTBlZGVhMzk2ZjJmNWRmYmNlZDY5ODQ4NDM0ZjkzNDA0ZWVmZWFiZjU0YjIzYzA3M2IwOTBhZGYifX19"},
            {"pl", "Polski",     "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTIxYjJhZjhkMjMyMjI4MmZjZTRhMWFhNGYyNTdhNTJiNjhlMjdlYjMzNGY0YTE4MWZkOTc2YmFlNmQ4ZWIifX19"},
            {"ro", "Română",     "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGNlYjE3MDhkNTQwNGVmMzI2MTAzZTdiNjA1NTljOTE3OGYzZGNlNzI5MDA3YWM5YTBiNDk4YmRlYmU0NjEwNyJ9fX0="},
            {"tr", "Türkçe",     "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTg1MmI5YWJhMzQ4MjM0ODUxNGMxMDM0ZDBhZmZlNzM1NDVjOWRlNjc5YWU0NjQ3Zjk5NTYyYjVlNWY0N2QwOSJ9fX0="},
            {"id", "Bahasa Indonesia", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvY2JlNjNmY2FhMDIwM2Y4MDQ2ZmI5NjM3NWQwNzlhNWMwOWI0MTYxZDAxMTlkNzE5NDU2NmU2ODljYWIxOGY2OCJ9fX0="},
            {"ru", "Русский",    "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTZlYWZlZjk4MGQ2MTE3ZGFiZTg5ODJhYzRiNDUwOTg4N2UyYzQ2MjFmNmE4ZmU1YzliNzM1YTgzZDc3NWFkIn19fQ=="},
            {"uk", "Українська", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjhiOWY1MmUzNmFhNWM3Y2FhYTFlN2YyNmVhOTdlMjhmNjM1ZThlYWM5YWVmNzRjZWM5N2Y0NjVmNWE2YjUxIn19fQ=="},
            {"ja", "日本語",      "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDZjMmNhNzIzODY2NmFlMWI5ZGQ5ZGFhM2Q0ZmM4MjlkYjIyNjA5ZmI1NjkzMTJkZWMxZmIwYzhkNmRkNmMxZCJ9fX0="},
            {"ko", "한국어",      "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmMxYmU1ZjEyZjQ1ZTQxM2VkYTU2ZjNkZTk0ZTA4ZDkwZWRlOGUzMzljN2IxZThmMzI3OTczOTBlOWE1ZiJ9fX0="},
            {"zh", "中文",        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2Y5YmMwMzVjZGM4MGYxYWI1ZTExOThmMjlmM2FkM2ZkZDJiNDJkOWE2OWFlYjY0ZGU5OTA2ODE4MDBiOThkYyJ9fX0="}
    };

    public LanguageMenu(FlareTokens plugin, Player viewer) {
        super(plugin, viewer);
    }

    /** The code of the language in use, without any region part. */
    private static String current(FlareTokens plugin) {
        // Lowercasing with Locale.ROOT keeps the match independent of the server's locale; under a
        // Turkish default locale, "ID" would otherwise become "ıd" and miss "id". A stored null
        // turns into "null" through String.valueOf and matches no entry.
        String code = String.valueOf(plugin.getConfig().getString("language", "en")).toLowerCase(Locale.ROOT);
        // Splits on underscore or hyphen, so `pt_BR` and `pt-BR` both give `pt`.
        return code.split("[_-]")[0];   // `it`, or `it` from `it-IT`
    }

    static String currentName(FlareTokens plugin) {
        String code = current(plugin);
        // A code not in the table is shown as the code itself, e.g. `sv`.
        for (String[] l : LANGUAGES) if (l[0].equals(code)) return l[1];
        return code;
    }

    /** The head of the language in use, for a button face; a bookshelf when it is not listed. */
    static String currentHead(FlareTokens plugin) {
        String code = current(plugin);
        // Uses the same `head:` form that build passes to item for each entry.
        for (String[] l : LANGUAGES) if (l[0].equals(code)) return "head:" + l[2];
        return "BOOKSHELF";
    }

    /**
     * One slot per language: seven across each of rows two and three, then 30 and 32 in row four.
     * The loop in build stops at the shorter of this and LANGUAGES, so a seventeenth language
     * shows only once a slot is added here.
     */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 30, 32};

    @Override
    protected String title() { return lang().raw("gui.language.title"); }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        // Read once per build, so every entry is compared against the same code.
        String now = current(plugin);
        for (int i = 0; i < LANGUAGES.length && i < SLOTS.length; i++) {
            String code = LANGUAGES[i][0];
            String name = LANGUAGES[i][1];
            // True for at most one entry; it picks the `current` lore and the fourth item
            // argument.
            boolean here = code.equals(now);
            ItemStack stack = item("head:" + LANGUAGES[i][2], lang().raw("gui.language.entry.name"),
                    lang().lines(here ? "gui.language.entry.current" : "gui.language.entry.lore"), here,
                    "{name}", name, "{code}", code);
            set(SLOTS[i], stack, here ? null : e -> {
                // When the write reports failure, nothing else happens: no reload, and the picker
                // stays as it was.
                if (ConfigWriter.set(plugin, "config.yml", "language", code)) {
                    Sched.next(viewer, () -> {
                        plugin.reloadAll();
                        // A new picker is built after reloadAll, so its title and lore are read
                        // from the newly loaded messages.
                        new LanguageMenu(plugin, viewer).open();
                    });
                }
            });
        }
        set(4, button(currentHead(plugin), "gui.language.help", "{value}", currentName(plugin)));

        set(49, button("DARK_OAK_DOOR", "gui.common.back"),
                e -> new SettingsMenu(plugin, viewer, SettingsMenu.Section.LOOK).openLater());
        fill();
    }
}
