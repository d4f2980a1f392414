// Stand-in of the Paper 1.21 server API type org.bukkit.command.CommandSender: only the members FlareTokens calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();
    void sendMessage(String p0);
}
