// Stands in for two of the server's own (vanilla) commands that shops run from the console:
// `xp add|set <player> <amount> levels` and `give <player> <item> [amount]`, registered under "minecraft:".
package standin;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class VanillaCommands {
    private VanillaCommands() { }

    static void register(StandInCommandMap map) {
        map.register("minecraft", new Command("xp", "", "/xp", new java.util.ArrayList<>(List.of("experience"))) {
            { setPermission("minecraft.command.xp"); }

            @Override
            public boolean execute(CommandSender sender, String label, String[] a) {
                if (!testPermission(sender)) return true;
                // Only an exact online name is looked up, where vanilla also takes selectors such
                // as @p and UUIDs.
                Player p = a.length >= 3 ? Bukkit.getPlayerExact(a[1]) : null;
                Integer n = a.length >= 3 ? number(a[2]) : null;
                boolean add = a.length >= 1 && a[0].equalsIgnoreCase("add"), set = a.length >= 1 && a[0].equalsIgnoreCase("set");
                // the stand-in keeps levels only: experience points are not kept
                if ((!add && !set) || n == null || a.length < 4 || !a[3].equalsIgnoreCase("levels")) { sender.sendMessage("Usage: /xp <add|set> <player> <amount> levels"); return true; }
                if (p == null) { sender.sendMessage("No player was found"); return true; }
                p.setLevel(Math.max(0, (add ? p.getLevel() : 0) + n));
                sender.sendMessage((add ? "Gave " + n : "Set " + n) + " experience levels" + (add ? " to " : " on ") + p.getName());
                return true;
            }
        });
        map.register("minecraft", new Command("give") {
            { setPermission("minecraft.command.give"); }

            @Override
            public boolean execute(CommandSender sender, String label, String[] a) {
                if (!testPermission(sender)) return true;
                if (a.length < 2) { sender.sendMessage("Usage: /give <player> <item> [amount]"); return true; }
                Player p = Bukkit.getPlayerExact(a[0]);
                // Vanilla item arguments may carry components in brackets, which make
                // matchMaterial give null here.
                Material m = Material.matchMaterial(a[1].toLowerCase(Locale.ROOT).replace("minecraft:", ""));
                Integer n = a.length >= 3 ? number(a[2]) : Integer.valueOf(1);
                if (p == null) { sender.sendMessage("No player was found"); return true; }
                if (m == null || !m.isItem() || n == null || n < 1) { sender.sendMessage("Unknown item or amount: " + String.join(" ", a)); return true; }
                for (ItemStack rest : p.getInventory().addItem(new ItemStack(m, n)).values()) p.getWorld().dropItemNaturally(p.getLocation(), rest);
                sender.sendMessage("Gave " + n + " [" + m.name() + "] to " + p.getName());
                return true;
            }
        });
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
