// Stand-in of the Paper 1.21 server API type org.bukkit.block.Sign: only the members FlareTokens calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface Sign extends BlockState, PersistentDataHolder {
    String getLine(int p0);
}
