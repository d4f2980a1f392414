/*
 * Edits one product of a shop menu definition that is held by a shared EditorSession. Every edit
 * passes through change(): it reloads the definition, fetches the product section again, applies
 * the edit, saves, stores the returned definition in editor.def and reopens this menu. If the
 * product no longer exists, change() goes back to the session's menu instead. Chat prompts go
 * through ask(), which sends the typed text into change(); cancelling reopens this menu. build()
 * uses the values it reads only for labels, while click handlers read the fresh section, so they
 * act on what was last saved.
 */
package dev.ixdaren.flaretokens.menu;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Num;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/// Edits one product of a shop menu. Each button shows a product setting and changes it on click.
final class ProductMenu extends Gui {

	/// The reset choices, in the order a right click cycles through them.
	private static final String[] RESETS = {"never", "hourly", "daily", "weekly", "monthly"};

	/// The shared shop editor that carries the menu definition.
	private final EditorSession editor;
	/// This product's config key.
	private final String key;

	/// Create the single product editor.
	///
	/// @param plugin the running plugin, used for language and services
	/// @param viewer the player who opens the menu
	/// @param editor the shared editor session, which carries the menu definition
	/// @param key this product's config key
	ProductMenu(final FlareTokens plugin, final Player viewer, final EditorSession editor, final String key) {
		super(plugin, viewer);
		this.editor = editor;
		this.key = key;
	}

	@Override
	protected String title() {
		return this.lang().raw("gui.product.title").replace("{item}", this.key);
	}

	@Override
	protected int rows() {
		return 5;
	}

	/**
	 * May return null once the product has gone; both change and build treat null that way.
	 */
	private ConfigurationSection s() {
		return this.editor.section(this.key);
	}

	/// Save a change to this product and rebuild.
	private void change(final Consumer<ConfigurationSection> edit) {
		// Reloading first means the edit lands on the latest saved definition, not on the copy
		// that was read when this menu was built.
		this.editor.reloadDef();
		final ConfigurationSection now = this.s();
		if (now == null) {
			this.editor.openLater();
			return;
		}
		edit.accept(now);
		// The definition returned by save replaces the session's copy, so later reloads and edits
		// start from it.
		this.editor.def = this.plugin.menus().save(this.editor.def);
		this.openLater();
	}

	/// Ask for a chat value and apply it to this product.
	private void ask(final String prompt, final String current, final BiConsumer<ConfigurationSection, String> answer) {
		// The answer runs inside change, so it applies to a freshly reloaded section; cancelling
		// reopens this menu.
		this.plugin.chatInput().ask(this.viewer, prompt, current, text -> this.change(now -> answer.accept(now, text)), this::openLater);
	}

	/// The next reset period after the given one.
	private static String next(final String now) {
		// For example "daily" gives "weekly" and "monthly" wraps to "never"; an unknown value, or
		// null, starts over at "never".
		for (int i = 0; i < RESETS.length; i++)
			if (RESETS[i].equals(now)) return RESETS[(i + 1) % RESETS.length];
		return RESETS[0];
	}

	/// Read an on/off state as its localized word.
	private String onOff(final boolean v) {
		return this.lang().raw(v ? "gui.common.on" : "gui.common.off");
	}

	@Override
	protected void build() {
		// build reloads too, so the labels match the saved file even after other edits.
		this.editor.reloadDef();
		final ConfigurationSection s = this.s();
		if (s == null) {
			this.editor.openLater();
			return;
		}

		// A product counts as for sale only when a price key exists; a missing price reads as 0
		// for display.
		final boolean product = s.isSet("price");
		final long price = s.getLong("price", 0);
		this.set(4, this.button("NAME_TAG", "gui.product.info",
			"{item}", this.key, "{name}", String.valueOf(s.getString("name", this.key)),
			"{state}", this.lang().raw(product ? "gui.product.for-sale" : "gui.product.not-for-sale")));

		this.set(11, this.button("GOLD_INGOT", "gui.product.price", "{value}", product ? Num.commas(price) : "-"), e -> {
			// A left click, or any click while no price is set, asks for a price; a right click on
			// a priced product removes the price, taking it off sale. A value parsed below zero is
			// rejected with a message, and the section is saved unchanged.
			if (!e.isRightClick() || !product) {
				this.ask("editor.ask-price", product ? String.valueOf(price) : "", (now, text) -> {
					final long v = Num.parse(text);
					if (v < 0) this.lang().send(this.viewer, "general.invalid-amount", "{input}", text);
					else now.set("price", v);
				});
				return;
			}
			this.change(now -> now.set("price", null));
		});

		final boolean confirm = s.getBoolean("confirm", false);
		this.set(15, this.button(confirm ? "LIME_DYE" : "GRAY_DYE", "gui.product.confirm", "{value}", this.onOff(confirm)), e ->
			this.change(now -> now.set("confirm", !now.getBoolean("confirm", false))));

		final int limit = s.getInt("limit", 0);
		// Lowercased so the language key matches, e.g. "Weekly" looks up
		// gui.product.resets.weekly.
		final String limitReset = s.getString("limit-reset", "never").toLowerCase(Locale.ROOT);
		// A limit of zero or less is shown as "-"; typed values below zero are stored as 0.
		this.set(12, this.button("HOPPER", "gui.product.limit", "{value}", limit <= 0 ? "-" : String.valueOf(limit),
			"{reset}", this.lang().raw("gui.product.resets." + limitReset)), e -> {
			// A right click cycles the reset period through next(); any other click asks for a new
			// limit.
			if (e.isRightClick()) this.change(now -> now.set("limit-reset", next(now.getString("limit-reset", "never").toLowerCase(Locale.ROOT))));
			else this.ask("editor.ask-limit", String.valueOf(limit), (now, text) -> now.set("limit", (int) Math.max(0, Num.parse(text))));
		});

		final int stock = s.getInt("stock", 0);
		final String stockReset = s.getString("stock-reset", "never").toLowerCase(Locale.ROOT);
		this.set(13, this.button("CHEST", "gui.product.stock", "{value}", stock <= 0 ? "-" : String.valueOf(stock),
			"{reset}", this.lang().raw("gui.product.resets." + stockReset)), e -> {
			// Works the same way as the limit button, but on stock and stock-reset.
			if (e.isRightClick()) this.change(now -> now.set("stock-reset", next(now.getString("stock-reset", "never").toLowerCase(Locale.ROOT))));
			else this.ask("editor.ask-stock", String.valueOf(stock), (now, text) -> now.set("stock", (int) Math.max(0, Num.parse(text))));
		});

		final String perm = s.getString("permission", "");
		// A right click clears the permission to an empty string; typing "none" in any case also
		// clears it, and other text is trimmed.
		this.set(14, this.button("TRIPWIRE_HOOK", "gui.product.permission", "{value}", perm != null && !perm.isEmpty() ? perm : "-"), e -> {
			if (e.isRightClick()) this.change(now -> now.set("permission", ""));
			else this.ask("editor.ask-permission", perm, (now, text) -> now.set("permission", text.equalsIgnoreCase("none") ? "" : text.trim()));
		});

		final boolean sale = s.getBoolean("sale", true);
		final ConfigurationSection dyn = s.getConfigurationSection("dynamic");
		// The mode is "off" when there is no dynamic section or enabled is false; a list mode is
		// joined with "+", so [demand, random] gives "demand+random"; otherwise it is the string
		// mode, which defaults to "demand".
		final String mode = dyn == null || !dyn.getBoolean("enabled", true) ? "off"
			: dyn.isList("mode") ? String.join("+", dyn.getStringList("mode")) : dyn.getString("mode", "demand");
		// Only shown for products with a price. The min and max labels default to 50 and 200 and
		// are cut to whole numbers.
		if (product) this.set(29, this.button(mode.equals("off") ? "GRAY_DYE" : "GOLD_BLOCK", "gui.product.dynamic",
			"{value}", mode, "{min}", dyn == null ? "50" : String.valueOf((int) dyn.getDouble("min", 50)), "{max}", dyn == null ? "200" : String.valueOf((int) dyn.getDouble("max", 200))), e -> {
			if (e.isRightClick()) {
				this.ask("editor.ask-dynamic-range", (dyn == null ? "50" : String.valueOf((int) dyn.getDouble("min", 50))) + " " + (dyn == null ? "200" : String.valueOf((int) dyn.getDouble("max", 200))), (now, text) -> {
					final String[] p = text.trim().split("\\s+");
					// Percent signs are stripped, so "80% 150" gives 80 and 150. After parsing, lo
					// is raised to at least 1 and hi to at least lo: "0 10" gives 1 and 10, and
					// "120 100" gives 120 and 120.
					double lo = p.length > 0 ? Num.parse(p[0].replace("%", "")) : 50, hi = p.length > 1 ? Num.parse(p[1].replace("%", "")) : 200;
					if (lo < 1) lo = 1;
					if (hi < lo) hi = lo;
					now.set("dynamic.min", lo);
					now.set("dynamic.max", hi);
				});
			} else if (!e.isShiftClick()) {
				// Cycles off, demand, random, schedule, then off again; any other mode, such as a
				// joined list, goes to off.
				final String next = mode.equals("off") ? "demand" : mode.equals("demand") ? "random" : mode.equals("random") ? "schedule" : "off";
				this.change(now -> {
					if (next.equals("off")) now.set("dynamic.enabled", false);
					else {
						// Removing the enabled key lets the default of true apply, as the mode
						// reading above shows.
						now.set("dynamic.enabled", null);
						now.set("dynamic.mode", next);
					}
				});
			} else {
				// A mode containing random but not demand asks for one swing value, default "20".
				// Any other mode asks for a step and an optional recover value, default "3 2";
				// negative values become 0.
				final boolean random = mode.contains("random") && !mode.contains("demand");
				this.ask(random ? "editor.ask-dynamic-swing" : "editor.ask-dynamic-demand", random ? "20" : "3 2", (now, text) -> {
					final String[] p = text.trim().split("\\s+");
					if (random) now.set("dynamic.swing", Math.max(0, Num.parse(p[0].replace("%", ""))));
					else {
						now.set("dynamic.step", Math.max(0, Num.parse(p[0].replace("%", ""))));
						if (p.length > 1) now.set("dynamic.recover", Math.max(0, Num.parse(p[1].replace("%", ""))));
					}
				});
			}
		});
		this.set(23, this.button(sale ? "LIME_DYE" : "GRAY_DYE", "gui.product.sale", "{value}", this.onOff(sale)), e ->
			this.change(now -> now.set("sale", !now.getBoolean("sale", true))));

		final boolean adminOnly = s.getBoolean("admin-only", false);
		this.set(24, this.button(adminOnly ? "REDSTONE_TORCH" : "LEVER", "gui.product.admin-only", "{value}", this.onOff(adminOnly)), e ->
			this.change(now -> now.set("admin-only", !now.getBoolean("admin-only", false))));

		this.set(20, this.button("OAK_SIGN", "gui.product.name", "{value}", String.valueOf(s.getString("name", ""))),
			e -> this.ask("editor.ask-name", s.getString("name", ""), (now, text) -> now.set("name", text)));

		final List<String> cmds = new ArrayList<>(s.getStringList("commands"));
		this.set(21, this.button("COMMAND_BLOCK", "gui.product.commands", "{value}", String.valueOf(cmds.size()),
			"{last}", cmds.isEmpty() ? "-" : cmds.get(cmds.size() - 1)), e -> {
			if (e.isRightClick()) {
				this.change(now -> {
					final List<String> list = new ArrayList<>(now.getStringList("commands"));
					// A right click drops the last command; an empty list is saved as it is.
					if (!list.isEmpty()) list.remove(list.size() - 1);
					now.set("commands", list);
				});
			} else {
				this.ask("editor.ask-command", "", (now, text) -> {
					String c = text.trim();
					// A leading slash is dropped, so "/say hi" is stored as "say hi".
					if (c.startsWith("/")) c = c.substring(1);
					final List<String> list = new ArrayList<>(now.getStringList("commands"));
					list.add(c);
					now.set("commands", list);
				});
			}
		});

		final List<?> give = s.getList("give");
		final List<Object> giveList = give == null ? new ArrayList<>() : new ArrayList<>(give);
		this.set(22, this.button("CHEST_MINECART", "gui.product.give", "{value}", String.valueOf(giveList.size())), e -> {
			if (e.isRightClick()) {
				this.change(now -> {
					final List<Object> list = now.getList("give") == null ? new ArrayList<>() : new ArrayList<>(now.getList("give"));
					if (!list.isEmpty()) list.remove(list.size() - 1);
					now.set("give", list);
				});
			} else {
				final ItemStack hand = Compat.hand(this.viewer);
				// An empty hand, or any item type whose name ends in AIR, is refused with a
				// message and nothing is saved.
				if (hand == null || hand.getType().name().endsWith("AIR")) {
					this.lang().send(this.viewer, "editor.empty-hand");
					return;
				}
				// The stack is prepared before change runs, and what EditorSession.clean returns
				// is what gets added to the give list.
				final ItemStack item = EditorSession.clean(hand);
				this.change(now -> {
					final List<Object> list = now.getList("give") == null ? new ArrayList<>() : new ArrayList<>(now.getList("give"));
					list.add(item);
					now.set("give", list);
				});
			}
		});

		this.set(41, this.button("BARRIER", "gui.product.delete"), e -> {
			// Deleting needs a shift-click; a plain click only sends a hint.
			if (!e.isShiftClick()) {
				this.lang().send(this.viewer, "editor.delete-shift");
				return;
			}
			this.editor.reloadDef();
			// Setting the key to null removes the whole product entry, so the view goes back to
			// the session's menu instead of reopening this one.
			this.editor.def.yaml.set("items." + this.key, null);
			this.editor.def = this.plugin.menus().save(this.editor.def);
			this.lang().send(this.viewer, "editor.deleted", "{item}", this.key);
			this.editor.openLater();
		});

		this.set(39, this.button("DARK_OAK_DOOR", "gui.common.back"), e -> this.editor.openLater());

		this.fill();
	}
}
