// Stand-in of the FlareCore plugin (the maker's menu-skin and resource-pack toolkit): registers a plain dev.ixdaren.flarecore.api.FlareCoreApi. Menus and windows are ordinary inventories whose title carries the skin glyph; the pack is every plugin's part folder under plugins/FlareCore/pack/, zipped into plugins/FlareCore/pack.zip; `flare skin <off|auto|status>` switches (or shows) a player's own view.
package standin.plugins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.ixdaren.flarecore.api.FlareCoreApi;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class FlareCore extends JavaPlugin implements FlareCoreApi, Listener {
    /** The players' pack state; the stand-in's players have no client, so a pack sent counts as loaded at once. */
    private final Map<UUID, PackState> states = new ConcurrentHashMap<>();
    /** Players who turned the skins off for themselves (`flare skin off`). */
    private final Set<UUID> plain = ConcurrentHashMap.newKeySet();
    /** Players who got a preview pack instead of the server's. */
    private final Set<UUID> previews = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(FlareCoreApi.class, this, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getCommandMap().register("flarecore", new Command("flare") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                skinCommand(sender, label, args);
                return true;
            }
        });
    }

    /** flare skin <off|auto|status>: the player's own choice of plain or drawn menus, or what it is now. */
    private void skinCommand(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player) || args.length != 2 || !args[0].equalsIgnoreCase("skin")
                || !args[1].matches("(?i)off|auto|status")) {
            sender.sendMessage("Usage (as a player): /" + label + " skin <off|auto|status>");
            return;
        }
        UUID id = ((Player) sender).getUniqueId();
        if (args[1].equalsIgnoreCase("off")) plain.add(id);
        else if (args[1].equalsIgnoreCase("auto")) plain.remove(id);
        sender.sendMessage("Menu skins: " + (plain.contains(id) ? "off" : "auto"));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { send(e.getPlayer()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        states.remove(e.getPlayer().getUniqueId());
        if (previews.remove(e.getPlayer().getUniqueId())) preview(e.getPlayer()).delete();
    }

    // ---- skins ----

    @Override public int apiVersion() { return 3; }

    @Override public int skinFormat() { return 2; }

    @Override public void registerSkins(Plugin plugin) { getLogger().info("Drawing the menu skins of " + plugin.getName()); }

    @Override public void unregisterSkins(Plugin plugin) { getLogger().info("No longer drawing the menu skins of " + plugin.getName()); }

    @Override
    public boolean seesSkins(Player player) {
        return !plain.contains(player.getUniqueId()) && packState(player) == PackState.LOADED;
    }

    /** The title draws its own glyph in front of the text; the plugin owns no font rows. */
    @Override public boolean ownFont() { return false; }

    @Override
    public Inventory createMenu(InventoryHolder holder, int size, String glyph, String legacyTitle) {
        return Bukkit.createInventory(holder, size, legacyTitle(glyph, legacyTitle));
    }

    /** A hopper, dropper, furnace, crafting or brewing window; null for a window it cannot make. */
    @Override
    public Inventory createWindow(InventoryHolder holder, String window, String glyph, String title) {
        InventoryType type;
        try {
            type = "crafting".equals(window) ? InventoryType.WORKBENCH : InventoryType.valueOf(window.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return Bukkit.createInventory(holder, type, windowTitle(window, glyph, title));
    }

    /** The glyph in white (so the picture keeps its colours), then the title as given. */
    @Override
    public String legacyTitle(String glyph, String legacyTitle) { return "\u00a7f" + glyph + "\u00a7r" + legacyTitle; }

    @Override
    public String windowTitle(String window, String glyph, String title) { return legacyTitle(glyph, title); }

    // ---- the pack ----

    private File packs() { return new File(getDataFolder(), "pack"); }

    private File zip() { return new File(getDataFolder(), "pack.zip"); }

    private File preview(Player p) { return new File(getDataFolder(), "previews/" + p.getUniqueId() + ".zip"); }

    @Override
    public PackState packState(Player player) { return states.getOrDefault(player.getUniqueId(), PackState.NONE); }

    /** "none" before a pack is built, "empty" for a pack with no files of the plugins, else "send": sent to each player who joins. */
    @Override
    public String packMode() {
        if (!zip().isFile()) return "none";
        return files().isEmpty() ? "empty" : "send";
    }

    @Override
    public String delivery() { return zip().isFile() ? "send" : "none"; }

    /** A file of a part changed after the last build. */
    @Override
    public String packProblem() {
        File zip = zip();
        if (!zip.isFile() || !packs().isDirectory()) return null;
        try (Stream<Path> all = Files.walk(packs().toPath())) {
            return all.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith("."))
                    .anyMatch(f -> f.toFile().lastModified() > zip.lastModified())
                    ? "files in " + packs() + " changed after the pack was built: rebuild it" : null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** The plugin's own part of the pack. */
    @Override
    public File packFolder(Plugin plugin) {
        File dir = new File(packs(), plugin.getName());
        dir.mkdirs();
        return dir;
    }

    @Override
    public void rebuildPack() {
        try {
            build();
            for (Player p : Bukkit.getOnlinePlayers()) if (!previews.contains(p.getUniqueId())) send(p);
        } catch (IOException e) {
            getLogger().warning("Could not build the pack: " + e);
        }
    }

    @Override
    public void setupPack(Consumer<String> report) {
        try {
            report.accept("Building the pack from " + packs());
            String sha1 = build();
            report.accept("Wrote " + zip() + " (" + files().size() + " files, sha1 " + sha1 + ")");
            int sent = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!previews.contains(p.getUniqueId())) {
                    send(p);
                    sent++;
                }
            }
            report.accept("Sent the pack to " + sent + " player" + (sent == 1 ? "" : "s") + "; it goes to everyone who joins");
        } catch (IOException e) {
            report.accept("Could not build the pack: " + e);
        }
    }

    /** The server's pack with the given files over it, sent to this player alone. */
    @Override
    public String previewPack(Player player, Plugin plugin, Map<String, byte[]> files) {
        if (!player.isOnline()) return player.getName() + " is not online";
        Map<String, byte[]> all = files();
        all.putAll(files);
        try {
            File out = preview(player);
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), zip(all));
        } catch (IOException e) {
            return "Could not build the preview pack: " + e.getMessage();
        }
        previews.add(player.getUniqueId());
        states.put(player.getUniqueId(), PackState.LOADED);
        return null;
    }

    @Override
    public void endPreview(Player player) {
        if (!previews.remove(player.getUniqueId())) return;
        preview(player).delete();
        send(player);
    }

    /** Sends the server's pack, if one is built, to the player. */
    private void send(Player p) { states.put(p.getUniqueId(), zip().isFile() ? PackState.LOADED : PackState.NONE); }

    /** Zips every part into pack.zip; returns its SHA-1. */
    private synchronized String build() throws IOException {
        byte[] bytes = zip(files());
        Files.write(zip().toPath(), bytes);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The files of all parts by their path in the pack, the parts merged in name order; files starting with a dot are the parts' own notes. */
    private Map<String, byte[]> files() {
        Map<String, byte[]> out = new TreeMap<>();
        File[] parts = packs().listFiles(File::isDirectory);
        if (parts == null) return out;
        java.util.Arrays.sort(parts);
        for (File part : parts) {
            try (Stream<Path> all = Files.walk(part.toPath())) {
                for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                    if (f.getFileName().toString().startsWith(".")) continue;
                    out.put(part.toPath().relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
                }
            } catch (IOException e) {
                getLogger().warning("Could not read the pack part " + part + ": " + e);
            }
        }
        return out;
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (!files.containsKey("pack.mcmeta")) {
                zip.putNextEntry(new ZipEntry("pack.mcmeta"));
                zip.write("{\"pack\":{\"pack_format\":46,\"description\":\"FlareCore\"}}".getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
            }
        }
        return bytes.toByteArray();
    }
}
