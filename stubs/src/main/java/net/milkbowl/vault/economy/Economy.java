// Stand-in of the Paper 1.21 server API type net.milkbowl.vault.economy.Economy: only the members FlareTokens calls.
package net.milkbowl.vault.economy;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.OfflinePlayer;

public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer p0, double p1);
    String format(double p0);
    double getBalance(OfflinePlayer p0);
    boolean has(OfflinePlayer p0, double p1);
    EconomyResponse withdrawPlayer(OfflinePlayer p0, double p1);
}
