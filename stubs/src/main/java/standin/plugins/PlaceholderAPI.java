// Stand-in of the PlaceholderAPI plugin: keeps the registered expansions (me.clip.placeholderapi.*) and answers `papi parse <me|player> <text>` as PlaceholderAPI's own command does.
package standin.plugins;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPI extends JavaPlugin {
    private static volatile PlaceholderAPI instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
        Command papi = new Command("papi") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                parse(sender, label, args);
                return true;
            }
        };
        papi.setPermission("placeholderapi.admin");
        getServer().getCommandMap().register("placeholderapi", papi);
    }

    @Override
    public void onDisable() {
        instance = null;
        expansions.clear();
    }

    /** The running plugin; throws when PlaceholderAPI is left out or disabled. */
    public static PlaceholderAPI running() {
        PlaceholderAPI p = instance;
        if (p == null) throw new IllegalStateException("PlaceholderAPI is not running");
        return p;
    }

    /** Adds the expansion under its lower-cased identifier; false when that identifier is taken. */
    public boolean register(PlaceholderExpansion e) {
        String id = e.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.putIfAbsent(id, e) != null) return false;
        getLogger().info("Successfully registered expansion: " + id + " [" + e.getVersion() + "]");
        return true;
    }

    public PlaceholderExpansion expansion(String identifier) { return expansions.get(identifier.toLowerCase(Locale.ROOT)); }

    /** papi parse <me|player> <text...> */
    private static void parse(CommandSender sender, String label, String[] args) {
        if (instance == null) {
            sender.sendMessage("PlaceholderAPI is disabled");
        } else if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /" + label + " parse <me|player> <text>");
        } else {
            OfflinePlayer target = args[1].equalsIgnoreCase("me") && sender instanceof Player ? (Player) sender : find(args[1]);
            if (target == null) sender.sendMessage("Failed to find player: " + args[1]);
            else sender.sendMessage(me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        }
    }

    /** An online player by exact name, else one who has played here before. */
    static OfflinePlayer find(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(p.getName())) return p;
        }
        return null;
    }
}
