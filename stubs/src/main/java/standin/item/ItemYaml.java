// Stand-in of the server's configuration serialization for items: YamlConfiguration writes an ItemStack
// as a map whose "==" key names its class (type, amount, meta) and reads such a map back as an ItemStack.
// A potion's effects are not written.
package standin.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public final class ItemYaml {
    private static final String CLASS = "org.bukkit.inventory.ItemStack";

    private ItemYaml() { }

    /** The value with every ItemStack in it (in maps and lists too) turned into its map. */
    public static Object out(Object v) {
        // Only ItemStack is turned into a map and back here, where Bukkit's YamlConfiguration does
        // this for every class registered with ConfigurationSerialization.
        if (v instanceof ItemStack) return write((ItemStack) v);
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(e.getKey(), out(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(out(o));
            return l;
        }
        return v;
    }

    /** The value as read from YAML, with every item map turned back into an ItemStack. */
    public static Object in(Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // A map whose "==" names any other class stays a plain map here, where Bukkit would
            // build an object of that class.
            if (CLASS.equals(m.get("=="))) return read(m);
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey(), in(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(in(o));
            return l;
        }
        return v;
    }

    private static Map<String, Object> write(ItemStack it) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Bukkit also writes a "v" key with the data version next to "=="; this stub writes only
        // the class name.
        m.put("==", CLASS);
        m.put("type", it.getType().name());
        if (it.getAmount() != 1) m.put("amount", it.getAmount());
        if (it.getDurability() != 0) m.put("damage", (int) it.getDurability());
        if (!it.hasItemMeta()) return m;
        StandInMeta meta = (StandInMeta) it.getItemMeta();
        Map<String, Object> w = new LinkedHashMap<>();
        if (meta.name != null) w.put("display-name", meta.name);
        if (meta.lore != null) w.put("lore", new ArrayList<>(meta.lore));
        if (!meta.flags.isEmpty()) { List<String> f = new ArrayList<>(); for (ItemFlag x : meta.flags) f.add(x.name()); w.put("flags", f); }
        if (!meta.enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            for (Map.Entry<Enchantment, Integer> x : meta.enchants.entrySet()) e.put(x.getKey().getKey().toString(), x.getValue());
            w.put("enchants", e);
        }
        if (meta.modelData != null) w.put("custom-model-data", meta.modelData);
        if (meta.glint != null) w.put("glint", meta.glint);
        if (meta.itemModel != null) w.put("item-model", meta.itemModel.toString());
        if (meta.tooltipStyle != null) w.put("tooltip-style", meta.tooltipStyle.toString());
        if (meta.hideTooltip) w.put("hide-tooltip", true);
        if (!meta.data.isEmpty()) {
            // each value with its type's name, so a byte comes back a byte and a long a long
            Map<String, Object> d = new LinkedHashMap<>();
            for (Map.Entry<NamespacedKey, Object> x : meta.data.values.entrySet())
                d.put(x.getKey().toString(), List.of(x.getValue().getClass().getSimpleName(), String.valueOf(x.getValue())));
            w.put("data", d);
        }
        if (meta instanceof StandInMeta.Skull && ((StandInMeta.Skull) meta).owner != null) w.put("skull-owner", ((StandInMeta.Skull) meta).owner);
        if (meta instanceof StandInMeta.Leather && ((StandInMeta.Leather) meta).color != null) w.put("color", ((StandInMeta.Leather) meta).color.asARGB());
        // The meta goes in as a plain map, where Bukkit writes it as its own serialized object
        // with "==" set to ItemMeta and a "meta-type" key.
        m.put("meta", w);
        return m;
    }

    private static ItemStack read(Map<?, ?> m) {
        Material type = Material.valueOf(String.valueOf(m.get("type")));
        ItemStack it = new ItemStack(type, m.containsKey("amount") ? ((Number) m.get("amount")).intValue() : 1,
                m.containsKey("damage") ? ((Number) m.get("damage")).shortValue() : 0);
        if (!(m.get("meta") instanceof Map) || type.isAir()) return it;
        Map<?, ?> w = (Map<?, ?>) m.get("meta");
        StandInMeta meta = (StandInMeta) it.getItemMeta();
        if (w.get("display-name") != null) meta.name = String.valueOf(w.get("display-name"));
        if (w.get("lore") instanceof List) { meta.lore = new ArrayList<>(); for (Object o : (List<?>) w.get("lore")) meta.lore.add(String.valueOf(o)); }
        if (w.get("flags") instanceof List) for (Object o : (List<?>) w.get("flags")) meta.flags.add(ItemFlag.valueOf(String.valueOf(o)));
        if (w.get("enchants") instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) w.get("enchants")).entrySet()) {
            Enchantment en = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(e.getKey())));
            if (en != null) meta.enchants.put(en, ((Number) e.getValue()).intValue());
        }
        if (w.get("custom-model-data") != null) meta.modelData = ((Number) w.get("custom-model-data")).intValue();
        if (w.get("glint") != null) meta.glint = (Boolean) w.get("glint");
        if (w.get("item-model") != null) meta.itemModel = NamespacedKey.fromString(String.valueOf(w.get("item-model")));
        if (w.get("tooltip-style") != null) meta.tooltipStyle = NamespacedKey.fromString(String.valueOf(w.get("tooltip-style")));
        meta.hideTooltip = Boolean.TRUE.equals(w.get("hide-tooltip"));
        if (w.get("data") instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) w.get("data")).entrySet()) {
            List<?> tv = (List<?>) e.getValue();
            String s = String.valueOf(tv.get(1));
            Object v = switch (String.valueOf(tv.get(0))) {
                case "Byte" -> Byte.valueOf(s);
                case "Short" -> Short.valueOf(s);
                case "Integer" -> Integer.valueOf(s);
                case "Long" -> Long.valueOf(s);
                case "Float" -> Float.valueOf(s);
                case "Double" -> Double.valueOf(s);
                default -> s;
            };
            meta.data.values.put(NamespacedKey.fromString(String.valueOf(e.getKey())), v);
        }
        if (meta instanceof StandInMeta.Skull && w.get("skull-owner") != null) ((StandInMeta.Skull) meta).owner = String.valueOf(w.get("skull-owner"));
        if (meta instanceof StandInMeta.Leather && w.get("color") != null) ((StandInMeta.Leather) meta).color = Color.fromARGB(((Number) w.get("color")).intValue());
        it.setItemMeta(meta);
        return it;
    }
}
