// Stand-in of the Paper 1.21 server API type org.bukkit.block.data.BlockData: the data of a block (its material and, for some, more).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
