// Stand-in of the Paper 1.21 server API type org.bukkit.inventory.meta.SkullMeta: only the members FlareTokens calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    String getOwner();
    boolean setOwner(String p0);
    boolean setOwningPlayer(OfflinePlayer p0);
}
