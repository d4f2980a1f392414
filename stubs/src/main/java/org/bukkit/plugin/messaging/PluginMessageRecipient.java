// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.messaging.PluginMessageRecipient: only the members FlareTokens calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin p0, String p1, byte[] p2);
}
