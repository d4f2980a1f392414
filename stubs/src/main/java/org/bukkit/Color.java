// Stand-in of the Paper 1.21 server API type org.bukkit.Color: an ARGB colour.
package org.bukkit;

/**
 * Bukkit's named colour constants and per-channel methods such as getRed are absent here.
 */
public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int argb) { return new Color(argb); }

    public static Color fromRGB(int rgb) {
        if ((rgb >>> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    public int asARGB() { return argb; }

    @Override
    public boolean equals(Object o) { return o instanceof Color && ((Color) o).argb == argb; }

    @Override
    public int hashCode() { return argb; }

    @Override
    public String toString() { return "Color:[argb0x" + Integer.toHexString(argb).toUpperCase() + "]"; }
}
