// Stands in for a loaded chunk of a Paper world (CraftChunk): its position, its persistent data and the entities standing in it.
package standin.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import standin.item.Container;

public class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x, z;
    private final Container container = new Container();

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public Entity[] getEntities() { return world.entitiesIn(x, z); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return container; }

    @Override
    public String toString() { return "StandInChunk{" + world.getName() + " " + x + "," + z + "}"; }
}
