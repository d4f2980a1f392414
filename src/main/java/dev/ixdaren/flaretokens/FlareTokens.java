/*
 * Bootstraps the token economy plugin: onEnable validates config.yml, resolves the storage
 * backend, opens it, and only then builds the feature objects, registers their listeners and
 * commands, and starts the repeating tasks. Every feature reaches the others through the static
 * instance and its accessors, so the enable order matters: storage must be open before features
 * are constructed, and features must exist before tasks and listeners run. applyConfig and
 * reloadAll re-run the config-dependent steps on a live server, and both restart the periodic
 * tasks through startTasks. onDisable tears everything down in reverse dependency order, with
 * storage last.
 */
package dev.ixdaren.flaretokens;

import dev.ixdaren.flaretokens.command.TokensCommand;
import dev.ixdaren.flaretokens.config.Lang;
import dev.ixdaren.flaretokens.config.Migration;
import dev.ixdaren.flaretokens.data.AdminLog;
import dev.ixdaren.flaretokens.data.SqlStorage;
import dev.ixdaren.flaretokens.data.Storage;
import dev.ixdaren.flaretokens.data.TokenManager;
import dev.ixdaren.flaretokens.data.YamlStorage;
import dev.ixdaren.flaretokens.feature.Boosters;
import dev.ixdaren.flaretokens.feature.Cheques;
import dev.ixdaren.flaretokens.feature.Daily;
import dev.ixdaren.flaretokens.feature.DiscordWebhook;
import dev.ixdaren.flaretokens.feature.Drops;
import dev.ixdaren.flaretokens.feature.DynamicPrices;
import dev.ixdaren.flaretokens.feature.Economy;
import dev.ixdaren.flaretokens.feature.PlayerListener;
import dev.ixdaren.flaretokens.feature.Playtime;
import dev.ixdaren.flaretokens.feature.Quests;
import dev.ixdaren.flaretokens.feature.Sales;
import dev.ixdaren.flaretokens.feature.Seasons;
import dev.ixdaren.flaretokens.feature.Showcase;
import dev.ixdaren.flaretokens.feature.Social;
import dev.ixdaren.flaretokens.feature.UpdateChecker;
import dev.ixdaren.flaretokens.feature.Votes;
import dev.ixdaren.flaretokens.hook.PapiExpansion;
import dev.ixdaren.flaretokens.hook.VaultHook;
import dev.ixdaren.flaretokens.menu.ChatInput;
import dev.ixdaren.flaretokens.menu.EditorStash;
import dev.ixdaren.flaretokens.menu.MenuListener;
import dev.ixdaren.flaretokens.menu.MenuManager;
import dev.ixdaren.flaretokens.stats.TMDStats;
import dev.ixdaren.flaretokens.util.Currency;
import dev.ixdaren.flaretokens.util.Headers;
import dev.ixdaren.flaretokens.util.Materials;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Placeholders;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Text;
import dev.ixdaren.flaretokens.visual.Visuals;
import dev.ixdaren.flaretokens.web.WebEditor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds one reference to each feature object. Most fields stay null if onEnable stops early on a
 * bad config or an unopenable storage, which is why onDisable null-checks each one.
 */
public final class FlareTokens extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so get() returns null
     * outside that window.
     */
    private static FlareTokens instance;

    private Lang lang;
    private TokenManager tokens;
    private MenuManager menus;
    private EditorStash editorStash;
    private Cheques cheques;
    private Drops drops;
    private TMDStats stats;
    private UpdateChecker updates;
    private Sales sales;
    private Boosters boosters;
    private Economy economy;
    private Social social;
    private Visuals visuals;
    private Daily daily;
    private Seasons seasons;
    private Quests quests;
    private DynamicPrices prices;
    private Playtime playtime;
    private DiscordWebhook discord;
    private Votes votes;
    /**
     * Kept apart from the tasks list, so startTasks never cancels or restarts the playtime tick on
     * a reload. It is only created when this field is null.
     */
    private Sched.Task playtimeTask;
    private Showcase showcase;
    private ChatInput chatInput;
    /**
     * Every repeating timer started by startTasks. The list is cancelled and cleared on each
     * restart and again in onDisable.
     */
    private final List<Sched.Task> tasks = new ArrayList<>();
    /**
     * Stays null when the flaretokens command is not found. registerAliases then registers no
     * aliases.
     */
    private TokensCommand mainExecutor;
    /**
     * The alias commands currently in the server command map. They are removed again before each
     * new registration.
     */
    private final List<org.bukkit.command.Command> aliasCommands = new ArrayList<>();
    /**
     * Created lazily by web(). onDisable shuts it down only if it was ever created.
     */
    private WebEditor webEditor;

    /**
     * Other classes reach the plugin through this accessor, so it only gives a usable value
     * between enable and disable.
     */
    public static FlareTokens get() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set first, so code run during enable that calls get() finds this instance.
        instance = this;
        // The scheduler wrapper is initialised before any step that schedules work.
        Sched.init(this);
        // Start time in milliseconds, later used for the "Enabled in Xms" banner line.
        long start = System.currentTimeMillis();
        // Resolve the version-specific Material names first.
        Materials.init(getLogger());
        // One-off moves of older data before anything reads it.
        Migration.run(this);
        // Writes the bundled config.yml only if none exists yet, so the syntax check below always
        // has a file to read.
        saveDefaultConfig();
        // Read config.yml before touching it: a half-edited file makes Bukkit throw away all current settings.
        java.io.File configFile = new java.io.File(getDataFolder(), "config.yml");
        // A non-null result describes the syntax problem. Null means the file parsed cleanly.
        String mistake = dev.ixdaren.flaretokens.config.SafeYaml.problem(configFile);
        if (mistake != null) {
            java.io.File copy = dev.ixdaren.flaretokens.config.SafeYaml.backup(configFile, getLogger());
            getLogger().severe("config.yml has a mistake (" + mistake + ").");
            getLogger().severe("The file was left as it is" + (copy != null ? " and a copy was saved as " + copy.getName() : "") + ". Fix it and restart the server.");
            getLogger().severe("FlareTokens is disabled so that no balance is read from the wrong place.");
            // Disabling triggers onDisable, which copes with the null fields left by this early
            // return.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Sync the header comments of the saved config.
        Headers.sync(this, configFile, "config.yml");
        // Loaded only after the header comments are synced, so the in-memory config matches the
        // file on disk.
        reloadConfig();
        // Fill in whatever is missing from the saved config so older installs get the new settings.
        updateConfig();
        // These static formatters are set before Lang and the features load, so their first
        // formatted text already uses the configured suffixes and caps.
        Num.setSuffixes(getConfig().getStringList("format.suffixes"));
        Text.setSmallCaps(getConfig().getString("format.small-caps", "auto"));
        setAppearance();
        // Checked once here. A PlaceholderAPI that arrives later is handled by the installer
        // callback further down.
        boolean papi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        Placeholders.setPapi(papi);

        lang = new Lang(this);
        lang.load();

        // A missing storage.type falls back to "sqlite" here, and createStorage also maps unknown
        // values to SQLite.
        Storage storage = createStorage(getConfig().getString("storage.type", "sqlite"));
        tokens = new TokenManager(this, storage);
        AdminLog.init(this);
        // Open the database NOW. If it cannot be opened, say so loudly and switch off -
        // do not start a plugin half-way that answers every command with a database error.
        try {
            // Throwable is caught, not only Exception, so a driver linkage error also ends in the
            // clean disable path.
            tokens.open();
        } catch (Throwable e) {
            getLogger().severe("Could not open the storage (" + storage.type() + "): " + e.getMessage());
            getLogger().severe("Check storage: in config.yml. FlareTokens is disabled to keep your balances safe.");
            // Nulled before disabling so that onDisable does not call shutdown on storage that
            // never opened.
            tokens = null;
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Storage is open at this point, so feature constructors and loaders can read balances.
        // Features are built before the listeners that use them are registered.
        VaultHook.setup();
        dev.ixdaren.flaretokens.hook.LuckPermsHook.reset();

        sales = new Sales(this);
        boosters = new Boosters(this);
        economy = new Economy(this);
        social = new Social(this);
        visuals = new Visuals(this);
        daily = new Daily(this);
        seasons = new Seasons(this);
        quests = new Quests(this);
        prices = new DynamicPrices(this);
        playtime = new Playtime(this);
        discord = new DiscordWebhook(this);
        chatInput = new ChatInput(this);
        showcase = new Showcase(this);
        showcase.load();
        menus = new MenuManager(this);
        menus.load();
        cheques = new Cheques(this);
        // The cheque signing secret comes from the open storage, so cheques cannot be built before
        // tokens.open() succeeds.
        cheques.secret(tokens.chequeSecret());
        drops = new Drops(this);
        drops.load();
        // Loads the drop definitions first, then the placed drops. onDisable saves the placed ones
        // back with savePlaced.
        drops.loadPlaced();
        updates = new UpdateChecker(this);

        // Each feature that reacts to Bukkit events is registered as its own listener.
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        dev.ixdaren.flaretokens.menu.SkinGate.init(this);
        dev.ixdaren.flaretokens.menu.SkinGate.configure();
        getServer().getPluginManager().registerEvents(updates, this);
        getServer().getPluginManager().registerEvents(chatInput, this);
        getServer().getPluginManager().registerEvents(showcase, this);
        MenuListener menuListener = new MenuListener(this);
        getServer().getPluginManager().registerEvents(menuListener, this);
        // Anvil search box - only on servers that have PrepareAnvilEvent, hence the guard.
        try {
            // A probe for the class. When it is missing, ClassNotFoundException skips the anvil
            // listener and the rest of enable goes on unchanged.
            Class.forName("org.bukkit.event.inventory.PrepareAnvilEvent");
            getServer().getPluginManager().registerEvents(new dev.ixdaren.flaretokens.menu.AnvilListener(menuListener), this);
        } catch (ClassNotFoundException ignored) {
        }
        editorStash = new EditorStash(this);
        getServer().getPluginManager().registerEvents(editorStash, this);
        // The stash is registered as a listener before its start() begins its own work.
        editorStash.start();
        getServer().getPluginManager().registerEvents(cheques, this);
        getServer().getPluginManager().registerEvents(drops, this);
        getServer().getPluginManager().registerEvents(social, this);
        getServer().getPluginManager().registerEvents(visuals, this);
        getServer().getPluginManager().registerEvents(new dev.ixdaren.flaretokens.feature.ShopSigns(this), this);
        getServer().getPluginManager().registerEvents(playtime, this);
        getServer().getPluginManager().registerEvents(quests, this);
        votes = new Votes(this);
        votes.hook();
        // The [server] menu action sends players to another server of the proxy on this channel.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        // Null when the command is not in the plugin description. mainExecutor then stays null and
        // no aliases are registered.
        PluginCommand cmd = getCommand("flaretokens");
        if (cmd != null) {
            TokensCommand executor = new TokensCommand(this);
            // Keep a handle so a /tokens reload can rebuild the command aliases (command.aliases).
            mainExecutor = executor;
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
            getServer().getPluginManager().registerEvents(executor, this);
        }
        // Extra command names from command.aliases, routed to the main command.
        registerAliases();
        // Placeholders are registered only when PlaceholderAPI was enabled at startup. A later
        // install is handled in the callback below.
        if (papi) registerPapi();

        // Auto-install configured dependencies and hook into each one as it arrives.
        new dev.ixdaren.flaretokens.install.DependencyInstaller(this).run(name -> {
            // The callback receives the name of each dependency as it is installed. PlaceholderAPI
            // is only hooked when it actually ended up enabled.
            if (name.equalsIgnoreCase("PlaceholderAPI")
                    && getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                Placeholders.setPapi(true);
                registerPapi();
            }
            // A freshly installed Vault is picked up right away.
            if (name.equalsIgnoreCase("Vault")) VaultHook.setup();
        });

        // Delays are in ticks at 20 per second, so 40 re-runs the Vault setup two seconds after
        // enable and 60 runs the /tokens ownership check after three.
        Sched.globalLater(40L, VaultHook::setup);
        // Once every plugin has added its commands: warn if /tokens is someone else's.
        Sched.globalLater(60L, this::checkTokensCommand);

        // Runs after every feature exists, because the timers call into tokens, economy, social,
        // network and playtime.
        startTasks();
        sales.start();
        boosters.start();
        daily.reload();
        seasons.start();
        quests.load();
        loadOnline();
        visuals.load();
        startMetrics();
        banner(papi, System.currentTimeMillis() - start);

        // Check for a newer release.
        updates.checkAtStartup();
    }

    @Override
    public void onDisable() {
        // Teardown order: live displays and the web editor first, then the scheduled work, then
        // the features, with storage last so their final saves can still write.
        if (showcase != null) showcase.endAll();
        if (visuals != null) visuals.stop();
        if (webEditor != null) webEditor.shutdown();
        if (drops != null) drops.savePlaced();
        // Cancelled before the features stop, so no timer fires against a half-stopped feature.
        for (Sched.Task t : tasks) t.cancel();
        tasks.clear();
        // Cancelled separately because this task is not in the tasks list.
        if (playtimeTask != null) playtimeTask.cancel();
        playtimeTask = null;
        if (stats != null) stats.shutdown();
        if (seasons != null) seasons.stop();
        if (quests != null) quests.stop();
        if (sales != null) sales.stop();
        if (boosters != null) boosters.stop();
        if (discord != null) discord.shutdown();
        if (menus != null) menus.shutdown();
        if (editorStash != null) editorStash.shutdown();
        // Shut the storage down last.
        if (tokens != null) tokens.shutdown();
        // Cleared so that get() returns null once the plugin is disabled.
        instance = null;
    }

    /** Starts the periodic background tasks (re-run on reload to pick up config changes). */
    private void startTasks() {
        // Makes startTasks safe to call again on a reload: the old timers stop before the new ones
        // are built from the current config.
        for (Sched.Task t : tasks) t.cancel();
        tasks.clear();
        // The storage type string picks which of the timers below apply.
        String type = tokens.storage().type();
        // A value of 0 or less switches off the balance refresh for MySQL and MariaDB.
        long refresh = getConfig().getLong("storage.refresh-seconds", 10L);
        // Re-read online players' balances from the MySQL/MariaDB database.
        if ((type.equals("mysql") || type.equals("mariadb")) && refresh > 0) {
            // Seconds become ticks by multiplying by 20. The default of 10 gives a 200-tick delay
            // and a 200-tick period.
            tasks.add(Sched.timer(refresh * 20L, refresh * 20L, () -> tokens.refreshOnline()));
        }
        // Shared storage: poll changes made on other servers (network.sync-seconds).
        if (tokens.storage().shared()) {
            // Clamped to at least 1 second, so a 0 or negative setting still polls every 20 ticks.
            long sync = Math.max(1L, getConfig().getLong("network.sync-seconds", 1L));
            // The first poll waits 40 ticks and then repeats every sync seconds times 20 ticks.
            tasks.add(Sched.timer(40L, sync * 20L, () -> tokens.pollChanges()));
            // Network heartbeat every 30 seconds.
            tasks.add(Sched.timer(60L, 600L, () -> network.beat()));
        }
        // Every 100 ticks (5 seconds) failed writes are retried first, then the earned-token
        // buffer is flushed.
        tasks.add(Sched.timer(100L, 100L, () -> {
            tokens.retryFailed();
            tokens.flushEarned();
        }));
        // Clamped to a minimum of 10 seconds. The default of 60 refreshes the top list every 1200
        // ticks.
        long top = Math.max(10L, getConfig().getLong("top.refresh-seconds", 60L));
        tasks.add(Sched.timer(top * 20L, top * 20L, () -> tokens.refreshTop()));
        // Periodic async flush for YAML storage.
        if (type.equals("yaml")) {
            // Only YAML storage gets this flush, every 200 ticks (10 seconds).
            tasks.add(Sched.timer(200L, 200L, () -> tokens.flushAsync()));
        }
        // Once a minute: economy upkeep for online players, then the social tick.
        tasks.add(Sched.timer(600L, 1200L, () -> {
            // A 600-tick first delay, then a 1200-tick (one minute) period. The null passed to
            // economy.save is handled by Economy.
            for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) economy.daily(p);
            economy.save(null);
            social.tick();
        }));
        // Created only once, so reloads keep the existing playtime timer.
        if (playtimeTask == null) {
            playtimeTask = Sched.timer(1200L, 1200L, () -> playtime.tick());
        }
    }

    /** Queue-entry message for a player who was offline when someone paid them. */
    public void onInbox(org.bukkit.entity.Player p, String inbox) {
        // Any NumberFormatException from a malformed entry, including an empty string, is
        // swallowed and no message is sent.
        try {
            // The inbox value is "total" or "total|count". Split always yields at least one
            // element, so f[0] exists.
            String[] f = inbox.split("\\|");
            long total = Long.parseLong(f[0]);
            // With no count field the count defaults to 1. For example "250|3" gives total 250 and
            // count 3, while "250" gives 250 and 1.
            long count = f.length > 1 ? Long.parseLong(f[1]) : 1L;
            // A zero or negative total means there is nothing to report.
            if (total <= 0) return;
            // Shown two seconds later, after the join messages.
            Sched.later(p, 40L, () -> {
                if (p.isOnline()) lang.send(p, "received.offline",
                        "{amount}", String.valueOf(total), "{amount_commas}", Num.commas(total),
                        "{count}", String.valueOf(count));
            });
        } catch (NumberFormatException ignored) {
        }
    }

    /** Loads state for players who joined before enable completed (e.g. after /reload). */
    private void loadOnline() {
        // Only daily and booster state are loaded here. Players who join later go through the
        // registered player listener.
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            daily.load(p, false);
            boosters.load(p);
        }
    }

    private void registerPapi() {
        // Any failure is only logged, so a PlaceholderAPI problem never stops enable or the
        // installer callback.
        try {
            new PapiExpansion(this).register();
        } catch (Throwable t) {
            getLogger().warning("Could not register the PlaceholderAPI placeholders: " + t.getMessage());
        }
    }

    public Storage createStorage(String type) {
        FileConfiguration c = getConfig();
        // The type is lower-cased in the root locale and trimmed, so " MySQL " selects the mysql
        // case. Null means sqlite.
        String t = type == null ? "sqlite" : type.toLowerCase(java.util.Locale.ROOT).trim();
        // One table name, with a default, serves both the SQLite and the MySQL/MariaDB backends.
        String table = c.getString("storage.table", "flaretokens");
        switch (t) {
            // Three spellings all pick the YAML file storage under data/data.yml in the plugin
            // folder.
            case "yaml": case "yml": case "file":
                return new YamlStorage(new File(getDataFolder(), "data/data.yml"));
            case "sqlite":
                return SqlStorage.sqlite(new File(getDataFolder(), "data/data.db"), table, getLogger());
            case "mysql": case "mariadb":
                // MySQL and MariaDB share one factory. The boolean tells it which one, and each
                // connection field has its own default.
                return SqlStorage.mysql(t.equals("mariadb"),
                        c.getString("storage.mysql.host", "localhost"),
                        c.getInt("storage.mysql.port", 3306),
                        c.getString("storage.mysql.database", "minecraft"),
                        c.getString("storage.mysql.username", "root"),
                        c.getString("storage.mysql.password", ""),
                        c.getString("storage.mysql.flags", ""), table, getLogger());
            default:
                // The warning shows the raw configured value, not the normalised one, so the admin
                // sees exactly what they typed.
                if (!t.equals("sqlite")) getLogger().warning("Unknown storage.type '" + type + "', using sqlite.");
                return SqlStorage.sqlite(new File(getDataFolder(), "data/data.db"), table, getLogger());
        }
    }

    /**
     * Fills in config options that do not exist in the saved config.yml yet, so an update adds
     * new settings (with documentation) without overwriting anything the user already changed.
     */
    private void updateConfig() {
        // The defaults come from the bundled config.yml. When they are missing, the missing-key
        // step is skipped and only the comment refresh runs.
        FileConfiguration cfg = getConfig();
        org.bukkit.configuration.Configuration defaults = cfg.getDefaults();

        // Builds the list of missing keys from the defaults.
        if (defaults != null) {
        List<String> missing = new ArrayList<>();
        // Missing scalar keys only: an existing value is never touched. Keys under
        // auto-install.plugins, cheque.item (except tooltip-style) and playtime.ranks are left
        // alone once that section exists; daily.milestones keys are never added.
        for (String key : defaults.getKeys(true)) {
            // Example: if the saved config already has a cheque.item section, the default
            // cheque.item.material is not added, but a missing cheque.item.tooltip-style still is.
            // Every daily.milestones key is skipped, and an existing value is never overwritten.
            if (!defaults.isConfigurationSection(key)/* scalar options only */
                    && !(key.startsWith("auto-install.plugins.") && cfg.isSet("auto-install.plugins"))
                    && !(key.startsWith("cheque.item.") && cfg.isSet("cheque.item")
                            && !key.equals("cheque.item.tooltip-style"))
                    && !(key.startsWith("playtime.ranks.") && cfg.isSet("playtime.ranks"))
                    && !key.startsWith("daily.milestones.") && !cfg.isSet(key)) {
                missing.add(key);
            }
        }
        // Nothing is written when no key is missing, so an up-to-date config.yml is left
        // untouched.
        if (!missing.isEmpty()) {
            File file = new File(getDataFolder(), "config.yml");
            // The bundled config.yml text. The missing keys are inserted from it together with
            // their comments.
            String text = dev.ixdaren.flaretokens.config.ConfigUpdater.resource(this, "config.yml");
            // Comment-preserving append first; plain set() write-back only as a fallback.
            if (text == null || !dev.ixdaren.flaretokens.config.ConfigUpdater.addMissing(file, text, missing, getLogger())) {
                // The fallback sets each missing key to its default value and saves through
                // Bukkit.
                for (String key : missing) cfg.set(key, defaults.get(key));
                saveConfig();
            } else {
                // After a successful text insert, the file on disk changed behind the loaded
                // config, so it is reloaded.
                reloadConfig();
            }
            getLogger().info("config.yml updated with the new options of this version.");
        }
        }

        // Refresh the documentation blocks of config.yml from the bundled file, compared against
        // the last bundled copy seen (.originals); without one, the bundled 4.1.1 copy is the base.
        try {
            // The saved copy in .originals is the bundled text from the last run, which lets
            // refreshComments tell user edits from shipped changes.
            File file = new File(getDataFolder(), "config.yml");
            File orig = new File(new File(getDataFolder(), ".originals"), "config.yml");
            String now = dev.ixdaren.flaretokens.config.ConfigUpdater.resource(this, "config.yml");
            // Windows line endings are turned into \n so the saved copy compares line by line with
            // the bundled text.
            String before = orig.isFile()
                    ? new String(Files.readAllBytes(orig.toPath()), java.nio.charset.StandardCharsets.UTF_8).replace("\r\n", "\n")
                    : dev.ixdaren.flaretokens.config.ConfigUpdater.resource(this, "upgrade/4.1.1/config.yml");
            // Skipped when config.yml is missing or the bundled resource cannot be read. The
            // .originals copy is then not updated either.
            if (file.isFile() && now != null) {
                // Returns how many comment blocks changed. The config is reloaded only when that
                // number is greater than zero.
                int n = dev.ixdaren.flaretokens.config.ConfigUpdater.refreshComments(file, before, now, getLogger());
                if (n > 0) {
                    reloadConfig();
                    getLogger().info("config.yml: " + n + " comment block(s) updated to this version (comments you changed were kept).");
                }
                // Remember the bundled copy the file now matches.
                if (orig.getParentFile().isDirectory() || orig.getParentFile().mkdirs()) {
                    // The current bundled text becomes the base for the next comparison. It is
                    // only written when the folder exists or could be created.
                    java.nio.file.Files.write(orig.toPath(), now.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // Failures are logged at fine level only, because comment refresh never affects the
            // loaded settings.
            getLogger().fine("Could not update the comments of config.yml: " + e.getMessage());
        }
    }

    /** Push branding + currency wording from the config into their static holders. */
    private void setAppearance() {
        // Empty defaults are passed when the currency or branding keys are missing.
        Currency.set(getConfig().getString("currency.name", ""),
                getConfig().getString("currency.name-singular", ""),
                getConfig().getString("branding.title", ""));
        // The first alias that is free or already ours is the one shown to players.
        String shown = "";
        // Goes through the aliases in order and stops at the first usable one.
        for (String raw : getConfig().getStringList("command.aliases")) {
            // Null entries become empty, and leading slashes are stripped, so "/Coins " becomes
            // "coins".
            String name = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("^/+", "");
            // Names outside lowercase letters, digits, underscore and hyphen are skipped, and so
            // is an empty name.
            if (!name.matches("[a-z0-9_\\-]+")) continue;
            try {
                org.bukkit.command.Command existing = dev.ixdaren.flaretokens.util.Compat.commandMap().getCommand(name);
                // A name held by another plugin's command is skipped. A name that is free, an
                // existing alias of ours, or our own plugin command is accepted.
                if (existing != null && !(existing instanceof AliasCommand)
                        && !(existing instanceof org.bukkit.command.PluginCommand
                            && ((org.bukkit.command.PluginCommand) existing).getPlugin() == this)) {
                    continue;
                }
                // If the command-map lookup throws, shown stays as it was and the break below ends
                // the search.
                shown = name;
            } catch (Throwable ignored) {
            }
            // Reached once a name is accepted or a lookup fails. Only the first such alias is
            // considered.
            break;
        }
        Currency.command(shown);
        // Separator choices: "auto" or null picks one from the language setting, "none" gives no
        // separator, and any other value is used as given.
        String sep = getConfig().getString("format.thousands", ",");
        Num.setThousands(sep == null || sep.equalsIgnoreCase("auto") ? Num.thousandsFor(getConfig().getString("language", "en"))
                : sep.equalsIgnoreCase("none") ? "" : sep);
        // The symbol goes before the number only when symbol-position is "before", compared
        // without case. Any other value puts it after.
        Currency.symbol(getConfig().getString("format.symbol", ""),
                "before".equalsIgnoreCase(getConfig().getString("format.symbol-position", "after")));
    }

    /** Registers the configured command.aliases as commands that mirror the main command.
     *  Superseded aliases are removed from the command registry first. */
    public void registerAliases() {
        // Remembers whether aliases existed, so clients are still resynced when a reload removes
        // all of them.
        boolean had = !aliasCommands.isEmpty();
        for (org.bukkit.command.Command c : aliasCommands)
            dev.ixdaren.flaretokens.util.Compat.removeKnown(c);
        aliasCommands.clear();
        // Old aliases are already removed at this point. Without a main executor none are
        // registered, and the early return skips the client resync.
        if (mainExecutor == null) return;
        final TokensCommand ex = mainExecutor;
        try {
            for (String raw : getConfig().getStringList("command.aliases")) {
                // Uses the same normalisation as setAppearance, so both pick from the same names.
                String name = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("^/+", "");
                if (name.isEmpty() || !name.matches("[a-z0-9_\\-]+")) continue;
                // The lookup happens after the old aliases were removed, so our own previous
                // aliases no longer show up as taken.
                org.bukkit.command.Command existing = dev.ixdaren.flaretokens.util.Compat.commandMap().getCommand(name);
                // Names already held by an AliasCommand are treated as free and registered again.
                if (existing != null && !(existing instanceof AliasCommand)) {
                    // A name our own command already has needs no alias; a name of another plugin is skipped.
                    if (existing instanceof org.bukkit.command.PluginCommand
                            && ((org.bukkit.command.PluginCommand) existing).getPlugin() == this) continue;
                    getLogger().warning("command.aliases: /" + name + " belongs to another plugin, skipped.");
                    continue;
                }
                // Each alias gets its own command object that forwards to the shared main
                // executor.
                AliasCommand c = new AliasCommand(name, ex);
                // Registered with "flaretokens" as the fallback prefix, so each alias is also
                // reachable as /flaretokens:name.
                dev.ixdaren.flaretokens.util.Compat.commandMap().register("flaretokens", c);
                aliasCommands.add(c);
            }
        } catch (Throwable t) {
            // One failure ends the loop. Aliases registered before it stay in aliasCommands, so
            // the next call can remove them.
            getLogger().warning("command.aliases: " + t.getMessage());
        }
        // Push the new alias set to online clients (name suggestions in chat).
        if (had || !aliasCommands.isEmpty()) dev.ixdaren.flaretokens.util.Compat.syncCommands();
    }

    /** Alias that simply routes into {@link TokensCommand}. */
    @SuppressWarnings("deprecation")
    private static final class AliasCommand extends org.bukkit.command.Command {
        /**
         * The main executor. Both execution and tab completion are passed straight to it.
         */
        private final TokensCommand ex;
        AliasCommand(String name, TokensCommand ex) {
            super(name);
            this.ex = ex;
            setDescription("FlareTokens");
            // No permission is set on the alias itself, so the dispatcher does not check one
            // before calling the executor.
            setPermission(null);
        }
        @Override
        public boolean execute(org.bukkit.command.CommandSender s, String l, String[] a) {
            // Passes this alias as the command, with the label the sender typed.
            return ex.onCommand(s, this, l, a);
        }
        @Override
        public java.util.List<String> tabComplete(org.bukkit.command.CommandSender s, String l, String[] a) {
            // A null from the executor becomes an empty list for the caller.
            java.util.List<String> r = ex.onTabComplete(s, this, l, a);
            return r == null ? java.util.Collections.emptyList() : r;
        }
    }

    /** Reapplies config.yml settings without reloading menus and data files. */
    public void applyConfig() {
        // Read before the reload, so the step at the end can tell whether daily was just switched
        // on.
        boolean dailyWasOn = daily.enabled();
        // Reloads from disk without the SafeYaml check that reloadAll does first.
        reloadConfig();
        Num.setSuffixes(getConfig().getStringList("format.suffixes"));
        Text.setSmallCaps(getConfig().getString("format.small-caps", "auto"));
        setAppearance();
        tokens.reloadSettings();
        lang.load();
        registerAliases();
        VaultHook.setup();
        dev.ixdaren.flaretokens.hook.LuckPermsHook.reset();
        daily.reload();
        seasons.start();
        quests.load();
        startTasks();
        // Online players' daily and booster state is loaded only when daily went from off to on.
        // Otherwise it is already in memory.
        if (!dailyWasOn && daily.enabled()) loadOnline();
    }

    /** Full config + data reload. */
    public boolean reloadAll() {
        // Never read a half-edited config: the running settings stay until the file is fixed.
        java.io.File configFile = new java.io.File(getDataFolder(), "config.yml");
        // Checked before anything changes. On a mistake a backup is made, false is returned, and
        // the running settings stay.
        String mistake = dev.ixdaren.flaretokens.config.SafeYaml.problem(configFile);
        if (mistake != null) {
            dev.ixdaren.flaretokens.config.SafeYaml.backup(configFile, getLogger());
            getLogger().warning("config.yml has a mistake (" + mistake + "): nothing was reloaded, the running settings stay. Fix the file and /tokens reload.");
            // False tells the caller that nothing was reloaded.
            return false;
        }
        // Sync the header comments of the saved config.
        Headers.sync(this, new java.io.File(getDataFolder(), "config.yml"), "config.yml");
        reloadConfig();
        Num.setSuffixes(getConfig().getStringList("format.suffixes"));
        Text.setSmallCaps(getConfig().getString("format.small-caps", "auto"));
        setAppearance();
        lang.load();
        registerAliases();
        tokens.reloadSettings();
        // Open menus are closed before the menu definitions are replaced.
        menus.closeAll();
        menus.load();
        dev.ixdaren.flaretokens.menu.SkinGate.configure();
        drops.load();
        social.load();
        visuals.load();
        VaultHook.setup();
        dev.ixdaren.flaretokens.hook.LuckPermsHook.reset();
        startTasks();
        sales.start();
        boosters.start();
        daily.reload();
        seasons.start();
        quests.load();
        // Reloads per-player daily and booster state for everyone online, like the end of
        // onEnable.
        loadOnline();
        // The top list is refreshed right away instead of waiting for the next timer tick.
        tokens.refreshTop();
        return true;
    }

    /** Hook for the welcome-tokens feature. */
    public void onFirstJoin(org.bukkit.entity.Player p, long amount) {
        // Sends the plain amount and a comma-formatted copy, so the message can use either
        // placeholder.
        lang.send(p, "first-join", "{amount}", String.valueOf(amount), "{amount_commas}", Num.commas(amount));
    }

    /** Usage metrics (TMDStats), switched by the stats option (on by default). */
    private void startMetrics() {
        try {
            // The boolean is the stats option, true by default.
            this.stats = new TMDStats(this, "flaretokens", getConfig().getBoolean("stats", true));
            // Each value is a supplier, so it is read when stats are sent, not here. Any startup
            // failure is logged at fine level and enable goes on.
            this.stats.addValue("storage", () -> tokens.storage().type());
            this.stats.addValue("shops", () -> menus.size());
            this.stats.addValue("drops", () -> drops.anyEnabled() ? "On" : "Off");
            this.stats.addValue("daily", () -> daily.enabled() ? "On" : "Off");
            this.stats.addValue("playtime", () -> playtime.enabled() ? "On" : "Off");
            this.stats.addValue("exchange", () -> getConfig().getBoolean("exchange.enabled", false) ? "On" : "Off");
        } catch (Throwable t) {
            getLogger().fine("TMDStats not started: " + t.getMessage());
        }
    }

    // ---- startup banner -----------------------------------------------------------------

    private static String row(String name, String value) {
        // Pads the label with spaces to 10 characters. For example, "Storage" (7 characters) gets
        // 3 spaces, and labels of 10 or more get none.
        StringBuilder b = new StringBuilder("<gray>  ").append(name);
        for (int i = name.length(); i < 10; i++) b.append(' ');
        return b.append("<white>").append(value).toString();
    }

    private static String hook(String name, boolean on) {
        // A check mark with a white name when the plugin is present, and a cross with a gray name
        // when it is not.
        return (on ? "<green>\u2714 <white>" : "<dark_gray>\u2718 <gray>") + name;
    }

    /** The optional features that are active on this server, as one tidy comma list. */
    private String features() {
        // Counts and names of features that are switched on, in a fixed order.
        List<String> on = new ArrayList<>();
        try {
            if (daily.enabled()) on.add("daily");
            if (playtime.enabled()) on.add("playtime");
            if (quests.enabled()) on.add("quests");
            if (seasons.enabled()) on.add("seasons");
            if (getConfig().getBoolean("exchange.enabled", false)) on.add("exchange");
            if (social.bountiesOn()) on.add("bounties");
            if (social.lotteryOn()) on.add("lottery");
            // Counts the configured leaderboards and podiums. One of either gives the singular
            // word, for example "1 podium" but "2 podiums".
            int lb = visuals.boards().ids("leaderboards").size();
            int pd = visuals.boards().ids("podiums").size();
            if (lb > 0) on.add(lb + (lb == 1 ? " leaderboard" : " leaderboards"));
            if (pd > 0) on.add(pd + (pd == 1 ? " podium" : " podiums"));
        } catch (Throwable ignored) {
            // The list stops at the first feature that fails.
        }
        // When nothing is on, a hint to the settings command is shown instead of an empty list.
        return on.isEmpty() ? "<gray>none yet <dark_gray>(/tokens settings)" : String.join("<dark_gray>, <white>", on);
    }

    /**
     * The styled startup banner: the wordmark (flat #8e2de2 -> #c471f5 gradient) over a single
     * aligned info block, then one compact "Enabled in Xms" line, routed through {@link Text}.
     */
    private void banner(boolean papi, long ms) {
        // Vault is checked live here, while PlaceholderAPI uses the value captured at enable.
        boolean vault = Bukkit.getPluginManager().isPluginEnabled("Vault");
        final String g = "<gradient:#8e2de2:#c471f5>";
        // The rows below read the open storage, the menus and the drops, so the banner must come
        // after all of them are loaded.
        String[] lines = new String[]{
                "",
                g + "  \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557      \u2588\u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2588\u2588\u2557 \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557</gradient>",
                g + "  \u2588\u2588\u2554\u2550\u2550\u2550\u2550\u255d\u2588\u2588\u2551     \u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2554\u2550\u2550\u2550\u2550\u255d</gradient>",
                g + "  \u2588\u2588\u2588\u2588\u2588\u2557  \u2588\u2588\u2551     \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2557  </gradient>",
                g + "  \u2588\u2588\u2554\u2550\u2550\u255d  \u2588\u2588\u2551     \u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2554\u2550\u2550\u255d  </gradient>",
                g + "  \u2588\u2588\u2551     \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2551  \u2588\u2588\u2551\u2588\u2588\u2551  \u2588\u2588\u2551\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557</gradient>",
                g + "  \u255a\u2550\u255d     \u255a\u2550\u2550\u2550\u2550\u2550\u2550\u255d\u255a\u2550\u255d  \u255a\u2550\u255d\u255a\u2550\u255d  \u255a\u2550\u255d\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u255d</gradient>",
                "<gray>            T O K E N S  <dark_gray>|  <white>v" + getDescription().getVersion(),
                "",
                "<gray>  Developed by " + g + "<bold>Lumen Works</bold></gradient>",
                "",
                row("Server", Bukkit.getName() + " " + dev.ixdaren.flaretokens.util.Ver.text()
                        + " <dark_gray>\u00b7 <gray>Java <white>" + System.getProperty("java.version", "?")),
                row("Storage", tokens.storage().type() + (tokens.shared()
                        ? " <dark_gray>(<gray>network: <white>" + tokens.serverName() + "<dark_gray>)" : "")
                        + " <dark_gray>\u00b7 <white>" + Num.commas(tokens.accounts()) + " <gray>accounts"),
                row("Setup", "language <white>" + getConfig().getString("language", "en")
                        + " <dark_gray>\u00b7 <white>" + menus.size() + " <gray>shops <dark_gray>\u00b7 <gray>drops "
                        + (drops.enabled() ? "<green>on" : "<white>off")),
                row("Features", features()),
                row("Plugins", hook("PlaceholderAPI", papi) + "  " + hook("Vault", vault) + "  "
                        + hook("LuckPerms", Bukkit.getPluginManager().isPluginEnabled("LuckPerms"))
                        + "  " + hook("FlareCore", Bukkit.getPluginManager().isPluginEnabled("FlareCore"))),
                row("Commands", "/tokens <dark_gray>\u00b7 <white>/flaretokens <dark_gray>\u00b7 <gray>admin menu <white>/tokens settings"),
                row("Guide", "<#b57bff>docs.example/wiki/flaretokens"),
                "<gray>  Enabled in <white>" + ms + "ms",
                ""
        };
        // Each line is converted by Text.console before it goes to the console sender.
        for (String line : lines) Bukkit.getConsoleSender().sendMessage(Text.console(line));
    }

    /** Lazily created on first use. */
    public synchronized WebEditor web() {
        // Synchronized so that two threads asking at once still share a single WebEditor.
        if (webEditor == null) webEditor = new WebEditor(this);
        return webEditor;
    }

    /**
     * Plain accessors. Before a successful enable, or after an early return, they can return null.
     */
    public Lang lang() { return lang; }
    public TokenManager tokens() { return tokens; }
    public EditorStash editorStash() { return editorStash; }
    public MenuManager menus() { return menus; }
    public Cheques cheques() { return cheques; }
    public Drops drops() { return drops; }
    public Sales sales() { return sales; }
    public Boosters boosters() { return boosters; }
    public Visuals visuals() { return visuals; }
    public Social social() { return social; }
    public Economy economy() { return economy; }
    public DynamicPrices prices() { return prices; }
    public Quests quests() { return quests; }

    /**
     * Unlike the other features, this one is built in the field initializer with the plugin
     * instance, so it already exists when startTasks schedules its heartbeat.
     */
    private final dev.ixdaren.flaretokens.feature.Network network =
            new dev.ixdaren.flaretokens.feature.Network(this);

    public dev.ixdaren.flaretokens.feature.Network network() { return network; }
    public Seasons seasons() { return seasons; }
    public Daily daily() { return daily; }
    public DiscordWebhook discord() { return discord; }
    public Playtime playtime() { return playtime; }
    public Showcase showcase() { return showcase; }
    public ChatInput chatInput() { return chatInput; }
    public UpdateChecker updates() { return updates; }

    /** Warns once when /tokens belongs to another plugin. */
    private void checkTokensCommand() {
        // Any error is swallowed, since this check only produces a warning.
        try {
            // Looks up the command that /tokens currently resolves to. It runs delayed so commands
            // from plugins that enable later are already registered.
            org.bukkit.command.PluginCommand owner = getServer().getPluginCommand("tokens");
            // Nothing to report when /tokens is free or is ours, for example as an alias of
            // flaretokens.
            if (owner == null || owner.getPlugin() == this) return;
            String other = owner.getPlugin().getName();
            getLogger().warning("/tokens belongs to " + other
                    + ": players get that command. FlareTokens still works with /flaretokens. After importing (/flaretokens import "
                    + other.toLowerCase(java.util.Locale.ROOT) + "), remove " + other
                    + " to give /tokens back to FlareTokens.");
        } catch (Throwable ignored) {
        }
    }
}
