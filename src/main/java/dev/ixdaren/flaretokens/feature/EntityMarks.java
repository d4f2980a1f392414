/*
 * Sets and tests a one-byte flag under this plugin's "no-drop" key in an entity's persistent data
 * container, which keeps it across saves. has checks only that the key is present, not the stored
 * value.
 */
package dev.ixdaren.flaretokens.feature;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** A persistent "no-drop" mark stored on entities. */
final class EntityMarks {
    private EntityMarks() {}

    static void mark(Plugin plugin, Entity entity) {
        entity.getPersistentDataContainer().set(new NamespacedKey(plugin, "no-drop"),
                PersistentDataType.BYTE, (byte) 1);
    }

    static boolean has(Plugin plugin, Entity entity) {
        return entity.getPersistentDataContainer().has(new NamespacedKey(plugin, "no-drop"),
                PersistentDataType.BYTE);
    }
}
