/*
 * Loads visuals.yml, with its bundled defaults and texts translated into the active language, and
 * serves it through config() to the toasts, tooltips, leaderboards, podiums and flows. load() runs
 * on every reload. It registers the pack listener once, rebuilds the config, cleans old board
 * leftovers on servers before 1.13, refreshes tooltip styles for online players, writes the
 * resource pack and restarts the board refresh timer. writePack() gathers tooltip sprites and one
 * toast header lang file per locale, mirrors them into the FlareCore pack folder through toCore(),
 * then writes the plugin's own folder and zip. As a listener, this class also handles the podium
 * tool and redraws boards in chunks as they load.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.data.Periods;
import dev.ixdaren.flaretokens.menu.SkinGate;
import dev.ixdaren.flaretokens.util.ItemTags;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.util.Ver;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/** The visual bridge: toasts, tooltip styles, leaderboards, podiums and flows. */
public final class Visuals implements Listener {

    /**
     * Every locale listed here gets the same header JSON, written as
     * assets/minecraft/lang/<code>.json.
     */
    private static final String[] LOCALES = {"en_us", "en_gb", "it_it", "ro_ro", "de_de", "es_es", "es_mx",
            "fr_fr", "fr_ca", "pt_br", "pt_pt", "nl_nl", "pl_pl", "ru_ru", "uk_ua", "tr_tr", "id_id",
            "ja_jp", "ko_kr", "zh_cn", "zh_tw"};

    private final FlareTokens plugin;
    /**
     * Starts empty and is replaced as a whole by load(); the parts read it through config(), so
     * they see the new values after each reload.
     */
    private YamlConfiguration config = new YamlConfiguration();
    private final Toasts toasts;
    private final Tooltips tooltips;
    private final Boards boards;
    private final Flows flows;
    /**
     * The timer for boards.refresh(); restart() replaces it on every load and stop() cancels it.
     */
    private Sched.Task task;
    /**
     * Keeps the PackListener from being registered again on later reloads.
     */
    private boolean packListener;
    /**
     * Makes the pre-1.13 chunk cleaning in load() run only on the first load of a run.
     */
    private boolean cleaned;
    /**
     * True while a redraw is already queued. Chunk events set it and the scheduled task clears it,
     * and these may run on different threads, hence volatile.
     */
    private volatile boolean redrawSoon;

    /**
     * The parts get this instance so they can later read config() and reach the other parts; none
     * of them is loaded here.
     */
    public Visuals(FlareTokens plugin) {
        this.plugin = plugin;
        this.toasts = new Toasts(plugin, this);
        this.tooltips = new Tooltips(plugin, this);
        this.boards = new Boards(plugin, this);
        this.flows = new Flows(plugin, this);
    }

    public YamlConfiguration config() {
        return config;
    }

    public Toasts toasts() {
        return toasts;
    }

    public Boards boards() {
        return boards;
    }

    public Flows flows() {
        return flows;
    }

    /** Translates the English texts of visuals.yml with the texts of the language file in use. */
    private void translateDefaults(YamlConfiguration y) {
        YamlConfiguration en;
        // The English keys come from the bundled en.yml, so they match the English texts of the
        // bundled visuals.yml.
        try (Reader r = new InputStreamReader(plugin.getResource("lang/en.yml"), StandardCharsets.UTF_8)) {
            en = YamlConfiguration.loadConfiguration(r);
        } catch (Exception e) {
            // If the bundled file cannot be read, nothing is translated.
            return;
        }
        ConfigurationSection ex = en.getConfigurationSection("visual-texts.exact");
        ConfigurationSection parts = en.getConfigurationSection("visual-texts.parts");
        Map<String, String> exact = new HashMap<>();
        Map<String, String> part = new LinkedHashMap<>();
        if (ex != null) for (String k : ex.getKeys(false)) {
            String to = plugin.lang().raw("visual-texts.exact." + k);
            // Texts that start with "&cMissing message" are left out, so the English text stays in
            // place.
            if (to != null && !to.startsWith("&cMissing message")) exact.put(ex.getString(k), to);
        }
        if (parts != null) for (String k : parts.getKeys(false)) {
            String to = plugin.lang().raw("visual-texts.parts." + k);
            // Parts are kept in a LinkedHashMap so they are applied in the order of en.yml.
            if (to != null && !to.startsWith("&cMissing message")) part.put(parts.getString(k), to);
        }
        // With no usable pair, the walk over the config is skipped.
        if (exact.isEmpty() && part.isEmpty()) return;

        // getKeys(true) visits every path at any depth; only String and List values are changed,
        // and only when their text actually changes.
        for (String key : y.getKeys(true)) {
            Object v = y.get(key);
            if (v instanceof String) {
                String t = tr((String) v, exact, part);
                if (!t.equals(v)) y.set(key, t);
            } else if (v instanceof List) {
                List<Object> out = new ArrayList<>();
                boolean changed = false;
                for (Object o : (List<?>) v) {
                    if (o instanceof String) {
                        String t = tr((String) o, exact, part);
                        changed |= !t.equals(o);
                        out.add(t);
                    } else out.add(o);
                }
                if (changed) y.set(key, out);
            }
        }
    }

    private String tr(String v, Map<String, String> exact, Map<String, String> part) {
        // An exact match on the whole value wins, and parts are not applied to it.
        String t = exact.get(v);
        if (t != null) return t;
        // Otherwise every part found in the text is replaced in order, so a later part sees the
        // text left by earlier ones; with "Balance" mapped to "Saldo", "Top Balance" becomes "Top
        // Saldo".
        for (Map.Entry<String, String> e : part.entrySet()) {
            if (v.contains(e.getKey())) v = v.replace(e.getKey(), e.getValue());
        }
        return v;
    }

    public void load() {
        // The listener is registered only once, and only when the tooltip feature check passes.
        if (!packListener && Need.TOOLTIP.ok()) {
            packListener = true;
            Bukkit.getPluginManager().registerEvents(new PackListener(), plugin);
        }
        File f = new File(plugin.getDataFolder(), "visuals.yml");
        // The bundled file is copied only when missing, so user edits are kept.
        if (!f.exists()) plugin.saveResource("visuals.yml", false);
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        try (Reader r = new InputStreamReader(plugin.getResource("visuals.yml"), StandardCharsets.UTF_8)) {
            // The bundled defaults answer keys that the user file lacks; if the bundled file
            // cannot be read, the user file is used without defaults.
            y.setDefaults(YamlConfiguration.loadConfiguration(r));
        } catch (Exception ignored) {
        }
        // Both the user values and the defaults are translated, so texts come out in the active
        // language whichever source answers.
        translateDefaults(y);
        if (y.getDefaults() instanceof YamlConfiguration) translateDefaults((YamlConfiguration) y.getDefaults());
        config = y;

        // Before 1.13, once per run, clean what the boards left in the loaded chunks.
        if (!cleaned && !Ver.atLeast(13)) {
            cleaned = true;
            for (World w : Bukkit.getWorlds()) {
                for (Chunk c : w.getLoadedChunks()) boards.clean(c);
            }
        }
        // Must come before the adapt calls below, which read the new style names and the always
        // flag.
        tooltips.load();
        if (Need.TOOLTIP.ok()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Each player's inventory is adapted through Sched.run with that player rather
                // than on this thread.
                Sched.run(p, () -> Tooltips.adapt(p, p.getInventory()));
            }
        }
        // The pack is rewritten on every load, so changes in visuals.yml reach both the folder and
        // the zip.
        writePack();
        restart();
        toasts.prepare();
    }

    private void restart() {
        // The old timer is cancelled first so a reload never leaves two running.
        if (task != null) task.cancel();
        // The seconds are clamped to at least 5 and multiplied by 20; the default of 30 gives 600,
        // and the first run comes after a delay of 2.
        long every = Math.max(5L, config.getLong("leaderboards.refresh-seconds", 30)) * 20L;
        task = Sched.timer(2L, every, boards::refresh);
    }

    /** The ranking kinds the leaderboards and podiums use. */
    public Set<String> rankingsNeeded() {
        // For each board in both sections, its ranking (default "balance") goes through
        // Periods.kind; null results are dropped and duplicates merge in the set.
        Set<String> out = new HashSet<>();
        for (String kind : new String[]{"leaderboards", "podiums"}) {
            ConfigurationSection b = config.getConfigurationSection(kind + ".boards");
            if (b == null) continue;
            for (String k : b.getKeys(false)) {
                String r = Periods.kind(b.getString(k + ".ranking", "balance"));
                if (r != null) out.add(r);
            }
        }
        return out;
    }

    /** The places in the leaderboards and on the podiums (at most 100), so we read only as many rows as they need. */
    public int placesNeeded() {
        int most = 0;
        ConfigurationSection b = config.getConfigurationSection("leaderboards.boards");
        // A leaderboard's size defaults to 10.
        if (b != null) for (String k : b.getKeys(false)) most = Math.max(most, b.getInt(k + ".size", 10));
        ConfigurationSection p = config.getConfigurationSection("podiums.boards");
        if (p != null) for (String k : p.getKeys(false)) {
            ConfigurationSection places = p.getConfigurationSection(k + ".places");
            if (places == null) continue;
            // Podium places are keys such as "1", "2" and "3"; keys that are not whole numbers are
            // ignored.
            for (String n : places.getKeys(false)) {
                try {
                    most = Math.max(most, Integer.parseInt(n.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Example: a leaderboard of size 15 and a podium with places 1 to 3 give 15; with no
        // boards at all the result is 0.
        return Math.min(100, most);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // The timer is cancelled before the boards are removed, so no refresh redraws them
        // afterwards.
        boards.removeAll();
        toasts.clear();
    }

    public String text(String raw, Player p, String... pairs) {
        // A null raw text counts as empty; placeholders are filled in before the legacy
        // conversion.
        return Text.legacy(Placeholders.apply(raw == null ? "" : raw, p, pairs));
    }

    /** Writes the resource-pack files of the plugin, also into the pack folder of FlareCore. */
    public File writePack() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Tooltip sprites are added only when tooltips.enabled is true.
        if (config.getBoolean("tooltips.enabled", false)) files.putAll(tooltips.files());

        // The toast header goes into the lang file of every locale.
        String header = config.getString("toasts.header.text", "");
        // The default "goal" gives the key "advancements.toast.goal".
        String frame = config.getString("toasts.header.frame", "goal").toLowerCase(Locale.ROOT);
        // A blank header writes no lang files at all.
        if (header != null && !header.trim().isEmpty()) {
            // Backslashes are escaped before quotes; in the other order, the backslash added in
            // front of each quote would be doubled.
            String h = Text.console(header)
                    .replace("\\", "\\\\").replace("\"", "\\\"");
            byte[] json = ("{\"advancements.toast." + frame + "\":\"" + h + "\"}").getBytes(StandardCharsets.UTF_8);
            // The same byte array is used for every locale.
            for (String l : LOCALES) files.put("assets/minecraft/lang/" + l + ".json", json);
        }
        // The FlareCore copy is made first; Tooltips.write then writes the plugin's own folder and
        // zip, and its File is returned.
        toCore(files);
        return Tooltips.write(plugin, files);
    }

    /** Copies the files into the pack folder of FlareCore and rebuilds that pack when something changed. */
    private void toCore(Map<String, byte[]> files) {
        // When no FlareCore pack folder is found, nothing is mirrored.
        File dir = SkinGate.packFolder();
        if (dir == null) return;
        try {
            File list = new File(dir, ".visuals");
            // .visuals lists the paths written last time, one per line; a missing list counts as
            // empty.
            List<String> before = list.isFile() ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
            // A change in the set of paths is enough to rebuild, even when every file's bytes stay
            // the same.
            boolean changed = !new HashSet<>(before).equals(files.keySet());
            // write only what actually changed
            for (String old : before) {
                // Paths dropped from the set are deleted, except those containing "..", which
                // keeps deletions under dir.
                if (!files.containsKey(old) && !old.contains("..")) new File(dir, old).delete();
            }
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                File f = new File(dir, e.getKey());
                // Files whose bytes are unchanged are not rewritten and do not count as a change.
                if (f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), e.getValue())) continue;
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), e.getValue());
                changed = true;
            }
            // The list is rewritten every time, so the next call compares against this set.
            Files.write(list.toPath(), new ArrayList<>(files.keySet()), StandardCharsets.UTF_8);
            if (changed) SkinGate.rebuildPack();
        } catch (IOException e) {
            plugin.getLogger().warning("Could not put the tooltip styles in the pack of FlareCore: " + e.getMessage());
        }
    }

    public boolean dialog(String which) {
        // True only when the dialog feature check passes, dialogs.enabled (default false) is on
        // and the dialog's own enabled flag (default true) is on.
        return Need.DIALOG.ok() && config.getBoolean("dialogs.enabled", false)
                && config.getBoolean("dialogs." + which + ".enabled", true);
    }

    /** The podium tool: right-click on a block places the podium, sneak-right-click in the air discards the tool. */
    @EventHandler(ignoreCancelled = false)
    public void onTool(PlayerInteractEvent e) {
        ItemStack it = e.getItem();
        if (it == null || !it.hasItemMeta()) return;
        // Only items carrying the "podium-tool" tag go on; the tag's value is the podium id.
        String id = ItemTags.get(it.getItemMeta(), "podium-tool");
        if (id == null) return;
        // The item is ours: its normal use is always cancelled.
        e.setCancelled(true);
        Player p = e.getPlayer();
        // Because the event is already cancelled, a player without the permission cannot use the
        // item at all.
        if (!p.hasPermission("flaretokens.command.visuals")) return;
        try {
            // Only the main-hand event continues; where getHand is missing, the catch lets the
            // event go on.
            if (e.getHand() != null && !e.getHand().name().equals("HAND")) return;
        } catch (Throwable ignored) {
        }
        String action = e.getAction().name();
        if (action.equals("RIGHT_CLICK_BLOCK") && e.getClickedBlock() != null) {
            new VisualsCommand(plugin).toolPlace(p, id, e.getClickedBlock());
        } else if (action.equals("RIGHT_CLICK_AIR") && p.isSneaking()) {
            // The amount is set to 0 and the stack is removed from the inventory.
            it.setAmount(0);
            p.getInventory().remove(it);
            plugin.lang().send(p, "visuals.tool-done", "{id}", id);
        }
    }

    @EventHandler
    public void onChunk(ChunkLoadEvent e) {
        // Only before 1.13: remove the leftovers of the boards in the chunk.
        if (!Ver.atLeast(13)) boards.clean(e.getChunk());
        // A leaderboard/podium in a chunk that just loaded is redrawn shortly after;
        // coalesced so many chunk loads trigger a single refresh.
        if (!redrawSoon && boards.hasPlaceIn(e.getChunk())) {
            // The flag is set before the task is scheduled and cleared inside it before refresh(),
            // so a chunk load during the refresh can queue the next one.
            redrawSoon = true;
            Sched.globalLater(2L, () -> {
                redrawSoon = false;
                boards.refresh();
            });
        }
    }
}
