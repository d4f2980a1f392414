// Stand-in of the Paper 1.21 server API type org.bukkit.GameMode: only the members FlareTokens calls.
package org.bukkit;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR;
}
