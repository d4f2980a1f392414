// Stand-in of the Paper 1.21 server API type org.bukkit.event.inventory.InventoryInteractEvent: only the members FlareTokens calls.
package org.bukkit.event.inventory;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.entity.HumanEntity;

public abstract class InventoryInteractEvent extends InventoryEvent implements org.bukkit.event.Cancellable {
    public HumanEntity getWhoClicked() { throw new UnsupportedOperationException(); }
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
