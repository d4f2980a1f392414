// Stand-in of the Paper 1.21 server API type org.bukkit.command.CommandMap: the server's commands by label.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    void registerAll(String fallbackPrefix, List<Command> commands);
    boolean register(String label, String fallbackPrefix, Command command);
    boolean register(String p0, Command p1);
    boolean dispatch(CommandSender sender, String cmdLine) throws CommandException;
    void clearCommands();
    Command getCommand(String p0);
    List<String> tabComplete(CommandSender sender, String cmdLine) throws IllegalArgumentException;
    Map<String, Command> getKnownCommands();
}
