// Stand-in of the Paper 1.21 server API type org.bukkit.event.block.Action: only the members FlareTokens calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK;
}
