// Stand-in of the Paper 1.21 server API type org.bukkit.block.BlockState: only the members FlareTokens calls.
package org.bukkit.block;

public interface BlockState {
}
