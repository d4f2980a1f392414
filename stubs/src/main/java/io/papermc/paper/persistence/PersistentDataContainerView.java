// Stand-in of the Paper 1.21 server API type io.papermc.paper.persistence.PersistentDataContainerView: only the members FlareTokens calls.
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public interface PersistentDataContainerView {
    <P,C> C get(NamespacedKey p0, PersistentDataType<P,C> p1);
    <P,C> boolean has(NamespacedKey p0, PersistentDataType<P,C> p1);
}
