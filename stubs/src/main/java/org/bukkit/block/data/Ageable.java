// Stand-in of the Paper 1.21 server API type org.bukkit.block.data.Ageable: the data of a block that grows (crops), with its age.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    int getMaximumAge();
}
