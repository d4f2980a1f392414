// Stand-in of the Paper 1.21 server API type org.bukkit.block.Block: only the members FlareTokens calls.
package org.bukkit.block;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Location getLocation();
    BlockState getState();
    Material getType();
}
