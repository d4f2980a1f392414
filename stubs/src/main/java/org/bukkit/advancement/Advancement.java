// Stand-in of the Paper 1.21 server API type org.bukkit.advancement.Advancement: only the members FlareTokens calls.
package org.bukkit.advancement;

public interface Advancement {
}
