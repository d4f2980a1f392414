// Stand-in of the Paper 1.21 server API type org.bukkit.entity.Entity: only the members FlareTokens calls.
package org.bukkit.entity;

import java.util.Set;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    boolean addScoreboardTag(String p0);
    Location getLocation();
    EntityScheduler getScheduler();
    Set<String> getScoreboardTags();
    EntityType getType();
    World getWorld();
    boolean isValid();
    void remove();
    void setCustomNameVisible(boolean p0);
    void setGravity(boolean p0);
    void setInvulnerable(boolean p0);
    void setPersistent(boolean p0);
    void setRotation(float p0, float p1);
    void setSilent(boolean p0);
    boolean teleport(Location p0);
}
