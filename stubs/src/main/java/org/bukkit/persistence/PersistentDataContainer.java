// Stand-in of the Paper 1.21 server API type org.bukkit.persistence.PersistentDataContainer: only the members FlareTokens calls.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainer extends PersistentDataContainerView {
    <P,C> void set(NamespacedKey p0, PersistentDataType<P,C> p1, C p2);
    void remove(NamespacedKey key);
}
