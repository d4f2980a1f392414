// Stand-in of the Paper 1.21 server API type org.bukkit.plugin.messaging.ChannelNotRegisteredException: thrown when a plugin sends on a channel it has not registered.
package org.bukkit.plugin.messaging;

public class ChannelNotRegisteredException extends RuntimeException {
    public ChannelNotRegisteredException(String channel) {
        super("Channel " + channel + " is not registered for outgoing messages of this plugin.");
    }
}
