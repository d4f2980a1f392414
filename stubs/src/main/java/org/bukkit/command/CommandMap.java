// Stand-in of the Paper 1.21 server API type org.bukkit.command.CommandMap: only the members FlareTokens calls.
package org.bukkit.command;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface CommandMap {
    Command getCommand(String p0);
    boolean register(String p0, Command p1);
}
