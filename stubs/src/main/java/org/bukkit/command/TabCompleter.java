// Stand-in of the Paper 1.21 server API type org.bukkit.command.TabCompleter: only the members FlareTokens calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender p0, Command p1, String p2, String[] p3);
}
