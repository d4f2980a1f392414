package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.action.Actions;
import dev.ixdaren.flaretokens.config.YamlKeeper;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Headers;
import dev.ixdaren.flaretokens.util.J8;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Loads the shops (shops/*.yml) and the built-in menus (menus/*.yml), keeps track of the open menus
 * and registers the open commands.
 */
public final class MenuManager {

    /**
     * Built-in menus, each backed by a file in menus/.
     */
    public static final List<String> BUILTIN =
            Collections.unmodifiableList(Arrays.asList("tokens", "top", "quests", "history", "confirm"));

    /**
     * The default elements assumed to be already offered for a menu that has no entry in
     * data/menus-offered.yml yet.
     */
    private static final Map<String, List<String>> OFFERED_411 = new HashMap<>();
    static String nextPeriod;

    static {
        OFFERED_411.put("tokens", Arrays.asList("balance", "shop", "top", "history", "daily", "close"));
        OFFERED_411.put("top", Arrays.asList("entries", "back"));
        OFFERED_411.put("history", Arrays.asList("info", "entries", "previous", "back", "next"));
        OFFERED_411.put("confirm", Arrays.asList("product", "confirm", "cancel"));
        OFFERED_411.put("admin", new ArrayList<String>());
    }

    private final FlareTokens plugin;
    private final Map<String, MenuDef> shops = new LinkedHashMap<>();
    private final Map<String, MenuDef> builtins = new LinkedHashMap<>();
    private final Map<UUID, MenuSession> open = new ConcurrentHashMap<>();
    /**
     * Open command label -> menu id. The registered command looks its target up here when it runs.
     */
    private final Map<String, String> active = new ConcurrentHashMap<>();
    private final List<Command> registered = new ArrayList<>();

    private Sched.Task ticker;
    private YamlConfiguration shopTexts;

    public MenuManager(FlareTokens plugin) {
        this.plugin = plugin;
    }

    public File shopDir() {
        return new File(plugin.getDataFolder(), "shops");
    }

    public File menuDir() {
        return new File(plugin.getDataFolder(), "menus");
    }

    /**
     * Loads the shops and the built-in menus, registers the open commands and restarts the update
     * ticker.
     */
    public void load() {
        shops.clear();
        builtins.clear();
        shopTexts = resource("shop-texts.yml");

        File dir = shopDir();
        if (!dir.exists()) {
            for (String f : new String[]{"main", "ranks", "items"}) {
                plugin.saveResource("shops/" + f + ".yml", false);
            }
        }
        loadShops(dir, "");
        loadBuiltins();
        registerCommands();

        if (ticker != null) {
            ticker.cancel();
        }
        long every = Math.max(5L, plugin.getConfig().getLong("shop.update-ticks", 20L));
        ticker = Sched.timer(every, every, () -> {
            for (MenuSession s : new ArrayList<>(open.values())) {
                if (!s.player().isOnline()) {
                    open.remove(s.player().getUniqueId());
                    continue;
                }
                Sched.run(s.player(), () -> {
                    try {
                        s.tick();
                    } catch (Throwable e) {
                        plugin.getLogger()
                                .warning("Error updating menu " + s.def.id + ": " + e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Resets the built-in menus and the default shops to the shipped files. The current files are
     * copied to a backup folder first. Returns the name of the backup folder.
     */
    public String resetDefaults() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File backup = new File(plugin.getDataFolder(), "menus-backup-" + stamp);

        String[] files = {"menus/tokens.yml", "menus/top.yml", "menus/quests.yml", "menus/history.yml",
                "menus/confirm.yml", "shops/main.yml", "shops/ranks.yml", "shops/items.yml",

        };

        for (String path : files) {
            File src = new File(plugin.getDataFolder(), path);
            if (src.exists()) {
                File dst = new File(backup, path);
                File parent = dst.getParentFile();
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent.getName());
                }
                Files.copy(src.toPath(), dst.toPath());
            }
        }

        for (String resourcePath : files) {
            plugin.saveResource(resourcePath, true);
        }
        load();
        return backup.getName();
    }

    private void loadShops(File dir, String prefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                if (!f.getName().startsWith(".")) {
                    loadShops(f, prefix);
                }
                continue;
            }
            String n = f.getName();
            if (!n.toLowerCase(Locale.ROOT).endsWith(".yml")) {
                continue;
            }
            String id = n.substring(0, n.length() - 4);
            YamlConfiguration yml = read(f, "shops/" + n);
            if (yml == null) {
                continue; /* a broken file is skipped and left untouched */
            }
            try {
                shops.put(id.toLowerCase(Locale.ROOT),
                        MenuDef.load(id, f, false, yml, shopTexts(), plugin.getLogger()));
            } catch (Throwable e) {
                plugin.getLogger().warning("Could not load shops/" + n + ": " + e.getMessage());
            }
        }
    }

    private void loadBuiltins() {
        File dir = menuDir();
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getLogger().warning("Could not create the menus folder");
        }
        for (String id : BUILTIN) {
            File f = new File(dir, id + ".yml");
            if (!f.exists()) {
                plugin.saveResource("menus/" + id + ".yml", false);
            }
            Headers.sync(plugin, f, "menus/" + id + ".yml");
            YamlConfiguration yml = read(f, "menus/" + id + ".yml");
            YamlConfiguration def = resource("menus/" + id + ".yml");
            boolean broken = yml == null;
            if (broken) {
                yml = def == null ? new YamlConfiguration() : def; /* the menu still opens with its
				 * defaults; marked broken so nothing is saved over the file */
            } else if (def != null && complete(id, yml, def)) {
                save(f, "menus/" + id + ".yml", yml);
            }
            ConfigurationSection texts = def == null ? null : def.getConfigurationSection("texts");
            MenuDef loaded = MenuDef.load(id, f, true, yml, texts, plugin.getLogger());
            loaded.broken = broken;
            builtins.put(id, loaded);
        }
    }

    /**
     * Brings a built-in menu file up to date with its default: missing texts and settings get their
     * default, and default elements not offered before are added where they fit. Elements already
     * offered are remembered in data/menus-offered.yml, so one that was removed is not added again.
     *
     * @return whether the file was changed
     */
    private boolean complete(String id, YamlConfiguration yml, YamlConfiguration def) {
        boolean changed = false;
        File offeredFile = new File(new File(plugin.getDataFolder(), "data"), "menus-offered.yml");
        YamlConfiguration offeredYml = YamlConfiguration.loadConfiguration(offeredFile);
        Set<String> offered = new HashSet<>();
        boolean known = offeredYml.isList(id);
        if (known) {
            offered.addAll(offeredYml.getStringList(id));
        } else {
            List<String> old = OFFERED_411.get(id);
            if (old != null) {
                offered.addAll(old);

            }
        }
        ConfigurationSection els = def.getConfigurationSection("elements");
        int size = yml.isSet("rows") ? yml.getInt("rows") * 9 : yml.isSet("size") ? yml.getInt("size")
                : def.isSet("rows") ? def.getInt("rows") * 9 : def.getInt("size", 27);
        size = Math.max(9, Math.min(54, size));

        if (els != null) {
            Set<Integer> used = new HashSet<>(); /* slots taken by the existing elements */
            Set<Integer> deco = new HashSet<>(); /* slots taken by decorations; a moved button never goes there */
            ConfigurationSection mine = yml.getConfigurationSection("elements");
            if (mine != null) {
                for (String k : mine.getKeys(false)) {
                    offered.add(k); /* already there */
                    used.addAll(MenuDef.parseSlots(mine.get(k + ".slots"), 54));
                    used.addAll(MenuDef.parseSlots(mine.get(k + ".slot"), 54));
                }
            }
            List<?> decos = yml.getList("decorations");
            if (decos != null) {
                for (Object o : decos) {
                    if (o instanceof Map) {
                        deco.addAll(MenuDef.parseSlots(((Map<?, ?>) o).get("slots"), 54));
                        deco.addAll(MenuDef.parseSlots(((Map<?, ?>) o).get("slot"), 54));
                    }
                }
            }
            for (String key : els.getKeys(false)) {
                if (yml.isConfigurationSection("elements." + key) || offered.contains(key)) {
                    offered.add(key);
                    continue; /* present, or already offered before */

                }
                offered.add(key); /* offered from here on, whether it fits or not */
                List<Integer> slots = new ArrayList<>(MenuDef.parseSlots(els.get(key + ".slots"), 54));
                slots.addAll(MenuDef.parseSlots(els.get(key + ".slot"), 54));
                if (slots.isEmpty()) {
                    yml.set("elements." + key, els.getConfigurationSection(key)); /* no slot, nothing to collide with */

                    changed = true;
                    continue;
                }
                boolean fits = true;
                for (int sl : slots) {
                    if (sl >= size || used.contains(sl)) {
                        fits = false;
                    }
                }
                if (fits) {
                    used.addAll(slots);
                    yml.set("elements." + key, els.getConfigurationSection(key));
                    changed = true;
                } else if (slots.size() == 1) {
                    int want = slots.get(0); /* a single-slot button takes the nearest free slot */
                    int best = -1, bestDist = Integer.MAX_VALUE;
                    for (int sl = 0; sl < size; sl++) {
                        if (used.contains(sl) || deco.contains(sl)) {
                            continue;
                        }
                        int row = Math.min(want / 9, size / 9 - 1); /* a row of distance weighs as much
                         * as a full row of columns */
                        int d = Math.abs(sl / 9 - row) * 9 + Math.abs(sl % 9 - want % 9);
                        if (d < bestDist) {
                            bestDist = d;
                            best = sl;
                        }
                    }
                    if (best >= 0) {
                        used.add(best);
                        yml.set("elements." + key, els.getConfigurationSection(key));
                        yml.set("elements." + key + ".slots", null);
                        yml.set("elements." + key + ".slot", best);
                        changed = true;
                    } else {
                        plugin.getLogger().info("menus/" + id + ".yml: no free slot for the new button '" + key
                                + "'. Add it with /tokens editor " + id + " if you want it.");
                    }
                } else { /* a multi-slot element is not moved */
                    plugin.getLogger().info("menus/" + id + ".yml: the new element '" + key
                            + "' does not fit. Add it with /tokens editor " + id + " if you want it.");
                }
            }
        }

        List<String> keep = new ArrayList<>(offered);
        Collections.sort(keep);
        if (!known || !new HashSet<>(offeredYml.getStringList(id)).equals(offered)) {
            offeredYml.set(id, keep);
            try {
                offeredFile.getParentFile().mkdirs();
                offeredYml.options().header("Default menu elements already offered to this server (FlareTokens). "
                        + "An element removed from a menu is not added again. Do not edit.");
                offeredYml.save(offeredFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save data/menus-offered.yml: " + e.getMessage());
            }
        }

        /* texts missing from the file get their default */
        ConfigurationSection ts = def.getConfigurationSection("texts");
        if (ts != null) {
            for (String k : ts.getKeys(true)) {
                if (!ts.isConfigurationSection(k) && !yml.isSet("texts." + k)) {
                    yml.set("texts." + k, ts.get(k));
                    changed = true;
                }
            }
        }

        /* settings missing from the file get their default */
        for (String setting : new String[]{"enabled", "open-commands", "open-permission"}) {
            if (!yml.isSet(setting) && def.isSet(setting)) {
                yml.set(setting, def.get(setting));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Reads a menu file, null when it cannot be read or parsed. A parse error is logged with its
     * first line only.
     */
    YamlConfiguration read(File f, String name) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(f);
            return y;
        } catch (InvalidConfigurationException ex) {
            plugin.getLogger().warning(name + " has a mistake and was not loaded: " + firstLine(ex.getMessage()));
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not read " + name + ": " + ex.getMessage());
        }
        return null;
    }

    /** The first line of a parser message, prefixed with the line number when the message has one. */
    private static String firstLine(String s) {
        if (s == null) {
            return "?";
        }
        String t = s.replace("\r", "");
        int nl = t.indexOf('\n');
        String first = nl < 0 ? t : t.substring(0, nl);
        Matcher m = Pattern.compile("line (\\d+)").matcher(t);
        return m.find() ? "line " + m.group(1) + ": " + first : first;
    }

    private ConfigurationSection shopTexts() {
        return shopTexts == null ? null : shopTexts.getConfigurationSection("texts");
    }

    YamlConfiguration resource(String path) {
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    void save(File f, String resource, YamlConfiguration yml) {
        /* patch the existing file rather than rewrite it; the file is only written when it changed */
        if (f.isFile()) {
            try {
                String old = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                String patched = YamlKeeper.patch(old, yml);
                if (patched != null) {
                    if (!patched.equals(old.replace("\r\n", "\n"))) {
                        J8.write(f.toPath(), patched, StandardCharsets.UTF_8);
                    }
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        /* fallback: write the whole file under the resource's header */
        String header = Headers.of(plugin, resource);
        String body = Headers.split(yml.saveToString())[1];
        try {
            J8.write(f.toPath(), header + body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save " + f.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Editor save: writes the file, then re-reads and reloads the menu. Returns the updated instance,
     * or the given one when nothing could be saved or reloaded.
     */
    public MenuDef save(MenuDef def) {
        if (Showcase.denyActor()) {
            return def;
        }
        if (def.broken) {
            return def; /* never write over a file that could not be read */

        }
        String resource = def.builtin ? "menus/" + def.id + ".yml" : "shops/main.yml";
        save(def.file, resource, def.yaml);
        YamlConfiguration yml = read(def.file, def.file.getName());
        if (yml == null) {
            return def;
        }
        ConfigurationSection texts = def.builtin
                ? resource("menus/" + def.id + ".yml") == null ? null
                        : resource("menus/" + def.id + ".yml").getConfigurationSection("texts")
                : shopTexts();
        MenuDef fresh = MenuDef.load(def.id, def.file, def.builtin, yml, texts, plugin.getLogger());
        if (def.builtin) {
            builtins.put(def.id, fresh);
        } else {
            shops.put(def.id.toLowerCase(Locale.ROOT), fresh);
        }
        if (!fresh.openCommands().equals(def.openCommands())) {
            registerCommands();

        }
        return fresh;
    }

    /**
     * Creates a shop under a new name. Returns null when the name is taken or invalid.
     */
    public MenuDef create(String name) {
        String id = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (id.isEmpty() || shops.containsKey(id) || BUILTIN.contains(id)) {
            return null;
        }
        File f = new File(shopDir(), id + ".yml");
        if (f.exists()) {
            return null;
        }

        YamlConfiguration yml = new YamlConfiguration();
        yml.set("enabled", true);
        yml.set("title",
                "<gradient:#8e2de2:#c471f5><bold>" + id.toUpperCase(Locale.ROOT) + "</bold></gradient>");
        yml.set("rows", 3);
        yml.set("open-commands", new ArrayList<>());
        yml.set("open-permission", "");
        yml.createSection("items");
        yml.set("decorations", new ArrayList<>());

        if (shopTexts != null && shopTexts.isConfigurationSection("texts")) {
            yml.set("texts", shopTexts.getConfigurationSection("texts"));
        }

        save(f, "shops/main.yml", yml);

        MenuDef def = MenuDef.load(id, f, false, yml, shopTexts(), plugin.getLogger());
        shops.put(id, def);
        return def;
    }

    /**
     * The ids of the loaded shops.
     */
    public Collection<String> names() {
        List<String> out = new ArrayList<>();
        for (MenuDef m : shops.values()) {
            out.add(m.id());
        }
        return out;
    }

    /** The number of loaded shops. */
    public int size() {
        return shops.size();
    }

    public MenuDef get(String name) {
        return name == null ? null : shops.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A menu by id — shop or built-in.
     */
    public MenuDef def(String name) {
        if (name == null) {
            return null;
        }
        MenuDef d = shops.get(name.toLowerCase(Locale.ROOT));
        return d != null ? d : builtins.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<MenuDef> shops() {
        return Collections.unmodifiableCollection(shops.values());
    }

    public MenuDef builtin(String id) {
        return builtins.get(id);
    }

    public String mainShop() {
        return plugin.getConfig().getString("shop.main-shop", "main");
    }

    /**
     * May this sender open the given player-facing menu? flaretokens.admin always can; otherwise the
     * player-access flag must be on and the matching permission held.
     */
    public boolean canOpen(CommandSender s, String what) {
        if (s.hasPermission("flaretokens.admin")) {
            return true;
        }
        if (!plugin.getConfig().getBoolean("player-access." + what, true)) {
            return false;
        }
        return s.hasPermission("flaretokens.command." + what);
    }

    /**
     * The player-access key for a built-in menu; unknown ids fall back to the shop access.
     */
    private static String accessOf(String builtinId) {
        switch (builtinId) {
            case "tokens":
                return "menu";
            case "top":
                return "top";
            case "history":
                return "history";
            case "quests":
                return "quests";
            default:
                return "shop";
        }
    }

    /**
     * Opens a menu for the player — shop or built-in.
     */
    public boolean open(Player p, String name, boolean check) {
        return open(p, name, check, null);
    }
    
    public boolean openTop(Player p, String period) {
        synchronized (MenuManager.class) {
            nextPeriod = period != null && !period.equals("all") ? period : null;
            try {
                
                return open(p, "top", true);
            } finally {
                nextPeriod = null;
            }
        }
    }

    /**
     * Editor preview: opens the given, unsaved YAML text as a menu for the player without touching
     * the files. No permission check and no open actions. History and confirm cannot be previewed.
     */
    public boolean openPreview(Player p, String path, String text) {
        try {
            YamlConfiguration yml = new YamlConfiguration();
            yml.loadFromString(text);
            boolean builtin = path.startsWith("menus/");
            String id = path.replaceAll("^.*/", "").replaceAll("\\.ya?ml$", "");
            if (builtin && (id.equals("history") || id.equals("confirm"))) {
                return false;
            }
            ConfigurationSection texts = builtin
                    ? resource("menus/" + id + ".yml") == null ? null
                            : resource("menus/" + id + ".yml").getConfigurationSection("texts")
                    : shopTexts();
            MenuDef def = MenuDef.load(id, new File(plugin.getDataFolder(), path), builtin, yml, texts,
                    plugin.getLogger());
            MenuSession session = new MenuSession(def, p, null);
            show(p, session);
            session.loadCounters();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean open(Player p, String name, boolean check, MenuSession parent) {
        MenuDef menu = def(name);
        if (menu == null) {
            plugin.lang().send(p, "shop.not-found", "{shop}", name == null ? "" : name);
            return false;
        }
        /* history has its own route; confirm is only opened for a purchase */
        if (menu.builtin && menu.id.equals("history")) {
            return openHistory(p, p.getUniqueId(), p.getName(), parent);
        }
        if (menu.builtin && menu.id.equals("confirm")) {
            return false;
        }
        if (!menu.builtin && !plugin.getConfig().getBoolean("shop.enabled", true)
                && !p.hasPermission("flaretokens.admin")) {
            plugin.lang().send(p, "shop.disabled");
            return false;
        }
        if (!menu.enabled && !p.hasPermission("flaretokens.admin")) {
            plugin.lang().send(p, "shop.disabled");
            return false;
        }
        if (check && !gate(p, menu)) {
            return false;
        }

        MenuSession session = new MenuSession(menu, p, parent);
        show(p, session);
        session.loadCounters();
        if (menu.builtin && "top".equals(menu.id)) {
            /* the top is drawn again once the refreshed rankings are read */
            plugin.tokens().refreshTop(false, () -> { if (session.isOpen()) session.render(); });
        }
        if (!menu.openActions.isEmpty()) {
            Actions.run(p, menu.openActions, session.context());
        }
        return true;
    }

    /** Is this player allowed to open this menu: access, permission and open requirements. */
    private boolean gate(Player p, MenuDef menu) {
        Actions.Context ctx = new Actions.Context(
                "shop " + menu.id(), null, "{menu}", menu.id());
        if (!canOpen(p, menu.builtin ? accessOf(menu.id) : "shop")) {
            plugin.lang().send(p, "general.no-permission");
            return false;
        }
        if (menu.permission != null && !p.hasPermission(menu.permission)
                && !p.hasPermission("flaretokens.admin")) {
            if (menu.denyActions.isEmpty()) {
                plugin.lang().send(p, "general.no-permission");
            } else {
                Actions.run(p, menu.denyActions, ctx);
            }
            return false;
        }
        if (!Actions.check(p, menu.openRequirements, ctx)) {
            if (menu.denyActions.isEmpty()) {
                plugin.lang().send(p, "shop.requirements");
            } else {
                Actions.run(p, menu.denyActions, ctx);
            }
            return false;
        }
        return true;
    }

    private void show(Player p, MenuSession session) {
        if (session.anvil) {
            /* registered up front so render() during the anvil open finds the session */
            open.put(p.getUniqueId(), session);
            if (session.top() == null || !isOpenNow(p, session)) {
                session.openAnvil(); /* only when it is not open yet; otherwise just re-render */
            }
            open.put(p.getUniqueId(), session);
            session.render();
            ItemStack r = session.top() == null ? null : session.top().getItem(2);
            session.anvilResult = r == null ? null : r.clone();
            Actions.sound(p, "sounds.open-shop");
            return;
        }

        session.render();
        open.put(p.getUniqueId(), session);
        p.openInventory(session.getInventory());
        /* again after opening, in case the close of the previous inventory removed it */
        open.put(p.getUniqueId(), session);
        Actions.sound(p, "sounds.open-shop");
    }

    /**
     * Opens a menu on the next tick of the player's scheduler.
     */
    public void openLater(Player p, String name, MenuSession parent) {
        Sched.next(p, () -> {
            if (p.isOnline()) {
                open(p, name, true, parent);
            }
        });
    }

    /**
     * Shows a menu again, from its current def when it was reloaded in the meantime.
     */
    public MenuSession reopen(Player p, MenuSession s) {
        /* the history keeps its own session and reloads its entries */
        if (s.def.builtin && s.def.id.equals("history")) {
            show(p, s);
            loadHistory(s);
            return s;
        }
        MenuDef now = def(s.def.id);
        if (now != null && now != s.def) {
            MenuSession fresh = new MenuSession(now, p, s.parent);
            show(p, fresh);
            fresh.loadCounters();
            return fresh;
        }
        show(p, s);
        s.loadCounters(); /* same def, but the counters are pulled again */
        return s;
    }

    /**
     * Opens the purchase confirmation for an item; true if the confirm menu is available.
     */
    boolean openConfirm(MenuSession shop, MenuItem item, long price, int qty) {
        MenuDef menu = builtins.get("confirm");
        if (menu == null || !menu.enabled) {
            return false;
        }
        MenuSession s = new MenuSession(menu, shop.player, shop);
        s.pendingItem = item;
        s.pendingFrom = shop;
        s.pendingPrice = price;
        s.pendingQty = qty;
        Sched.next(shop.player, () -> {
            if (shop.player.isOnline()) {
                show(shop.player, s);
            }
        });
        return true;
    }

    /**
     * Opens the transaction history of a player.
     *
     * @param target when not the viewer, requires flaretokens.command.history.others
     */
    public boolean openHistory(Player viewer, UUID target, String name, MenuSession parent) {
        MenuDef menu = builtins.get("history");
        if (menu == null) {
            return false;
        }
        boolean own = viewer.getUniqueId().equals(target);
        if (own ? !canOpen(viewer, "history") : !viewer.hasPermission("flaretokens.command.history.others")
                && !viewer.hasPermission("flaretokens.admin")) {
            plugin.lang().send(viewer, "general.no-permission");
            return false;
        }
        if (!menu.enabled && !viewer.hasPermission("flaretokens.admin")) {
            plugin.lang().send(viewer, "shop.disabled");
            return false;
        }
        MenuSession s = new MenuSession(menu, viewer, parent);
        s.target = target;
        s.targetName = name;

        /* shown first in the loading state, the entries are loaded afterwards */
        s.loading = true;
        Sched.next(viewer, () -> {
            if (viewer.isOnline()) {
                show(viewer, s);
                loadHistory(s, false);
            }
        });
        return true;
    }

    /** Loads the current page, drawing the loading state first. */
    void loadHistory(MenuSession s) {
        loadHistory(s, true);
    }

    void loadHistory(MenuSession s, boolean drawLoading) {
        int size = Math.max(1, Builtins.pageSize(s));
        s.loading = true;
        if (drawLoading && isOpen(s.player, s)) {
            s.render();
        }
        /* one entry more than a page, to know whether a next page exists */
        Sched.on(s.player, plugin.tokens().history(s.target, s.page * size, size + 1))
                .whenComplete((list, error) -> {
                    s.entries = list == null ? Collections.emptyList() : list;
                    s.loading = false;
                    if (s.player.isOnline() && isOpen(s.player, s)) {
                        s.render();
                        s.retitle();
                    }
                });
        /* the total count is only needed for the title */
        if (Compat.canRetitle()) {
            Sched.on(s.player, plugin.tokens().historyCount(s.target)).whenComplete((n, error) -> {
                if (n != null) {
                    s.total = n;
                    if (s.player.isOnline() && isOpen(s.player, s)) {
                        s.retitle();
                    }
                }
            });
        }
    }

    private boolean isOpenNow(Player p, MenuSession s) {
        try {
            Object view = p.getOpenInventory(); /* looked up reflectively */
            Object top = view.getClass().getMethod("getTopInventory").invoke(view);
            return top != null && (top == s.top() || top.equals(s.top()));
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isOpen(Player p, MenuSession s) {
        return open.get(p.getUniqueId()) == s;
    }

    MenuSession session(Player p) {
        return open.get(p.getUniqueId());
    }

    /**
     * Forgets the session only if it is still the player's current one.
     */
    void closed(Player p, MenuSession s) {
        open.remove(p.getUniqueId(), s);
    }

    public void renderAll() {
        for (MenuSession s : new ArrayList<>(open.values())) {
            if (s.player().isOnline()) {
                Sched.run(s.player(), s::render);
            }
        }
    }

    /**
     * Closes every open menu, and every open Gui or editor inventory of an online player.
     */
    public void closeAll() {
        for (MenuSession s : new ArrayList<>(open.values())) {
            close(s.player());
        }
        open.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                InventoryHolder h = Compat.topHolder(p);
                if (h instanceof Gui || h instanceof EditorSession) {
                    close(p);
                }
            } catch (Throwable e) {
            }
        }
    }

    private void close(Player p) {
        try {
            /* on Folia the inventory is closed on the player's own scheduler */
            if (Sched.FOLIA && plugin.isEnabled() && !Sched.owns(p)) {
                Sched.run(p, p::closeInventory);
            } else {
                p.closeInventory();
            }
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        if (ticker != null) {
            ticker.cancel();
        }
        closeAll();
        unregisterCommands();
    }

    private void registerCommands() {
        unregisterCommands();

        /* label -> menu id; shop.open-command opens the main shop */
        Map<String, String> wanted = new HashMap<>();
        Object main = plugin.getConfig().get("shop.open-command");
        for (String c : (main instanceof List ? plugin.getConfig().getStringList("shop.open-command")
                : main == null ? Collections.<String>emptyList() : Collections.singletonList(String.valueOf(main)))) {
            put(wanted, c, mainShop());
        }

        for (MenuDef m : shops.values()) {
            for (String c : m.openCommands()) {
                put(wanted, c, m.id());
            }
        }
        for (MenuDef m : builtins.values()) {
            for (String c : m.openCommands()) {
                put(wanted, c, m.id());
            }
        }

        active.clear();
        active.putAll(wanted);

        if (wanted.isEmpty()) {
            Compat.syncCommands();
            return;

        }
        for (Map.Entry<String, String> e : wanted.entrySet()) {
            String label = e.getKey();
            String target = e.getValue();
            Command cmd = new Command(label, "Opens the " + target + " menu", "/" + label, new ArrayList<String>()) {
                @Override
                public boolean execute(CommandSender sender, String alias, String[] args) {
                    if (!(sender instanceof Player)) {
                        plugin.lang().send(sender, "general.players-only");
                        return true;
                    }
                    /* the target is looked up now, so a label no longer in use answers as unknown */
                    String now = active.get(label);
                    if (now == null) {
                        sender.sendMessage(unknownCommand());
                        return true;
                    }
                    MenuDef d = def(now);
                    if (d != null && !d.builtin && !canOpen(sender, "shop")) {
                        plugin.lang().send(sender, "general.no-permission");
                        return true;
                    }
                    open((Player) sender, now, true);
                    return true;
                }
            };
            try {
                Compat.commandMap().register("flaretokens", cmd);
                registered.add(cmd);
            } catch (Throwable e2) {
                plugin.getLogger().warning("Could not register /" + label + ": " + e2.getMessage());
            }
        }
        Compat.syncCommands(); /* once, after all commands are registered */
    }

    /**
     * The server's unknown-command message, or the default one when it cannot be read.
     */
    private static String unknownCommand() {
        try {
            String m = Bukkit.spigot().getConfig().getString("messages.unknown-command");
            if (m == null) {
                return "Unknown command. Type \"/help\" for help.";
            }
            return ChatColor.translateAlternateColorCodes('&', m);
        } catch (Throwable e) {
            return "Unknown command. Type \"/help\" for help.";
        }
    }

    /**
     * Adds a command label, normalized; labels with spaces are ignored and the first menu to claim a
     * label keeps it.
     */
    private static void put(Map<String, String> map, String cmd, String shop) {
        if (cmd == null) {
            return;
        }
        String c = cmd.trim().toLowerCase(Locale.ROOT);
        if (c.startsWith("/")) {
            c = c.substring(1);
        }
        if (!c.isEmpty() && !c.contains(" ")) {
            map.putIfAbsent(c, shop);
        }

    }

    private void unregisterCommands() {
        for (Command c : registered) {
            Compat.removeKnown(c);
        }
        registered.clear();
    }
}
