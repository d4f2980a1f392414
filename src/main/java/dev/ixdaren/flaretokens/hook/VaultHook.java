/*
 * Wraps the Vault Economy service behind static methods that degrade to neutral results when Vault
 * or an economy provider is absent. The provider is looked up lazily and cached in economy. Each
 * public method first calls available, which retries the lookup while none is cached, then
 * delegates to Inner and catches any Throwable. Because only Inner names Vault types, VaultHook
 * itself can load on servers without Vault.
 */
package dev.ixdaren.flaretokens.hook;

import dev.ixdaren.flaretokens.util.Num;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional Vault economy. All Vault types are only touched inside the nested Inner class. */
public final class VaultHook {

    private VaultHook() {
    }

    /** The live Economy service, or null when Vault or an economy plugin is missing. */
    private static Object economy;

    public static void setup() {
        // Cleared first so a failed lookup leaves nothing cached; the plugin check keeps Inner
        // untouched when Vault is not installed.
        economy = null;
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            try {
                economy = Inner.find();
            } catch (final Throwable ignored) {
                // economy stays null
            }
        }
    }

    public static boolean available() {
        // Retries setup on every call while no economy is cached, so a provider registered later
        // is picked up.
        if (economy == null) {
            setup();
        }
        return economy != null;
    }

    public static boolean has(final Player p, final double amount) {
        if (!available()) {
            return false;
        }
        try {
            return Inner.has(economy, p, amount);
        } catch (final Throwable ex) {
            return false;
        }
    }

    /**
     * Unlike take, it neither checks funds first nor reports the transaction result.
     */
    public static void withdraw(final Player p, final double amount) {
        if (!available()) {
            return;
        }
        try {
            Inner.withdraw(economy, p, amount);
        } catch (final Throwable ignored) {
            // best effort
        }
    }

    /**
     * Succeeds only if the balance covers amount and the withdrawal reports success.
     */
    public static boolean take(final Player p, final double amount) {
        if (!available()) {
            return false;
        }
        try {
            return Inner.take(economy, p, amount);
        } catch (final Throwable ex) {
            return false;
        }
    }

    public static double balance(final Player p) {
        if (!available()) {
            return 0D;
        }
        try {
            return Inner.balance(economy, p);
        } catch (final Throwable ex) {
            return 0D;
        }
    }

    public static String format(final double amount) {
        if (available()) {
            try {
                return Inner.format(economy, amount);
            } catch (final Throwable ignored) {
                // falls back below
            }
        }
        // Fallback when no provider formats the amount: whole amounts use Num.commas, others get
        // two decimals with grouping, so 1234.5 becomes 1,234.50.
        return amount == Math.floor(amount) ? Num.commas((long) amount)
                : String.format(Locale.ROOT, "%,.2f", amount);
    }

    public static boolean deposit(final Player p, final double amount) {
        if (!available()) {
            return false;
        }
        try {
            return Inner.deposit(economy, p, amount);
        } catch (final Throwable ex) {
            return false;
        }
    }

    public static void set(final Player p, final double amount) {
        if (!available()) {
            return;
        }
        try {
            // Moves the balance by the difference: with 100 held and a target of 40, 60 is
            // withdrawn; equal amounts do nothing.
            final double now = Inner.balance(economy, p);
            if (now > amount) {
                Inner.withdraw(economy, p, now - amount);
            } else if (now < amount) {
                Inner.deposit(economy, p, amount - now);
            }
        } catch (final Throwable ignored) {
            // best effort
        }
    }

    /**
     * Nested so Economy is only resolved when Inner is first used, which happens only after the
     * Vault plugin check passes.
     */
    private static final class Inner {
        static Object find() {
            final RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager()
                    .getRegistration(Economy.class);
            // null when Vault is installed but no economy plugin has registered the service.
            return rsp == null ? null : rsp.getProvider();
        }

        static boolean has(final Object eco, final Player p, final double a) {
            return ((Economy) eco).has(p, a);
        }

        static void withdraw(final Object eco, final Player p, final double a) {
            ((Economy) eco).withdrawPlayer(p, a);
        }

        static boolean take(final Object eco, final Player p, final double a) {
            final Economy e = (Economy) eco;
            return e.has(p, a) && e.withdrawPlayer(p, a).transactionSuccess();
        }

        static String format(final Object eco, final double a) {
            return ((Economy) eco).format(a);
        }

        static boolean deposit(final Object eco, final Player p, final double a) {
            return ((Economy) eco).depositPlayer(p, a).transactionSuccess();
        }

        static double balance(final Object eco, final Player p) {
            return ((Economy) eco).getBalance(p);
        }
    }
}
