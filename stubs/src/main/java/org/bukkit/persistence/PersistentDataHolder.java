// Stand-in of the Paper 1.21 server API type org.bukkit.persistence.PersistentDataHolder: only the members FlareTokens calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
