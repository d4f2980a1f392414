// Stand-in of the Paper 1.21 server API type org.bukkit.event.player.PlayerResourcePackStatusEvent: the client reports on the server's resource pack.
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * The id is stored but never returned, since this stub has no getID, unlike Bukkit's event.
     */
    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, UUID packId, Status resourcePackStatus) {
        super(who);
        this.id = packId;
        this.status = resourcePackStatus;
    }

    public Status getStatus() { return status; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED }
}
