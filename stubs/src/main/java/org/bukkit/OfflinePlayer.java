// Stand-in of the Paper 1.21 server API type org.bukkit.OfflinePlayer: only the members FlareTokens calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    Location getLocation();
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
