// Stand-in of the Paper 1.21 server API type org.bukkit.Chunk: only the members FlareTokens calls.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    Entity[] getEntities();
    World getWorld();
    int getX();
    int getZ();
}
