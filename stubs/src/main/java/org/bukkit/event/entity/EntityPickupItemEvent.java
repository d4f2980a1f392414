// Stand-in of the Paper 1.21 server API type org.bukkit.event.entity.EntityPickupItemEvent: only the members FlareTokens calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, this one has no remaining count and does not extend EntityEvent.
 */
public class EntityPickupItemEvent extends Event implements org.bukkit.event.Cancellable {
    private final LivingEntity entity;
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) { this.entity = entity; this.item = item; }

    public LivingEntity getEntity() { return entity; }
    public Item getItem() { return item; }
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
