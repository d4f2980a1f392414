// Stand-in of the Paper 1.21 server API type org.bukkit.command.Command: only the members FlareTokens calls.
package org.bukkit.command;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public abstract class Command {
    public Command(String p0) { }
    public Command(String p0, String p1, String p2, List<String> p3) { }
    public Command setDescription(String p0) { throw new UnsupportedOperationException(); }
    public void setPermission(String p0) { throw new UnsupportedOperationException(); }
    public boolean unregister(CommandMap p0) { throw new UnsupportedOperationException(); }
    public boolean execute(CommandSender p0, String p1, String[] p2) { throw new UnsupportedOperationException(); }
    public List<String> tabComplete(CommandSender p0, String p1, String[] p2) { throw new UnsupportedOperationException(); }
}
