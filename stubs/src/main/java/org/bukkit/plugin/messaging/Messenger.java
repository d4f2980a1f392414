// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.messaging.Messenger: only the members FlareTokens calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
}
