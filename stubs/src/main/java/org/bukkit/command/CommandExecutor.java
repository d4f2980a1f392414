// Stand-in of the Paper 1.21 server API type org.bukkit.command.CommandExecutor: only the members FlareTokens calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender p0, Command p1, String p2, String[] p3);
}
