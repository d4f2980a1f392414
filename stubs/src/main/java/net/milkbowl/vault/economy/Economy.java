// Stand-in of Vault's API type net.milkbowl.vault.economy.Economy: the economy service an economy plugin registers (here standin.plugins.Vault's); only the members FlareTokens calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    String format(double amount);
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
