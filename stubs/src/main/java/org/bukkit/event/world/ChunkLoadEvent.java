// Stand-in of the Paper 1.21 server API type org.bukkit.event.world.ChunkLoadEvent: only the members FlareTokens calls.
package org.bukkit.event.world;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public class ChunkLoadEvent extends ChunkEvent {
    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    @Override
    public org.bukkit.event.HandlerList getHandlers() { return HANDLERS; }
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
}
