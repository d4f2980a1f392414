// Stand-in of the Paper 1.21 server API type org.bukkit.World: only the members FlareTokens calls.
package org.bukkit;

import net.kyori.adventure.audience.Audience;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface World extends Audience, PersistentDataHolder, PluginMessageRecipient, RegionAccessor, WorldInfo {
    Item dropItemNaturally(Location p0, ItemStack p1);
    Chunk[] getLoadedChunks();
    org.bukkit.block.Block getBlockAt(int x, int y, int z);
    boolean isChunkLoaded(int p0, int p1);
}
