// Stands in for a Paper 1.21 server (CraftServer and its main loop): plugins, players, commands, the 20-tick main thread and the console lines; everything shown prints as one line.
package standin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import standin.item.StandInInventory;

public class StandInServer implements Server {
    public static final String MINECRAFT = "1.21.11";
    /**
     * One map for every server of a JVM, emptied when a server starts: plugin code caches the map it
     * found (util/Compat), and tests start servers one after another.
     */
    private static final StandInCommandMap COMMANDS = new StandInCommandMap();

    private final File dir;
    private final File pluginsFolder;
    /** In-process (tests): time moves only through run, ticks and until. Otherwise 20 ticks a second. */
    private final boolean stepped;
    private final boolean echo;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInOfflinePlayer> known = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;
    private Thread mainThread;
    private long tick;
    private long waitTicks;
    private YamlConfiguration spigotConfig;

    StandInServer(File dir, boolean stepped, boolean echo) {
        this.dir = dir.getAbsoluteFile();
        this.pluginsFolder = new File(this.dir, "plugins");
        this.stepped = stepped;
        this.echo = echo;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            { setLevel(Level.INFO); } // plugins' fine logs stay hidden, as on a server

            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel() == Level.SEVERE ? "ERROR" : r.getLevel() == Level.WARNING ? "WARN" : r.getLevel().getName();
                String head = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())) + " " + level + "]: ";
                StringBuilder text = new StringBuilder(Plain.of(formatter.formatMessage(r)));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                for (String line : text.toString().split("\n", -1)) print(head + line);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    // ---- start, main loop and stop ----

    /** Starts the main thread, which loads and enables the plugins; returns once they are enabled. */
    void start(List<StandInPluginManager.Candidate> found) {
        CountDownLatch enabled = new CountDownLatch(1);
        mainThread = new Thread(() -> {
            try {
                Bukkit.setServer(this);
                COMMANDS.clearCommands();
                VanillaCommands.register(COMMANDS);
                loadPlayers();
                long begin = System.currentTimeMillis();
                logger.info("Starting minecraft server version " + MINECRAFT);
                for (Plugin p : plugins.load(found)) plugins.enablePlugin(p);
                logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.currentTimeMillis() - begin) / 1000.0));
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Encountered an unexpected exception", t);
            } finally {
                enabled.countDown();
            }
            loop();
        }, "Server thread");
        mainThread.start();
        try {
            enabled.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        try {
            while (running) {
                if (stepped) {
                    jobs.take().run();
                    continue;
                }
                long next = System.nanoTime() + 50_000_000L;
                tick();
                if (waitTicks > 0) {
                    waitTicks--;
                } else {
                    // At most one console line is taken a tick, so queued lines spread over
                    // several ticks; a dedicated server runs every pending console command in the
                    // same tick.
                    String line = lines.poll();
                    if (line != null) handle(line);
                }
                for (Runnable job = jobs.poll(); job != null; job = jobs.poll()) job.run();
                long sleep = next - System.nanoTime();
                if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            shutdown();
            stopped.countDown();
        }
    }

    private void tick() {
        tick++;
        scheduler.heartbeat(tick);
        StandInInventory.flushAll();
    }

    private void shutdown() {
        logger.info("Stopping server");
        plugins.disableAll();
        scheduler.shutdown();
        savePlayers();
        online.clear();
        plugins.closeLoaders();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** Ends the main loop (the `stop` line): plugins are disabled, then the main thread ends. */
    void halt() { running = false; }

    /** Queues a console line (standard input); the main thread runs one a tick. */
    void queue(String line) { lines.add(line); }

    /** Holds back the next console line for some ticks (the `wait` line). */
    void pause(long ticks) {
        if (stepped) {
            for (long i = 0; i < ticks; i++) tick();
        } else {
            waitTicks = ticks;
        }
    }

    /** Waits until the main thread has ended. */
    void awaitStop() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void onMain(Runnable job) {
        if (!running) throw new IllegalStateException("The server is stopped");
        FutureTask<Void> task = new FutureTask<>(job, null);
        jobs.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    // ---- for tests: the server in the same JVM ----

    /**
     * Runs a console line on the main thread, then lets the tasks it scheduled for the next tick
     * (and async work on the scheduler's pool) run before returning.
     */
    public void run(String consoleLine) {
        onMain(() -> {
            handle(consoleLine);
            settle();
            StandInInventory.flushAll();
        });
    }

    /** Advances the clock by n ticks, running what is due in each. */
    public void ticks(int n) {
        onMain(() -> {
            for (int i = 0; i < n; i++) {
                tick();
                scheduler.awaitAsync(2000);
            }
        });
    }

    /**
     * Ticks until the condition holds, at most maxTicks; work on other threads (a plugin's own
     * database thread) gets a few milliseconds between ticks. Tells whether it holds.
     */
    public boolean until(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            ticks(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Every printed line since the start or the last clear(), in order. */
    public List<String> output() { return output; }

    /** Disables the plugins and ends the main thread; a server for another test can start then. */
    public void stop() {
        if (stepped) jobs.add(this::halt);
        else halt();
        awaitStop();
    }

    private void settle() {
        for (int i = 0; i < 200; i++) {
            scheduler.awaitAsync(5000);
            if (!scheduler.oneShotDue()) return;
            tick();
        }
    }

    // ---- console lines ----

    /** Runs one console line: a stand-in verb (join, as, chat, ...) or else a server command as the console. */
    void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) return;
        int space = line.indexOf(' ');
        String verb = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        // the end of the line is kept as typed: `tab` completes the word after a trailing space
        String rest = space < 0 ? "" : raw.stripLeading().substring(space + 1).stripLeading();
        try {
            Verbs.Verb v = Verbs.get(verb);
            if (v != null) v.run(this, rest);
            else command(console, line.startsWith("/") ? line.substring(1) : line);
        } catch (IllegalArgumentException wrongLine) {
            logger.info(wrongLine.getMessage());
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not run the console line '" + line + "'", t);
        }
    }

    /** Runs a command line for a sender; unknown commands and failures are answered as Paper does. */
    void command(CommandSender sender, String commandLine) {
        try {
            if (!COMMANDS.dispatch(sender, commandLine)) sender.sendMessage(unknownCommand());
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex.getCause() == null ? ex : ex.getCause());
            if (sender instanceof Player) sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
    }

    /** A player's command line as a client sends it: PlayerCommandPreprocessEvent first. */
    void playerCommand(StandInPlayer player, String commandLine) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(player, "/" + commandLine);
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        logger.info(player.getName() + " issued server command: " + e.getMessage());
        command(e.getPlayer(), e.getMessage().substring(1));
    }

    /** A chat line from the main thread: a command when it starts with "/", else AsyncPlayerChatEvent (fired on the pool when async) and the message to its recipients. */
    void chat(StandInPlayer player, String message, boolean async) {
        if (message.startsWith("/")) {
            playerCommand(player, message.substring(1));
            return;
        }
        Runnable fire = () -> {
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(async, player, message, new java.util.LinkedHashSet<>(getOnlinePlayers()));
            plugins.callEvent(e);
            if (e.isCancelled()) return;
            // The player's name fills the first format slot here, while CraftBukkit formats the
            // chat line with the player's display name.
            String text = String.format(e.getFormat(), e.getPlayer().getName(), e.getMessage());
            logger.info(Plain.of(text));
            for (Player p : e.getRecipients()) p.sendMessage(text);
        };
        if (async) scheduler.async(fire);
        else fire.run();
    }

    void join(String name) {
        if (getPlayerExact(name) != null) {
            logger.info(name + " is online already");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInOfflinePlayer record = known.computeIfAbsent(id, k -> new StandInOfflinePlayer(this, k, name));
        StandInPlayer player = new StandInPlayer(this, record);
        if (record.inventory != null) player.getInventory().setContents(record.inventory);
        online.put(id, player);
        savePlayers();
        logger.info(name + " joined the game");
        PlayerJoinEvent e = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        plugins.callEvent(e);
        if (e.getJoinMessage() != null && !e.getJoinMessage().isEmpty()) {
            for (Player p : getOnlinePlayers()) p.sendMessage(e.getJoinMessage());
        }
    }

    void quit(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            logger.info(name + " is not online");
            return;
        }
        PlayerQuitEvent e = new PlayerQuitEvent(player, "\u00a7e" + name + " left the game");
        plugins.callEvent(e);
        known.get(player.getUniqueId()).inventory = player.getInventory().getContents();
        online.remove(player.getUniqueId());
        logger.info(name + " left the game");
        if (e.getQuitMessage() != null && !e.getQuitMessage().isEmpty()) {
            for (Player p : getOnlinePlayers()) p.sendMessage(e.getQuitMessage());
        }
        savePlayers();
    }

    /** The record of a player by name: known (online or not), else a new one with the offline-mode UUID. */
    StandInOfflinePlayer record(String name) {
        for (StandInOfflinePlayer r : known.values()) {
            if (r.getName().equalsIgnoreCase(name)) return r;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return known.computeIfAbsent(id, k -> new StandInOfflinePlayer(this, k, name));
    }

    // ---- output ----

    void print(String line) {
        output.add(line);
        if (echo) System.out.println(line);
    }

    /** A console message, as the server log shows it. */
    void console(String text) { logger.info(text); }

    /** What a player is shown: "[Name] text", or "[Name] (title) text" for titles and action bars. */
    void show(Player player, String kind, String text) {
        for (String line : text.split("\n", -1)) print("[" + player.getName() + "] " + (kind == null ? "" : "(" + kind + ") ") + line);
    }

    private String unknownCommand() {
        return spigot().getConfig().getString("messages.unknown-command", "Unknown command. Type \"/help\" for help.");
    }

    // ---- players kept in players.yml ----

    private File playersFile() { return new File(dir, "players.yml"); }

    private void loadPlayers() {
        File f = playersFile();
        if (!f.isFile()) return;
        try (Reader in = new FileReader(f, StandardCharsets.UTF_8)) {
            Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            if (!(data instanceof Map)) return;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                if (!(e.getValue() instanceof Map)) continue;
                Map<?, ?> m = (Map<?, ?>) e.getValue();
                UUID id = UUID.fromString(e.getKey().toString());
                StandInOfflinePlayer r = new StandInOfflinePlayer(this, id, String.valueOf(m.get("name")));
                r.op = Boolean.TRUE.equals(m.get("op"));
                if (m.get("permissions") instanceof Map) {
                    for (Map.Entry<?, ?> p : ((Map<?, ?>) m.get("permissions")).entrySet()) r.grant(p.getKey().toString(), Boolean.TRUE.equals(p.getValue()));
                }
                known.put(id, r);
            }
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.WARNING, "Could not read " + f, ex);
        }
    }

    synchronized void savePlayers() {
        Map<String, Object> data = new LinkedHashMap<>();
        for (StandInOfflinePlayer r : known.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", r.getName());
            m.put("op", r.isOp());
            m.put("permissions", r.permissions());
            data.put(r.getUniqueId().toString(), m);
        }
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dir.mkdirs();
        try (Writer out = new FileWriter(playersFile(), StandardCharsets.UTF_8)) {
            new Yaml(o).dump(data, out);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not save " + playersFile(), ex);
        }
    }

    // ---- package access for the stand-in ----

    StandInScheduler scheduler() { return scheduler; }
    StandInPluginManager plugins() { return plugins; }
    File pluginsFolder() { return pluginsFolder; }

    // ---- Server ----

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "git-Paper-standin (MC: " + MINECRAFT + ")"; }
    @Override public String getBukkitVersion() { return MINECRAFT + "-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        StandInOfflinePlayer r = known.get(id);
        return r != null ? r : new StandInOfflinePlayer(this, id, null);
    }

    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }
    /** Offline mode: UUIDs come from the names, as on a server without Mojang logins. */
    @Override public boolean getOnlineMode() { return false; }
    /**
     * Always 25565 here, whatever the folder's server.properties says; a real server returns the
     * port it is configured to bind.
     */
    @Override public int getPort() { return 25565; }
    @Override public File getUpdateFolderFile() { return new File(pluginsFolder, "update"); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public StandInMessenger getMessenger() { return messenger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public boolean isGlobalTickThread() { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    @Override public StandInCommandMap getCommandMap() { return COMMANDS; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command c = COMMANDS.getCommand(name);
        return c instanceof PluginCommand ? (PluginCommand) c : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (COMMANDS.dispatch(sender, commandLine)) return true;
        sender.sendMessage(unknownCommand());
        return false;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Does nothing in this stub; a real server passes the message on to the online players that
     * have registered the channel.
     */
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) { }

    /** The server as an audience: every player and the console. */
    @Override
    public void sendMessage(Component message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    private final Server.Spigot spigot = new Server.Spigot() {
        /** spigot.yml of the server folder, or the two settings the plugin reads, with Spigot's values. */
        @Override
        public synchronized YamlConfiguration getConfig() {
            if (spigotConfig == null) {
                File f = new File(dir, "spigot.yml");
                spigotConfig = f.isFile() ? YamlConfiguration.loadConfiguration(f) : new YamlConfiguration();
                if (!spigotConfig.isSet("messages.unknown-command")) spigotConfig.set("messages.unknown-command", "Unknown command. Type \"/help\" for help.");
                if (!spigotConfig.isSet("settings.bungeecord")) spigotConfig.set("settings.bungeecord", false);
            }
            return spigotConfig;
        }
    };

    @Override public Server.Spigot spigot() { return spigot; }

    // ==== worlds, inventories, boss bars and advancements (issue 9) ====

    private final standin.world.StandInWorld world = new standin.world.StandInWorld("world");
    private final standin.screen.Advancements advancements = new standin.screen.Advancements();

    {
        StandInInventory.printer = (p, line) -> show((Player) p, null, line);
    }

    /**
     * Only the single world named "world" exists here, and its name must match with exact case; a
     * real server looks up every loaded world and ignores case in the name.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, InventoryType.CHEST, size, title == null ? InventoryType.CHEST.getDefaultTitle() : title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        String t = title == null ? type.getDefaultTitle() : title;
        return type == InventoryType.ANVIL ? new StandInInventory.Anvil(owner, t) : new StandInInventory(owner, type, type.getDefaultSize(), t);
    }

    /**
     * The flags are ignored in this stub, while a real server applies them to the new boss bar.
     */
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new standin.screen.StandInBossBar(title, color, style); }
    @Override public Advancement getAdvancement(NamespacedKey key) { return advancements.get(key); }
    @Override public UnsafeValues getUnsafe() { return advancements; }

    /** Prints what a player is shown (for the stand-in's world, windows and screens). */
    public void shown(Player player, String kind, String text) { show(player, kind, text); }

    /** Paper's entity scheduler for an entity of the stand-in's world. */
    public io.papermc.paper.threadedregions.scheduler.EntityScheduler entityScheduler(BooleanSupplier valid) { return scheduler.forEntity(valid); }

    // ==== end of issue-9 members ====
}
