// Stand-in of the Paper 1.21 server API type org.bukkit.event.entity.EntityDeathEvent: a living entity dies, with the items it drops.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    protected final LivingEntity entity;
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops) {
        this.entity = what;
        this.drops = drops;
    }

    public LivingEntity getEntity() { return entity; }
    public List<ItemStack> getDrops() { return drops; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
