// Stands in for Paper's offline player record: a name and UUID the server has seen, with operator status and the nodes a permissions plugin gave it (kept in players.yml).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    final String name;
    volatile boolean op;
    /** The inventory the player had when leaving, given back on the next join (as a server's player data). */
    org.bukkit.inventory.ItemStack[] inventory;
    /** Set by the `perm` console line, as a permissions plugin would. */
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public boolean isOp() { return op; }

    @Override
    public void setOp(boolean value) {
        op = value;
        server.savePlayers();
    }

    @Override
    public Location getLocation() {
        Player p = server.getPlayer(id);
        return p == null ? null : p.getLocation();
    }

    synchronized Map<String, Boolean> permissions() { return new LinkedHashMap<>(permissions); }

    synchronized void grant(String node, boolean value) { permissions.put(node.toLowerCase(java.util.Locale.ROOT), value); }

    @Override
    public boolean equals(Object o) { return o instanceof StandInOfflinePlayer && ((StandInOfflinePlayer) o).id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return "StandInOfflinePlayer[UUID=" + id + "]"; }
}
