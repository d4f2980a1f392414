// Stand-in of the Paper 1.21 server API type org.bukkit.Nameable: only the members FlareTokens calls.
package org.bukkit;

public interface Nameable {
    String getCustomName();
    void setCustomName(String p0);
}
