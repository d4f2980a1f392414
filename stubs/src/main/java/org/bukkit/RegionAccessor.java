// Stand-in of the Paper 1.21 server API type org.bukkit.RegionAccessor: only the members FlareTokens calls.
package org.bukkit;

public interface RegionAccessor {
    <T> T spawn(Location p0, Class<T> p1);
}
