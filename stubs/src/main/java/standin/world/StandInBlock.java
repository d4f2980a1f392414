// Stands in for a block of a Paper world (CraftBlock): a position whose type, crop age and sign lines the world keeps; signs give a Sign state, crops Ageable data.
package standin.world;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInBlock implements Block {
    /** The blocks that grow, with their last age. */
    static final Map<String, Integer> CROPS = Map.ofEntries(Map.entry("WHEAT", 7), Map.entry("CARROTS", 7), Map.entry("POTATOES", 7),
            Map.entry("BEETROOTS", 3), Map.entry("NETHER_WART", 3), Map.entry("COCOA", 2), Map.entry("SWEET_BERRY_BUSH", 3),
            Map.entry("MELON_STEM", 7), Map.entry("PUMPKIN_STEM", 7), Map.entry("SUGAR_CANE", 15), Map.entry("CACTUS", 15));
    /** Items that place another block than their own (seeds plant crops). */
    static final Map<String, String> PLANTS = Map.of("WHEAT_SEEDS", "WHEAT", "CARROT", "CARROTS", "POTATO", "POTATOES",
            "BEETROOT_SEEDS", "BEETROOTS", "COCOA_BEANS", "COCOA", "SWEET_BERRIES", "SWEET_BERRY_BUSH", "MELON_SEEDS", "MELON_STEM",
            "PUMPKIN_SEEDS", "PUMPKIN_STEM");

    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static boolean isSign(Material m) { return m.name().endsWith("_SIGN"); }

    /** The block an item places. */
    static Material placed(Material item) {
        Material m = Material.getMaterial(PLANTS.getOrDefault(item.name(), item.name()));
        return m == null ? item : m;
    }

    /** Sets the type (a crop at the given age, clamped to its range). */
    public void set(Material type, int age) {
        Integer max = CROPS.get(type.name());
        world.set(x, y, z, type, max == null ? 0 : Math.max(0, Math.min(max, age)));
    }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public BlockData getBlockData() {
        Integer max = CROPS.get(getType().name());
        if (max == null) return new BlockData() { };
        StandInWorld.Data d = world.data(x, y, z);
        return new Crop(d == null ? 0 : d.age, max);
    }

    /** A sign gives its live Sign state; other blocks a state of their type. */
    @Override
    public BlockState getState() {
        StandInWorld.Data d = world.data(x, y, z);
        if (d != null && d.lines != null) return new SignState(d);
        Material type = getType();
        return new BlockState() {
            @Override public String toString() { return "BlockState{" + type + "}"; }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }

    /** A crop's data: its age out of its last age (a copy, as Bukkit's block data is). */
    static final class Crop implements Ageable {
        private final int max;
        private final int age;

        Crop(int age, int max) {
            this.age = age;
            this.max = max;
        }

        @Override public int getAge() { return age; }
        @Override public int getMaximumAge() { return max; }
    }

    /** A sign's lines and persistent data. */
    static final class SignState implements Sign {
        private final StandInWorld.Data data;

        SignState(StandInWorld.Data data) { this.data = data; }

        @Override public String getLine(int index) { return data.lines[index]; }
        @Override public PersistentDataContainer getPersistentDataContainer() { return data.container; }
    }
}
