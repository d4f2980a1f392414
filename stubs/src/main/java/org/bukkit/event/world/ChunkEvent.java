// Stand-in of the Paper 1.21 server API type org.bukkit.event.world.ChunkEvent: only the members FlareTokens calls.
package org.bukkit.event.world;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.Chunk;
import org.bukkit.event.Event;

public abstract class ChunkEvent extends Event {
    public Chunk getChunk() { throw new UnsupportedOperationException(); }
}
