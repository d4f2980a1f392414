// Stand-in of the Paper 1.21 server API type org.bukkit.command.ConsoleCommandSender: only the members FlareTokens calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
