// Stand-in of the Paper 1.21 server API type org.bukkit.OfflinePlayer: only the members FlareTokens calls.
package org.bukkit;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    Location getLocation();
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
