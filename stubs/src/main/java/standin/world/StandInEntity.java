// Stands in for the entities of a Paper world (CraftEntity and its kinds: mobs, armour stands, mannequins, text displays, dropped items): each keeps what is set on it and is valid until removed.
package standin.world;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Transformation;
import standin.StandInServer;
import standin.item.Container;

/**
 * Each setter only stores its value in a field, and most values can't be read back through the
 * entity interfaces. Removing an entity marks it invalid and drops it from its world's entity
 * list. Only text displays, armour stands and mannequins can be created by kind; any other kind
 * gives null.
 */
public class StandInEntity implements org.bukkit.entity.Entity {
    private final EntityType type;
    private final Set<String> tags = new HashSet<>();
    private final Container container = new Container();
    private Location location;
    private EntityScheduler scheduler;
    volatile boolean valid = true;
    String customName;
    boolean customNameVisible, gravity = true, invulnerable, persistent = true, silent;

    StandInEntity(EntityType type, Location at) {
        this.type = type;
        this.location = at.clone();
    }

    /** A new entity of the kind World.spawn is asked for; null for kinds that cannot be spawned so. */
    static StandInEntity of(Class<?> kind, Location at) {
        if (kind == TextDisplay.class) return new Text(at);
        if (kind == ArmorStand.class) return new Stand(at);
        if (kind == Mannequin.class) return new Figure(at);
        return null;
    }

    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isValid() { return valid; }

    @Override
    public void remove() {
        valid = false;
        ((StandInWorld) getWorld()).removed(this);
    }

    /**
     * This always returns true and only loads the target chunk; unlike Bukkit, it never refuses a
     * removed entity or one carrying passengers. Moving to another world changes the location
     * only: the entity stays in the old world's entity list.
     */
    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        ((StandInWorld) to.getWorld()).chunk(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public synchronized EntityScheduler getScheduler() {
        if (scheduler == null) scheduler = ((StandInServer) Bukkit.getServer()).entityScheduler(this::isValid);
        return scheduler;
    }

    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return container; }

    /** The custom name, else the kind ("Zombie"). */
    @Override
    public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    // An entity as a command sender: not an operator, no permissions, messages go nowhere.
    @Override public void sendMessage(String message) { }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change the operator status of an entity"); }
    /**
     * Every permission is denied, including ones whose default is true. Bukkit's entities use the
     * permissions' defaults for a non-operator, so permissions that default to true are granted
     * there.
     */
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isPermissionSet(String name) { return false; }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return new PermissionAttachment(plugin, this); }
    @Override public void removeAttachment(PermissionAttachment attachment) { }
    @Override public void recalculatePermissions() { }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + (customName == null ? "" : " \"" + customName + "\"") + " at " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ() + (valid ? "" : ", removed") + "}"; }

    /** A mob or animal, and the player who killed it. */
    public static class Living extends StandInEntity implements LivingEntity {
        Player killer;
        boolean collidable = true;

        public Living(EntityType type, Location at) { super(type, at); }

        @Override public Player getKiller() { return killer; }
        /**
         * The effect is dropped and true is returned. Bukkit would apply it to the entity.
         */
        @Override public boolean addPotionEffect(PotionEffect effect, boolean force) { return true; }
        @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    }

    /** An armour stand with its looks and armour. */
    public static class Stand extends Living implements ArmorStand {
        boolean arms, basePlate = true, marker, small, visible = true;
        ItemStack helmet, chestplate, leggings, boots, hand;

        Stand(Location at) { super(EntityType.ARMOR_STAND, at); }

        @Override public void setArms(boolean arms) { this.arms = arms; }
        @Override public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
        @Override public void setMarker(boolean marker) { this.marker = marker; }
        @Override public void setSmall(boolean small) { this.small = small; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public void setHelmet(ItemStack item) { helmet = copy(item); }
        @Override public void setChestplate(ItemStack item) { chestplate = copy(item); }
        @Override public void setLeggings(ItemStack item) { leggings = copy(item); }
        @Override public void setBoots(ItemStack item) { boots = copy(item); }
        @Override public void setItemInHand(ItemStack item) { hand = copy(item); }
    }

    /** A mannequin: a player-shaped figure with a skin profile, a description and what it holds. */
    public static class Figure extends Living implements Mannequin, EntityEquipment {
        ResolvableProfile profile;
        Component description = Component.text("NPC");
        boolean immovable;
        ItemStack hand;

        Figure(Location at) { super(EntityType.MANNEQUIN, at); }

        @Override public EntityEquipment getEquipment() { return this; }
        @Override public void setItemInMainHand(ItemStack item) { hand = copy(item); }
        @Override public void setDescription(Component description) { this.description = description; }
        @Override public void setImmovable(boolean immovable) { this.immovable = immovable; }
        @Override public void setProfile(ResolvableProfile profile) { this.profile = profile; }
    }

    /** A text display with its text and looks. */
    public static class Text extends StandInEntity implements TextDisplay {
        String text;
        TextAlignment alignment = TextAlignment.CENTER;
        Color background;
        boolean defaultBackground, seeThrough, shadowed;
        int lineWidth = 200;
        Display.Billboard billboard = Display.Billboard.FIXED;
        Display.Brightness brightness;
        Transformation transformation;
        float viewRange = 1;

        Text(Location at) { super(EntityType.TEXT_DISPLAY, at); }

        @Override public String getText() { return text; }
        @Override public void setText(String text) { this.text = text; }
        @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
        @Override public void setBackgroundColor(Color color) { background = color; }
        @Override public void setDefaultBackground(boolean value) { defaultBackground = value; }
        @Override public void setLineWidth(int width) { lineWidth = width; }
        @Override public void setSeeThrough(boolean value) { seeThrough = value; }
        @Override public void setShadowed(boolean value) { shadowed = value; }
        @Override public void setBillboard(Display.Billboard billboard) { this.billboard = billboard; }
        @Override public void setBrightness(Display.Brightness brightness) { this.brightness = brightness; }
        @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
        @Override public void setViewRange(float range) { viewRange = range; }
    }

    /** An item lying in the world. */
    public static class Dropped extends StandInEntity implements Item {
        private final ItemStack item;

        Dropped(Location at, ItemStack item) {
            super(EntityType.ITEM, at);
            this.item = item;
        }

        @Override public ItemStack getItemStack() { return item; }
    }

    /** Paper's resolvable profile of a mannequin's skin: a name and a UUID, as built. */
    public static final class Profile implements ResolvableProfile, ResolvableProfile.Builder {
        String name;
        UUID uuid;

        @Override public ResolvableProfile.Builder name(String name) { this.name = name; return this; }
        @Override public ResolvableProfile.Builder uuid(UUID uuid) { this.uuid = uuid; return this; }
        @Override public ResolvableProfile build() { return this; }
    }

    static ItemStack copy(ItemStack item) { return item == null ? null : item.clone(); }
}
