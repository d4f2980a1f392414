// Stand-in of the Paper 1.21 server API type org.bukkit.block.Block: a position in a world with its type, data and state (implemented by standin.world.StandInBlock).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Location getLocation();
    BlockState getState();
    Material getType();
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getY();
    int getZ();
}
