/*
 * Stores and reads a string under a key on item meta. At first use it chooses between the
 * PersistentDataContainer, reached by reflection, and the OLD map. modern() resolves the
 * reflective handles once, using double-checked locking. set and get both build a key in the
 * flaretokens namespace and drop to the display-name map whenever the container path is missing or
 * throws.
 */
package dev.ixdaren.flaretokens.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Persists one string per item on its ItemMeta.
 *
 * <p>Where the PersistentDataContainer exists it holds the value. Without it, values are kept
 * in an in-memory table keyed by the item's display name, which is emptied on restart and
 * whenever it grows past 4000 entries. Detection is reflective, so it still compiles against
 * APIs without the container.
 */
public final class ItemTags {

	/**
	 * Entries are keyed by key + "|" + display name, so items with the same name and key share one
	 * value.
	 */
	private static final Map<String, String> OLD = new ConcurrentHashMap<>();

	/**
	 * volatile so that handles written before tried = true are visible to threads that read tried
	 * without taking the lock.
	 */
	private static volatile boolean tried;
	private static Object stringType;
	private static Method getContainer;
	private static Method set;
	private static Method get;
	private static Constructor<?> keyOf;

	/** True where PersistentDataContainer exists. */
	private static boolean modern() {
		if (!tried) synchronized (ItemTags.class) {
			if (!tried) {
				try {
					Class<?> nk = Class.forName("org.bukkit.NamespacedKey");
					Class<?> holder = Class.forName("org.bukkit.persistence.PersistentDataHolder");
					Class<?> container = Class.forName("org.bukkit.persistence.PersistentDataContainer");
					Class<?> type = Class.forName("org.bukkit.persistence.PersistentDataType");
					stringType = type.getField("STRING").get(null);
					getContainer = holder.getMethod("getPersistentDataContainer");
					set = container.getMethod("set", nk, type, Object.class);
					get = container.getMethod("get", nk, type);
					keyOf = nk.getConstructor(String.class, String.class);
				} catch (Throwable t) {
					// Nulling getContainer is what marks the container as absent, even if earlier
					// handles were already assigned.
					getContainer = null;
				}
				tried = true;
			}
		}
		return getContainer != null;
	}

	public static void set(ItemMeta meta, String key, String value) {
		// A null value is ignored, so set cannot clear a stored value.
		if (meta == null || value == null) return;
		if (modern()) {
			try {
				// If the container call throws, the value goes to the display-name map instead.
				set.invoke(getContainer.invoke(meta), keyOf.newInstance("flaretokens", key), stringType, value);
				return;
			} catch (Throwable ignored) {
			}
		}
		// No container: remember it by the display name the item carries.
		if (meta.hasDisplayName()) {
			// The whole map is cleared once it passes 4000 entries, so all older values are lost
			// together.
			if (OLD.size() > 4000) OLD.clear();
			OLD.put(key + "|" + meta.getDisplayName(), value);
		}
	}

	public static String get(ItemMeta meta, String key) {
		if (meta == null) return null;
		if (modern()) {
			try {
				Object v = get.invoke(getContainer.invoke(meta), keyOf.newInstance("flaretokens", key), stringType);
				// Null means the key is absent in the container; in that case the map is not
				// consulted.
				return v == null ? null : String.valueOf(v);
			} catch (Throwable ignored) {
			}
		}
		return meta.hasDisplayName() ? OLD.get(key + "|" + meta.getDisplayName()) : null;
	}

	private ItemTags() {

	}
}
