// Stand-in of the Paper 1.21 server API type org.bukkit.UnsafeValues: only the members FlareTokens calls.
package org.bukkit;

import org.bukkit.advancement.Advancement;

public interface UnsafeValues {
    Advancement loadAdvancement(NamespacedKey p0, String p1);
    boolean removeAdvancement(NamespacedKey p0);
}
