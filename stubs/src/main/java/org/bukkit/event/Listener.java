// Stand-in of the Paper 1.21 server API type org.bukkit.event.Listener: only the members FlareTokens calls.
package org.bukkit.event;

public interface Listener {
}
