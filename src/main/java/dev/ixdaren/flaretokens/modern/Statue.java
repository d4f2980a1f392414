/*
 * Spawns a statue entity: an inert Mannequin with a player skin and an optional item in its main
 * hand. spawn sets the entity flags, then delegates the skin to profile, then hides the
 * description. Both the skin and the description step branch on the caller's paper flag. Off
 * Paper, both go through reflection, and any failure is ignored, leaving the default look.
 */
package dev.ixdaren.flaretokens.modern;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.ItemStack;

// Statues: invulnerable, no-gravity, silent, non-persistent Mannequins wearing a player's profile
// and one held item. On Paper the profile and description use the direct API; otherwise they are
// set reflectively and the caller passes the mode.
public final class Statue {

    private Statue() {
    }

    public static Entity spawn(Location at, UUID skinId, String skinName, ItemStack hand,
                               String scoreboardTag, boolean paper) {
        Mannequin m = at.getWorld().spawn(at, Mannequin.class);
        m.setPersistent(false); // never saved with the world
        m.addScoreboardTag(scoreboardTag);
        m.setInvulnerable(true);
        m.setSilent(true);
        m.setGravity(false);
        m.setCollidable(false);
        m.setRotation(at.getYaw(), 0);
        m.setImmovable(true);
        // A null item or null equipment leaves the hand empty.
        if (hand != null && m.getEquipment() != null) {
            m.getEquipment().setItemInMainHand(hand);
        }
        profile(m, skinId, skinName, paper);
        if (paper) {
            // On Paper the description is cleared directly; otherwise it is hidden by calling
            // setHideDescription(true) reflectively through call.
            m.setDescription(null);
        } else {
            call(m, "setHideDescription", boolean.class, true);
        }
        return m;
    }

    public static void profile(Entity e, UUID skinId, String skinName, boolean paper) {
        if (!(e instanceof Mannequin)) return;
        Mannequin m = (Mannequin) e;
        if (paper) {
            ResolvableProfile.Builder b = ResolvableProfile.resolvableProfile();
            // A name is set only when it is 1 to 16 letters, digits or underscores; otherwise only
            // the UUID identifies the skin, and with both null the profile is empty.
            if (skinName != null && skinName.matches("[A-Za-z0-9_]{1,16}")) b.name(skinName);
            if (skinId != null) b.uuid(skinId);
            m.setProfile(b.build());
        } else {
            try {
                // Creates a profile through Bukkit.createPlayerProfile(UUID, String) and applies
                // it with setPlayerProfile; any missing method or invalid argument is swallowed
                // and the skin stays unchanged.
                Object profile = Bukkit.class.getMethod("createPlayerProfile", UUID.class, String.class)
                        .invoke(null, skinId, skinName);
                m.getClass().getMethod("setPlayerProfile", Class.forName("org.bukkit.profile.PlayerProfile"))
                        .invoke(m, profile);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void call(Object target, String method, Class<?> type, Object arg) {
        try {
            // getMethod finds only public methods whose parameter type matches exactly; a missing
            // method or a throw from the call is silently ignored.
            target.getClass().getMethod(method, type).invoke(target, arg);
        } catch (Throwable ignored) {
        }
    }
}
