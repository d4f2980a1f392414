/*
 * Holds one item's configured look and turns it into an ItemStack on each request. of reads a
 * config section, accepting several alias keys and clamping amount; simple builds from bare
 * strings; the fluent setters adjust a spec afterwards. build resolves placeholders through the
 * caller's UnaryOperator, takes a base stack from base, then layers name, lore, model data,
 * tooltip style, glow and menu-only flags onto its meta. base chooses the item family from the
 * material string and falls back to stone through Materials when a head, a plugin item or a potion
 * cannot be made.
 */
package dev.ixdaren.flaretokens.util;

import dev.ixdaren.flaretokens.menu.SkinItems;
import dev.ixdaren.flaretokens.visual.Tooltips;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The shared "draw THIS item" description, parsed once from config and built per player
 * ({@code amount} defaults to 1). A plain material string goes to {@link Materials}; a
 * {@code [type] value} or bare {@code type:value} prefix picks another family.
 * <pre>
 * material: "netherite_sword"            # the item id -> Materials
 * material: "head:PLAYER"                # a player's head
 * material: "head:<base64 or texture>"   # a texture skull
 * material: "[potion] speed"             # also [ia], [ie], [air] and the head families
 * </pre>
 */
public final class ItemSpec {

	/** The item tag key that holds a value peeked from the lore. */
	public static final String PEEK = "value";

	/**
	 * Group 1 is the text inside the brackets and group 2 the rest: "[potion] speed" gives type
	 * potion and value speed.
	 */
	private static final Pattern PREFIX = Pattern.compile("^\\[([^]]*)]\\s*(.*)$");

	/** material = the item id OR one of the family prefixes {@link #base} unpacks; amount/data ride beside it. */
	private String material = "STONE";
	/**
	 * Needed because material alone cannot tell the default STONE from an explicitly configured
	 * STONE.
	 */
	private boolean materialSet;
	private int amount = 1;
	private String name;
	private List<String> lore = Collections.emptyList();
	/**
	 * -1 means no data value was given; it is handed to Materials together with the material.
	 */
	private int data = -1;
	private int modelData;
	private String itemModel;
	private boolean hideTooltip;
	private int damage;
	private boolean glow;
	private String tooltipStyle;
	private String where = "config";

	/** Parse one item from its config section. */
	public static ItemSpec of(ConfigurationSection s, String where) {
		ItemSpec spec = new ItemSpec();
		spec.where = where;
		// A missing section still yields a spec that builds STONE.
		if (s == null) return spec;
		spec.materialSet = s.isSet("material");
		spec.material = s.getString("material", "STONE");
		// Clamped to 1-64: 0 becomes 1, and 100 becomes 64.
		spec.amount = Math.max(1, Math.min(64, s.getInt("amount", 1)));
		// The first key present wins, in the order display_name, display-name, name.
		if (s.isSet("display_name")) spec.name = s.getString("display_name");
		else if (s.isSet("display-name")) spec.name = s.getString("display-name");
		else if (s.isSet("name")) spec.name = s.getString("name");
		if (s.isList("lore")) spec.lore = s.getStringList("lore");
		else if (s.isString("lore")) spec.lore = Collections.singletonList(s.getString("lore"));
		if (s.isSet("data")) spec.data = s.getInt("data");
		// The nested defaults pick the first set key among custom_model_data, custom-model-data,
		// custom_model and model; 0 means none.
		spec.modelData = s.getInt("custom_model_data",
				s.getInt("custom-model-data", s.getInt("custom_model", s.getInt("model", 0))));
		// When Ver.atLeast(14) holds, a positive data value stands in for missing model data, so
		// "data: 5" with no model key gives model data 5.
		if (spec.modelData == 0 && spec.data > 0 && Ver.atLeast(14)) spec.modelData = spec.data;
		spec.itemModel = s.getString("item_model", s.getString("item-model", null));
		spec.hideTooltip = s.getBoolean("hide_tooltip", s.getBoolean("hide-tooltip", false));
		spec.damage = s.getInt("damage", 0);
		spec.glow = s.getBoolean("glow", false);
		spec.tooltipStyle = s.getString("tooltip_style", s.getString("tooltip-style", null));
		return spec;
	}

	/** A spec from bare material + name + lore strings. */
	public static ItemSpec simple(String material, String name, List<String> lore) {
		ItemSpec spec = new ItemSpec();
		spec.material = material;
		spec.materialSet = material != null;
		spec.name = name;
		spec.lore = lore == null ? Collections.<String>emptyList() : lore;
		return spec;
	}

	/** The display name pattern, or null when none is set. */
	public String name() { return name; }

	/** The raw material/prefix string. */
	public String material() { return material; }

	/** The lore pattern lines (unresolved templates). */
	public List<String> lore() { return lore; }

	/** How many this tile shows, 1 to 64. */
	public int amount() { return amount; }

	/** The client-side item tooltip style; null or blank applies none. */
	public ItemSpec tooltipStyle(String v) { this.tooltipStyle = v; return this; }

	/** Force the enchant-glow overlay on or off. */
	public ItemSpec glow(boolean on) { this.glow = on; return this; }

	/** The quantity this tile shows (clamped 1-64). */
	public ItemSpec amount(int a) { this.amount = Math.max(1, Math.min(64, a)); return this; }

	/** True when {@code material:} was absent, so {@link #material} stands on its default. */
	public boolean materialUnset() { return !materialSet; }

	/** Build the menu item, resolving {placeholders}. */
	public ItemStack build(UnaryOperator<String> resolve) {
		return build(resolve, true);
	}

	/** Build the real item: no menu-only hidden tooltip or hidden flags, and the bare base item when nothing is customised. */
	public ItemStack buildReal(UnaryOperator<String> resolve) {
		return build(resolve, false);
	}

	private ItemStack build(UnaryOperator<String> resolve, boolean menu) {
		if (resolve == null) resolve = UnaryOperator.identity();
		ItemStack item = base(resolve);
		// Amount and damage are applied before the early return below, so even an uncustomised
		// real item gets them.
		item.setAmount(amount);
		// Configured durability damage.
		if (damage > 0) item.setDurability((short) damage);
		// An uncustomised real item is returned without its meta being read or rewritten, so
		// plugin-made base items keep their own meta.
		if (!menu && name == null && lore.isEmpty() && modelData == 0 && itemModel == null && !glow
				&& tooltipStyle == null) return item;
		ItemMeta meta = item.getItemMeta();
		// Bukkit gives null meta for AIR, so such a stack carries only the amount and damage set
		// above.
		if (meta == null) return item;
		// A colour token in the name turns into the title colouring.
		if (name != null) {
			String shown = resolve.apply(name);
			// A value peeked from the lore is kept in a hidden item tag.
			Object[] peeked = TitleColors.peekAt(lore, resolve, 30);
			if (peeked != null) ItemTags.set(meta, PEEK, Text.item((String) peeked[0]));
			// This tests the resolved name, while the lore layout below tests the raw name, so a
			// colour token that only a placeholder supplies colours the title but not the lore.
			if (shown.contains("{color")) shown = TitleColors.title(shown, material, null);
			meta.setDisplayName(Text.item(shown));
		}
		// A name with a colour token lays the lore out to match.
		List<String> lines = name != null && name.contains("{color") ? TitleColors.layout(lore) : lore;
		if (!lines.isEmpty()) {
			List<String> out = new ArrayList<>(lines.size());
			for (String line : lines) {
				String r = resolve.apply(line);
				// A resolved "a\nb" becomes two lore lines; limit -1 keeps a trailing empty line
				// as well.
				for (String part : r.split("\n", -1)) out.add(Text.item(part)); // a resolved line may span several lines
			}
			meta.setLore(out);
		}
		Compat.modelData(meta, modelData);
		Compat.itemModel(meta, itemModel);
		// The empty item model without authored model data gets a fixed custom model data too.
		if (modelData == 0 && SkinItems.EMPTY_MODEL.equals(itemModel)) Compat.modelData(meta, SkinItems.EMPTY_DATA);
		if (tooltipStyle != null && !tooltipStyle.trim().isEmpty())
			Tooltips.apply(meta, tooltipStyle);
		// Hidden tooltip and hidden flags are menu-only; a real item never carries these.
		if (hideTooltip && menu) Compat.hideTooltip(meta);
		if (glow) Compat.glow(item, meta);
		if (menu) Compat.hideFlags(meta);
		// Changes to meta reach the stack only through setItemMeta.
		item.setItemMeta(meta);
		return item;
	}

	/** Resolve the material prefix into the base ItemStack; a plain type goes straight to {@link Materials}. */
	private ItemStack base(UnaryOperator<String> resolve) {
		// Trimming lets " [potion] speed" still match; a null material is read as STONE.
		String mat = material == null ? "STONE" : material.trim();
		String type = null;
		String value = mat;
		Matcher m = PREFIX.matcher(mat);
		if (m.find()) {
			type = m.group(1).toLowerCase(Locale.ROOT);
			value = m.group(2).trim();
		} else {
			// Bare prefixes: head:, texture:, base64:, player: and ia:. Anything else stays a plain material string.
			int c = mat.indexOf(':');
			// c > 0 requires text before the colon. "player:Steve" becomes type player_head with
			// value Steve, while "minecraft:stone" has an unlisted prefix and stays a plain
			// material string.
			if (c > 0) {
				String p = mat.substring(0, c).toLowerCase(Locale.ROOT);
				if (p.equals("head") || p.equals("texture") || p.equals("base64") || p.equals("player") || p.equals("ia")) {
					type = p.equals("player") ? "player_head" : p;
					value = mat.substring(c + 1).trim();
				}
			}
		}
		if (type == null)
			return Materials.itemOrFallback(mat, data, where);
		// A head: value that doesn't look like a texture is taken as a player name.
		if (type.equals("head") && !looksLikeTexture(value)) type = "player_head";
		switch (type) {
			case "head": case "base64": case "texture": {
				ItemStack head = Materials.playerHead();
				// Without a player-head material, a stone stack stands in.
				if (head == null) return Materials.itemOrFallback("STONE", -1, where);
				ItemMeta meta = head.getItemMeta();
				if (meta instanceof SkullMeta) {
					Compat.setTexture((SkullMeta) meta, value);
					head.setItemMeta(meta);
				}
				return head;
			}
			case "player_head": case "player": {
				ItemStack head = Materials.playerHead();
				if (head == null) return Materials.itemOrFallback("STONE", -1, where);
				ItemMeta headMeta = head.getItemMeta();
				if (headMeta instanceof SkullMeta) {
					// Only this path resolves placeholders in the value, so "head:{player}" is
					// filled in before the owner lookup; texture values are used as written.
					setOwner((SkullMeta) headMeta, resolve.apply(value));
					head.setItemMeta(headMeta);
				}
				return head;
			}
			case "ia": case "itemsadder": {
				ItemStack it = itemsAdder(value);
				return it != null ? it : Materials.itemOrFallback("STONE", -1, where);
			}
			case "ie": case "executableitems": {
				ItemStack it = executableItem(value);
				return it != null ? it : Materials.itemOrFallback("STONE", -1, where);
			}
			case "potion": {
				ItemStack potion = Materials.itemOrFallback("POTION", -1, where);
				ItemMeta potionMeta = potion.getItemMeta();
				PotionEffectType t = Compat.effect(value);
				if (potionMeta instanceof PotionMeta && t != null) {
					((PotionMeta) potionMeta).addCustomEffect(
							new PotionEffect(t, 20, 0), true);
					potion.setItemMeta(potionMeta);
				}
				return potion;
			}
			case "empty": case "air":
				return Materials.itemOrFallback("AIR", -1, where);
			// An unlisted bracket type passes only the value to Materials: "[foo] diamond" builds
			// from "diamond" with the spec's data.
			default:
				return Materials.itemOrFallback(value, data, where);
		}
	}

	/** A texture value is longer than any player name (16 chars) or a long lowercase hex string. */
	static boolean looksLikeTexture(String v) {
		if (v == null) return false;
		String t = v.trim();
		// A 20-character value counts as a texture, and so does a 40-character lowercase hex
		// string.
		return t.length() > 16 || t.matches("[0-9a-f]{40,}");
	}

	/** Give a skull the owner's skin: copied from an online player, otherwise set by owner reference only when skin lookups are enabled. */
	private static void setOwner(SkullMeta meta, String name) {
		if (name == null || name.isEmpty()) return;
		// Exact-name lookup; if the player is online, copying their skin is tried first.
		Player online = Bukkit.getPlayerExact(name);
		if (online != null && Compat.copySkin(meta, online)) return; // the skull wears their real skin
		// With skin lookups off, the skull is left without an owner unless the copy above worked.
		if (!Compat.skinLookups()) return;
		if (online != null) {
			try {
				// Called by reflection so it works on APIs without setOwningPlayer; on any failure
				// it falls through to setOwner by name.
				SkullMeta.class.getMethod("setOwningPlayer", OfflinePlayer.class).invoke(meta, online);
				return;
			} catch (Throwable ignored) {
			}
		}
		meta.setOwner(name);
	}

	/** The ItemsAdder custom stack by id, or null when ItemsAdder isn't loaded or knows no such id, reflectively so no hard dependency. */
	private static ItemStack itemsAdder(String id) {
		if (Bukkit.getPluginManager().getPlugin("ItemsAdder") == null) return null;
		try {
			// Any reflective failure, such as a changed API, lands in the catch and yields null,
			// so the caller uses stone.
			Class<?> cs = Class.forName("dev.lone.itemsadder.api.CustomStack");
			Object stack = cs.getMethod("getInstance", String.class).invoke(null, id);
			return stack == null ? null : (ItemStack) cs.getMethod("getItemStack").invoke(stack);
		} catch (Throwable t) {
			return null;
		}
	}

	/** The ExecutableItems item by id, or null when ExecutableItems isn't loaded or knows no such id, reflectively so no hard dependency. */
	private static ItemStack executableItem(String id) {
		if (Bukkit.getPluginManager().getPlugin("ExecutableItems") == null) return null;
		try {
			Class<?> api = Class.forName("com.ssomar.score.api.executableitems.ExecutableItemsAPI");
			Object manager = api.getMethod("getExecutableItemsManager").invoke(null);
			Object opt = manager.getClass().getMethod("getExecutableItem", String.class).invoke(manager, id);
			// Anything other than a present Optional counts as an unknown id.
			if (!(opt instanceof Optional) || !((Optional<?>) opt).isPresent()) return null;
			Object ei = ((Optional<?>) opt).get();
			// Builds a single item, with an empty Optional for the second argument.
			return (ItemStack) ei.getClass().getMethod("buildItem", int.class, Optional.class)
					.invoke(ei, 1, Optional.empty());
		} catch (Throwable t) {
			return null;
		}
	}

}
