// Stand-in of the Paper 1.21 server API type org.bukkit.boss.BarStyle: the looks of a boss bar (solid or in segments).
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20;
}
