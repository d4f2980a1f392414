// Stand-in of the Paper 1.21 server API type org.bukkit.command.PluginCommand: only the members FlareTokens calls.
package org.bukkit.command;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    protected PluginCommand(String name, Plugin owner) { super(name); }
    public Plugin getPlugin() { throw new UnsupportedOperationException(); }
    public void setExecutor(CommandExecutor p0) { throw new UnsupportedOperationException(); }
    public void setTabCompleter(TabCompleter p0) { throw new UnsupportedOperationException(); }
}
