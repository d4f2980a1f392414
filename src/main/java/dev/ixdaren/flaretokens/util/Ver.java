/*
 * Reads Bukkit's version string once when the class loads and keeps major, minor and patch numbers
 * as constants. Any part that cannot be parsed keeps its default from 1.21.0. The comparison
 * helpers build on these numbers to answer feature checks.
 */
package dev.ixdaren.flaretokens.util;

import org.bukkit.Bukkit;

/**
 * The running server version, parsed once from the Bukkit version string
 * (1.21.0 when it cannot be read).
 */
public final class Ver {

    /**
     * Final and set only in the static block below, so they never change after class load.
     */
    private static final int major, minor, patch;
    static {
        // Values parsed before an exception are kept. For "1.x", major becomes 1, the second part
        // throws, and minor stays 21.
        int ma = 1, mi = 21, pa = 0;
        try {
            String v = Bukkit.getBukkitVersion(); // "1.21.8-R0.1-SNAPSHOT" or "1.21"
            int dash = v.indexOf('-');
            // "1.21.8-R0.1-SNAPSHOT" is cut at the first dash to "1.21.8".
            if (dash > 0) v = v.substring(0, dash);
            String[] p = v.split("\\.");
            // Non-digits are removed from each part before parsing, so stray letters do not stop a
            // number from being read.
            ma = Integer.parseInt(p[0].replaceAll("\\D", ""));
            if (p.length > 1) mi = Integer.parseInt(p[1].replaceAll("\\D", ""));
            if (p.length > 2) pa = Integer.parseInt(p[2].replaceAll("\\D", ""));
        } catch (Throwable ignored) {}
        major = ma; minor = mi; patch = pa;
    }

    private Ver() {}

    /** 1.minor or newer? */
    public static boolean atLeast(int min) { return major > 1 || minor >= min; }

    /** 1.minor.patch or newer? */
    public static boolean atLeast(int min, int pat) {
        // Any major version above 1 counts as newer than every 1.x version.
        if (major > 1) return true;
        // With minor 21 and patch 4, atLeast(21, 5) is false and atLeast(20, 9) is true.
        return minor > min || (minor == min && patch >= pat);
    }

    /** Hex colours are supported (1.16+). */
    public static boolean hex() { return atLeast(16); }

    /** 1.13 or newer. */
    public static boolean flat() { return atLeast(13); }

    /** The detected version as {@code major.minor[.patch]}. */
    public static String text() { return major + "." + minor + (patch > 0 ? "." + patch : ""); }
}
