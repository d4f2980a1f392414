/*
 * Stores a cheque's token amount and its id/signature pair in an item's persistent data container,
 * under keys namespaced to the given plugin, and reads them back. write picks an int key or a long
 * key by size, and read checks both in the same order, so the two must use the same key names.
 * sign and signature handle the id and signature strings as a pair.
 */
package dev.ixdaren.flaretokens.feature;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Reads and writes a cheque's amount and signature on an item.
 *  An amount that fits in an int is stored under the INTEGER key, a larger one under the LONG key. */
final class ChequeData {

    private ChequeData() {
    }

    static void write(final Plugin plugin, final ItemMeta meta, final long amount) {
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // 5,000 goes under "token-cheque" as an INTEGER and 3,000,000,000 under
        // "token-cheque-long" as a LONG. Anything up to Integer.MAX_VALUE, negatives included,
        // uses the int key.
        if (amount <= Integer.MAX_VALUE) {
            pdc.set(new NamespacedKey(plugin, "token-cheque"), PersistentDataType.INTEGER, (int) amount);
        } else {
            pdc.set(new NamespacedKey(plugin, "token-cheque-long"), PersistentDataType.LONG, amount);
        }
    }

    /** Stamp a cheque with its id and signature. */
    static void sign(final Plugin plugin, final ItemMeta meta, final String id, final String sig) {
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Both keys are overwritten on each call, replacing any earlier stamp.
        pdc.set(new NamespacedKey(plugin, "cheque-id"), PersistentDataType.STRING, id);
        pdc.set(new NamespacedKey(plugin, "cheque-sig"), PersistentDataType.STRING, sig);
    }

    /** The id + signature a stamped cheque carries; null unless both are present. */
    static String[] signature(final Plugin plugin, final ItemMeta meta) {
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        final String id = pdc.get(new NamespacedKey(plugin, "cheque-id"), PersistentDataType.STRING);
        final String sig = pdc.get(new NamespacedKey(plugin, "cheque-sig"), PersistentDataType.STRING);
        // Returns null when either half is missing, so a half-stamped item counts as unsigned.
        return id != null && sig != null ? new String[]{id, sig} : null;
    }

    static long read(final Plugin plugin, final ItemMeta meta) {
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        final NamespacedKey small = new NamespacedKey(plugin, "token-cheque");
        // The int key is checked first, so it wins if an item carries both.
        if (pdc.has(small, PersistentDataType.INTEGER)) {
            final Integer v = pdc.get(small, PersistentDataType.INTEGER);
            return v == null ? 0 : v;
        }
        final NamespacedKey big = new NamespacedKey(plugin, "token-cheque-long");
        if (pdc.has(big, PersistentDataType.LONG)) {
            final Long v = pdc.get(big, PersistentDataType.LONG);
            return v == null ? 0 : v;
        }
        // An item with neither key reads as 0.
        return 0;
    }
}
