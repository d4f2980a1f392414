// Stands in for Bukkit's StandardMessenger: the outgoing plugin channels each plugin registered; a player's plugin message on one of them prints what the proxy would receive.
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.ChannelNotRegisteredException;
import org.bukkit.plugin.messaging.Messenger;

final class StandInMessenger implements Messenger {
    private final Set<String> outgoing = new HashSet<>();

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(plugin.getName() + " " + channel); }

    /** The plugin's channels go when it is disabled. */
    synchronized void unregisterAll(Plugin plugin) { outgoing.removeIf(c -> c.startsWith(plugin.getName() + " ")); }

    /** The message as the proxy reads it (the UTF strings it holds, space-separated); refused on a channel the plugin has not registered. */
    synchronized String message(Plugin plugin, String channel, byte[] message) {
        if (!outgoing.contains(plugin.getName() + " " + channel)) throw new ChannelNotRegisteredException(channel);
        StringBuilder text = new StringBuilder();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) text.append(text.length() == 0 ? "" : " ").append(in.readUTF());
        } catch (IOException e) {
            text.append(text.length() == 0 ? "" : " ").append("(").append(message.length).append(" bytes)");
        }
        return text.toString();
    }
}
