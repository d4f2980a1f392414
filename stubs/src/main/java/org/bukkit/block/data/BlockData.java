// Stand-in of the Paper 1.21 server API type org.bukkit.block.data.BlockData: the data of a block (for crops, their age).
package org.bukkit.block.data;

public interface BlockData {
}
