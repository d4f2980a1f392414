// Stands in for Paper's online player (CraftPlayer): what it is shown prints as "[Name] ...", its commands and chat go through the server, its permissions come from plugin.yml defaults, op and the `perm` console line.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

public class StandInPlayer implements Player {
    protected final StandInServer server;
    private final StandInOfflinePlayer record;
    private final Perms perms;
    private final EntityScheduler scheduler;
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) { show(null, Plain.of(component)); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            show(position == ChatMessageType.ACTION_BAR ? "action bar" : null, Plain.of(components));
        }
    };

    StandInPlayer(StandInServer server, StandInOfflinePlayer record) {
        this.server = server;
        this.record = record;
        this.perms = new Perms(server, record::isOp, record::permissions);
        this.scheduler = server.scheduler().forEntity(this::isOnline);
    }

    /** Prints what this player is shown: one "[Name] ..." line per line of text. */
    protected void show(String kind, String text) { server.show(this, kind, text); }

    @Override public String getName() { return record.getName(); }
    @Override public UUID getUniqueId() { return record.getUniqueId(); }
    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public boolean isOp() { return record.isOp(); }
    @Override public void setOp(boolean value) { record.setOp(value); }

    // ---- what the player is shown ----

    @Override public void sendMessage(String message) { show(null, Plain.of(message)); }
    @Override public void sendMessage(Component message) { show(null, Plain.of(message)); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }
    @Override public Player.Spigot spigot() { return spigot; }
    @Override public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null && !Plain.of(title).isBlank()) show("title", Plain.of(title));
        if (subtitle != null && !Plain.of(subtitle).isBlank()) show("subtitle", Plain.of(subtitle));
    }

    // ---- what the player does ----

    /** Says a line in chat, or runs it as a command when it starts with "/". */
    @Override public void chat(String message) { server.chat(this, message, false); }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    @Override public void updateCommands() { }
    @Override public void saveData() { server.savePlayers(); }
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) { show("plugin message " + channel, server.getMessenger().message(source, channel, message)); }
    @Override public boolean canSee(Player other) { return true; }
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565); }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public boolean isValid() { return isOnline(); }

    // ---- permissions ----

    @Override public boolean hasPermission(String name) { return perms.has(name); }
    @Override public boolean isPermissionSet(String name) { return perms.isSet(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perms.attach(plugin, this); }
    @Override public void removeAttachment(PermissionAttachment attachment) { perms.detach(attachment); }
    @Override public void recalculatePermissions() { perms.recalculate(); }

    // ==== inventory, world and entity members (issue 9): the stand-in's world keeps them (standin.world.Body) ====

    /** The player's inventory, cursor, open window, place, game mode, killer, dialog and persistent data. */
    public final standin.world.Body body = new standin.world.Body(this);
    private int level;
    private String customName;
    private final Set<String> tags = new HashSet<>();

    @Override public GameMode getGameMode() { return body.gameMode; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public Location getLocation() { return body.location(); }
    @Override public World getWorld() { return body.location().getWorld(); }

    @Override
    public boolean teleport(Location to) {
        body.teleport(to);
        return true;
    }

    @Override public void setRotation(float yaw, float pitch) { body.rotate(yaw, pitch); }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public boolean isSneaking() { return body.sneaking; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public PlayerInventory getInventory() { return body.inventory; }
    @Override public ItemStack getItemInHand() { return body.inventory.getItemInMainHand(); }
    @Override public void setItemInHand(ItemStack item) { body.inventory.setItemInMainHand(item); }
    @Override public ItemStack getItemOnCursor() { return body.cursor(); }
    @Override public void setItemOnCursor(ItemStack item) { body.cursor(item); }
    @Override public InventoryView getOpenInventory() { return body.view(); }
    @Override public InventoryView openInventory(Inventory inventory) { return body.open(inventory); }
    @Override public void closeInventory() { body.close(); }
    @Override public void updateInventory() { }
    @Override public AdvancementProgress getAdvancementProgress(Advancement advancement) { return standin.screen.Advancements.progress(this, advancement); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return body.data; }
    @Override public void playSound(Location location, String sound, float volume, float pitch) { show("sound", sound); }
    @Override public boolean addPotionEffect(PotionEffect effect, boolean force) { show("effect", effect.toString()); return true; }
    @Override public Player getKiller() { return body.killer; }
    @Override public void setCollidable(boolean collidable) { }
    @Override public void setCustomNameVisible(boolean visible) { }
    @Override public void setGravity(boolean gravity) { }
    @Override public void setInvulnerable(boolean invulnerable) { }
    @Override public void setPersistent(boolean persistent) { }
    @Override public void setSilent(boolean silent) { }
    @Override public void remove() { }

    /** A Paper dialog on the player's screen: it prints, and `dialog <name> <button>` answers it. */
    @Override
    public void showDialog(net.kyori.adventure.dialog.DialogLike dialog) {
        body.dialog = (standin.screen.StandInDialog) dialog;
        body.dialog.show(this);
    }

    @Override
    public void closeDialog() {
        if (body.dialog != null) body.dialog.close(this, body);
    }

    // ==== end of issue-9 members ====

    @Override
    public String toString() { return "StandInPlayer{name=" + getName() + "}"; }
}
