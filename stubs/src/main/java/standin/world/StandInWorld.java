// Stands in for a Paper server's world (CraftWorld): a flat world of blocks by position, chunks that load when something uses them (ChunkLoadEvent), and the entities in it.
package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import standin.item.Container;

public class StandInWorld implements World {
    /** Chunks this far around a player load with the player (a small view distance). */
    static final int VIEW = 2;

    /** What a block position holds besides the flat ground: its type, a crop's age, a sign's lines and data. */
    static final class Data {
        Material type;
        int age;
        String[] lines;
        Container container;

        Data(Material type) { this.type = type; }
    }

    record Pos(int x, int y, int z) { }

    private final String name;
    private final Container container = new Container();
    private final Map<Long, StandInChunk> chunks = new LinkedHashMap<>();
    private final Map<Pos, Data> blocks = new HashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    /** A world with its spawn chunks (around 0, 0) loaded. */
    public StandInWorld(String name) {
        this.name = name;
        for (int x = -VIEW; x <= VIEW; x++) {
            for (int z = -VIEW; z <= VIEW; z++) chunks.put(key(x, z), new StandInChunk(this, x, z));
        }
    }

    /** Where players start. */
    public Location spawn() { return new Location(this, 0.5, 64, 0.5); }

    // ---- chunks ----

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    /** The chunk, loaded now if it was not (ChunkLoadEvent on the main thread). */
    synchronized StandInChunk chunk(int x, int z) {
        StandInChunk c = chunks.get(key(x, z));
        if (c != null) return c;
        c = new StandInChunk(this, x, z);
        chunks.put(key(x, z), c);
        if (Bukkit.getServer() != null && Bukkit.isPrimaryThread()) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c));
        return c;
    }

    /** Loads the chunks around a place, as a player arriving there does. */
    void loadAround(Location l) {
        int cx = l.getBlockX() >> 4, cz = l.getBlockZ() >> 4;
        for (int x = cx - VIEW; x <= cx + VIEW; x++) {
            for (int z = cz - VIEW; z <= cz + VIEW; z++) chunk(x, z);
        }
    }

    @Override public synchronized Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    @Override public synchronized boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    /** The entities (players too) standing in a chunk. */
    Entity[] entitiesIn(int cx, int cz) {
        List<Entity> in = new ArrayList<>();
        for (Entity e : entities) if (in(e.getLocation(), cx, cz)) in.add(e);
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this && in(p.getLocation(), cx, cz)) in.add(p);
        return in.toArray(new Entity[0]);
    }

    private static boolean in(Location l, int cx, int cz) { return (l.getBlockX() >> 4) == cx && (l.getBlockZ() >> 4) == cz; }

    // ---- blocks ----

    /** Flat ground: bedrock at -64, stone, dirt, grass at 63, air above. */
    private static Material ground(int y) {
        if (y > 63 || y < -64) return Material.AIR;
        if (y == 63) return Material.GRASS_BLOCK;
        if (y >= 60) return Material.DIRT;
        return y == -64 ? Material.BEDROCK : Material.STONE;
    }

    synchronized Data data(int x, int y, int z) { return blocks.get(new Pos(x, y, z)); }

    synchronized Material typeAt(int x, int y, int z) {
        Data d = blocks.get(new Pos(x, y, z));
        return d != null ? d.type : ground(y);
    }

    /** Sets a block; a sign keeps its lines and data only while it stays a sign. */
    synchronized Data set(int x, int y, int z, Material type, int age) {
        Data d = new Data(type);
        d.age = age;
        if (StandInBlock.isSign(type)) {
            Data was = blocks.get(new Pos(x, y, z));
            d.lines = was != null && was.lines != null ? was.lines : new String[] {"", "", "", ""};
            d.container = was != null && was.container != null ? was.container : new Container();
        }
        blocks.put(new Pos(x, y, z), d);
        return d;
    }

    /** Puts back what a position held (a cancelled place). */
    synchronized void restore(int x, int y, int z, Data was) {
        if (was == null) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), was);
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        chunk(x >> 4, z >> 4);
        return new StandInBlock(this, x, y, z);
    }

    // ---- entities ----

    @Override
    public <T> T spawn(Location at, Class<T> type) {
        StandInEntity e = StandInEntity.of(type, at);
        if (e == null) throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        add(e, CreatureSpawnEvent.SpawnReason.CUSTOM);
        return type.cast(e);
    }

    /** Puts an entity into the world; a living one fires CreatureSpawnEvent and stays out (not valid) when it is cancelled. */
    public boolean add(StandInEntity e, CreatureSpawnEvent.SpawnReason reason) {
        Location l = e.getLocation();
        chunk(l.getBlockX() >> 4, l.getBlockZ() >> 4);
        if (e instanceof LivingEntity) {
            CreatureSpawnEvent event = new CreatureSpawnEvent((LivingEntity) e, reason);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                e.valid = false;
                return false;
            }
        }
        entities.add(e);
        return true;
    }

    void removed(StandInEntity e) { entities.remove(e); }

    /** The entities of the world, players left out. */
    public List<StandInEntity> entities() { return entities; }

    @Override
    public Item dropItemNaturally(Location at, ItemStack item) {
        StandInEntity.Dropped d = new StandInEntity.Dropped(at.clone(), item.clone());
        add(d, null);
        return d;
    }

    @Override public String getName() { return name; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return container; }
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) { }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }
}
