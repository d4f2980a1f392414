// Stand-in of the Vault plugin together with an economy plugin behind it: registers an in-memory net.milkbowl.vault.economy.Economy in the ServicesManager; the console line `money <name> [amount]` shows or sets a player's money.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Verbs;

public final class Vault extends JavaPlugin {
    private static volatile Bank bank;

    static {
        Verbs.register("money", (server, args) -> {
            String[] p = args.trim().split("\\s+");
            if (args.isBlank() || p.length > 2) throw new IllegalArgumentException("Usage: money <name> [amount]");
            Bank b = bank;
            if (b == null) throw new IllegalArgumentException("Vault is not running");
            OfflinePlayer who = PlaceholderAPI.find(p[0]);
            if (who == null) throw new IllegalArgumentException(p[0] + " has never played here");
            if (p.length == 2) b.set(who, Double.parseDouble(p[1]));
            Bukkit.getConsoleSender().sendMessage(who.getName() + " has " + b.format(b.getBalance(who)));
        });
    }

    @Override
    public void onEnable() {
        bank = new Bank();
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() { bank = null; }

    /** The economy: each player's money by UUID, kept while the server runs. */
    static final class Bank implements Economy {
        private final Map<UUID, Double> money = new ConcurrentHashMap<>();

        void set(OfflinePlayer p, double amount) { money.put(p.getUniqueId(), amount); }

        @Override
        public double getBalance(OfflinePlayer p) { return money.getOrDefault(p.getUniqueId(), 0D); }

        @Override
        public boolean has(OfflinePlayer p, double amount) { return getBalance(p) >= amount; }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            double now = getBalance(p);
            // Fails on a negative amount or a short balance; the response carries only its type,
            // while Vault's EconomyResponse also holds the amount, the new balance and an error
            // message.
            if (amount < 0 || now < amount) return new EconomyResponse(ResponseType.FAILURE);
            money.put(p.getUniqueId(), now - amount);
            return new EconomyResponse(ResponseType.SUCCESS);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            double now = getBalance(p);
            if (amount < 0) return new EconomyResponse(ResponseType.FAILURE);
            money.put(p.getUniqueId(), now + amount);
            return new EconomyResponse(ResponseType.SUCCESS);
        }

        @Override
        public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
    }
}
