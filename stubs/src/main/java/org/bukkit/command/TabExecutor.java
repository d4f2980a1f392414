// Stand-in of the Paper 1.21 server API type org.bukkit.command.TabExecutor: only the members FlareTokens calls.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
