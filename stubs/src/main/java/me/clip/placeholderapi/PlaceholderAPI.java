// Stand-in of the Paper 1.21 server API type me.clip.placeholderapi.PlaceholderAPI: only the members FlareTokens calls.
package me.clip.placeholderapi;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.OfflinePlayer;

public class PlaceholderAPI {
    public static String setPlaceholders(OfflinePlayer p0, String p1) { throw new UnsupportedOperationException(); }
}
