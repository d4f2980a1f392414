// Stand-in of the Paper 1.21 server API type org.bukkit.generator.WorldInfo: only the members FlareTokens calls.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
