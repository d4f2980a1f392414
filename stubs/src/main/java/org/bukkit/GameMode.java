// Stand-in of the Paper 1.21 server API type org.bukkit.GameMode: only the members FlareTokens calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR;
}
