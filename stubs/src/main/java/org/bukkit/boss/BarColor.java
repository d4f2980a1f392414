// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BarColor: the colours of a boss bar.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE;
}
