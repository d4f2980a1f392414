// Stand-in of the Paper 1.21 server API type org.bukkit.event.entity.PlayerDeathEvent: only the members FlareTokens calls.
package org.bukkit.event.entity;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    public Player getEntity() { throw new UnsupportedOperationException(); }
    public boolean getKeepInventory() { throw new UnsupportedOperationException(); }
}
