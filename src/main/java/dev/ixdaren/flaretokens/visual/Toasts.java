/*
 * Shows a one-line toast by granting a hidden advancement whose only criterion uses the impossible
 * trigger, then revoking it so it can show again. show normalizes icon and frame, then on the
 * global scheduler asks ensure for the advancement that matches icon, frame and rendered text;
 * load builds it when it is missing. made caches those keys in access order and removes the least
 * recently used advancement from the server once it holds more than KEEP entries. balance and
 * daily read text, icon and frame from config and pass them to show. prepare builds the same
 * advancements ahead of time, and clear removes them all.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Num;
import dev.ixdaren.flaretokens.util.Sched;
import dev.ixdaren.flaretokens.util.Ver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * <p>
 * Toast pop-ups for balance milestones and daily streaks.
 * Off unless {@code toasts.enabled} is set.
 * </p>
 * <p>
 * Each toast is a hidden advancement that is granted and revoked again right after.
 * Without toast support the text goes to the action bar instead.
 * </p>
 */
public final class Toasts {

	//:most advancements kept before the least recently used one is removed
	private static final int KEEP = 256;
	/** The daily milestone toast text when neither the day nor toasts.daily sets one. */
	private static final String DAILY_TEXT = "&#FFC83D{day} days in a row!";

	private final FlareTokens plugin;
	private final Visuals visuals;
	//:toast id (icon|frame|text) to advancement key, in access order
	private final Map<String, NamespacedKey> made = new LinkedHashMap<String, NamespacedKey>(64, .75F, true) {
		// Called after each put; because the map is in access order, the entry dropped when the
		// 257th is added is the one least recently read or written, and its advancement is also
		// removed from the server.
		@Override protected boolean removeEldestEntry (Map.Entry<String, NamespacedKey> e) {
			if (size() > KEEP) { Toasts.remove(e.getValue()); return true; }
			return false;
		}
	};
	/**
	 * Only ever incremented, even across clear, so every key made here is distinct.
	 */
	private int counter;

	Toasts (FlareTokens plugin, Visuals visuals) {
		this.plugin = plugin;
		this.visuals = visuals;
	}

	/** @return true if toasts are enabled. */
	public boolean on () { return this.visuals.config().getBoolean("toasts.enabled", false); }

	/**
	 * Show a toast for a daily streak milestone.
	 *
	 * @param p player
	 * @param day streak number at the milestone
	 * @param ownText text set for this milestone, or {@code null}
	 */
	public void daily (Player p, String day, String ownText) {
		ConfigurationSection c = this.visuals.config().getConfigurationSection("toasts.daily");
		// A non-blank ownText wins over the configured text; toasts.enabled is checked later
		// inside show.
		String text = ownText != null && !ownText.trim().isEmpty() ? ownText : (c == null ? DAILY_TEXT : c.getString("text", DAILY_TEXT));
		show(p, c == null ? "CLOCK" : c.getString("icon", "CLOCK"), text, c == null ? "goal" : c.getString("frame", "goal"), "{day}", day, "{streak}", day);
	}

	/**
	 * Show a toast when the balance rises past a milestone amount.
	 * If several are crossed at once, the highest one is shown.
	 *
	 * @param p player (can be {@code null})
	 * @param before balance before
	 * @param after balance after
	 */
	public void balance (Player p, long before, long after) {
		if (p == null || after <= before || !on()) return;
		ConfigurationSection m = this.visuals.config().getConfigurationSection("toasts.milestones");
		if (m == null || !m.getBoolean("enabled", true)) return;
		ConfigurationSection list = m.getConfigurationSection("amounts");
		if (list == null) return;
		//:highest milestone crossed
		long best = -1;
		String bestKey = null;
		for (String k : list.getKeys(false)) {
			long v = Num.parse(k);
			// Example: before 900 and after 12000, with keys 1000, 5000 and 20000, crosses 1000
			// and 5000 and picks 5000. Landing exactly on a milestone counts, but already being at
			// it does not; keys that parse to 0 or less are skipped.
			if (v > 0 && before < v && after >= v && v > best) { best = v; bestKey = k; }
		}
		if (bestKey == null) return;
		ConfigurationSection one = list.getConfigurationSection(bestKey);
		// An entry is either a section with its own text, icon and frame, or a plain string used
		// as its text.
		String own = one != null ? one.getString("text", "") : list.getString(bestKey, "");
		String text = own != null && !own.trim().isEmpty() ? own : m.getString("text", "");
		String icon = one != null ? one.getString("icon", m.getString("icon", "GOLD_INGOT")) : m.getString("icon", "GOLD_INGOT");
		String frame = one != null ? one.getString("frame", m.getString("frame", "goal")) : m.getString("frame", "goal");
		// {balance} gets the milestone amount, not the actual new balance. A blank shared text
		// makes show return without a toast.
		show(p, icon, text, frame, "{milestone}", Num.commas(best), "{balance}", Num.commas(best));
	}

	/**
	 * Show one toast to a player.
	 * Only the first line of the text is used; an unknown frame or item falls back to {@code goal} and gold ingot.
	 * Does nothing if toasts are off, the player is {@code null} or offline, or the text is blank.
	 *
	 * @param p who to show it to (can be {@code null})
	 * @param icon item name
	 * @param text text (with {@code &} color codes)
	 * @param frame {@code task}, {@code goal} or {@code challenge}
	 * @param pairs token-value pairs, like in {@link Visuals#text}
	 */
	public void show (Player p, String icon, String text, String frame, String... pairs) {
		if (p == null || !p.isOnline() || text == null || text.trim().isEmpty() || !on()) return;
		// Splits on a newline or '|' and keeps the first piece, so Rich!|Next becomes Rich!;
		// tokens are filled in for this player.
		String line = this.visuals.text(text.split("\\n|\\|")[0], p, pairs);
		if (!Need.TOAST.ok()) { Compat.actionBar(p, line); return; }
		String f = frame == null ? "goal" : frame.toLowerCase(Locale.ROOT);
		if (!f.equals("task") && !f.equals("goal") && !f.equals("challenge")) f = "goal";
		String mat = (icon == null || icon.trim().isEmpty()) ? "GOLD_INGOT" : icon.trim().toUpperCase(Locale.ROOT);
		if (Material.matchMaterial(mat) == null) mat = "GOLD_INGOT";
		//:each distinct toast's advancement is made once and reused
		String frameFinal = f;
		String matFinal = mat;
		Sched.global(() -> {
			// Read before ensure, so fresh is true only when this call builds the advancement; the
			// get also refreshes the entry's place in the access order.
			boolean fresh = this.made.get(matFinal + "|" + frameFinal + "|" + line) == null;
			Advancement adv = ensure(matFinal, frameFinal, line);
			// A build failure falls back to the action bar, the same as on servers without toasts.
			if (adv == null) { Compat.actionBar(p, line); return; }
			//:wait longer for a newly made advancement
			Sched.later(p, fresh ? 10L : 1L, () -> {
				if (!p.isOnline()) return;
				AdvancementProgress pr = p.getAdvancementProgress(adv);
				// Awarding the remaining criterion completes the advancement, which pops the
				// toast.
				for (String c : pr.getRemainingCriteria()) pr.awardCriteria(c);
				//:revoke again so the same toast can show next time
				Sched.later(p, 2L, () -> {
					if (!p.isOnline()) return;
					AdvancementProgress back = p.getAdvancementProgress(adv);
					for (String c : back.getAwardedCriteria()) back.revokeCriteria(c);
				});
			});
		});
	}

	//:advancement for this icon, frame and text; made when missing
	private Advancement ensure (String mat, String frame, String line) {
		String id = mat + "|" + frame + "|" + line;
		NamespacedKey key = this.made.get(id);
		// A cached key whose advancement is no longer known to the server is rebuilt under a new
		// key.
		Advancement adv = key == null ? null : Bukkit.getAdvancement(key);
		if (adv == null) {
			// Example: counter 37 gives 11 in base 36, so the key is toast/11_ followed by the hex
			// hash of the id.
			key = new NamespacedKey(this.plugin, "toast/" + Integer.toString(++this.counter, 36) + "_" + Integer.toHexString(id.hashCode()));
			adv = load(key, mat, line, frame);
			// Only successful builds are cached, so a failed one is tried again on the next show.
			if (adv != null) this.made.put(id, key);
		}
		return adv;
	}

	/**
	 * Make the advancements for all configured milestone and daily toasts ahead of time.
	 * Does nothing if toasts are off or not supported.
	 */
	public void prepare () {
		if (!on() || !Need.TOAST.ok()) return;
		//:entries of {icon, frame, line}
		List<String[]> want = new ArrayList<>();
		ConfigurationSection m = this.visuals.config().getConfigurationSection("toasts.milestones");
		if (m != null && m.getBoolean("enabled", true) && m.getConfigurationSection("amounts") != null) {
			ConfigurationSection list = m.getConfigurationSection("amounts");
			for (String k : list.getKeys(false)) {
				long v = Num.parse(k);
				ConfigurationSection one = list.getConfigurationSection(k);
				String own = one != null ? one.getString("text", "") : list.getString(k, "");
				String text = own != null && !own.trim().isEmpty() ? own : m.getString("text", "");
				String icon = one != null ? one.getString("icon", m.getString("icon", "GOLD_INGOT")) : m.getString("icon", "GOLD_INGOT");
				String frame = one != null ? one.getString("frame", m.getString("frame", "goal")) : m.getString("frame", "goal");
				String n = Num.commas(v);
				// Rendered without a player; show only reuses this advancement when its own
				// rendering for a real player gives the same line, otherwise it builds another.
				want.add(new String[] {
						icon, frame, this.visuals.text(text.split("\\n|\\|")[0], null, "{milestone}", n, "{balance}", n)
				});
			}
		}
		ConfigurationSection days = this.plugin.getConfig().getConfigurationSection("daily.milestones");
		ConfigurationSection d = this.visuals.config().getConfigurationSection("toasts.daily");
		if (days != null) for (String day : days.getKeys(false)) {
			// Only daily milestones with toast set to true are prepared.
			if (!days.getBoolean(day + ".toast", false)) continue;
			String own = days.getString(day + ".toast-text", "");
			String text = own != null && !own.trim().isEmpty() ? own : (d == null ? DAILY_TEXT : d.getString("text", DAILY_TEXT));
			want.add(new String[] {
					d == null ? "CLOCK" : d.getString("icon", "CLOCK"), d == null ? "goal" : d.getString("frame", "goal"),
					this.visuals.text(text.split("\\n|\\|")[0], null, "{day}", day, "{streak}", day)
			});
		}
		Sched.global(() -> {
			for (String[] w : want) {
				String mat = w[0] == null ? "GOLD_INGOT" : w[0].trim().toUpperCase(Locale.ROOT);
				if (Material.matchMaterial(mat) == null) mat = "GOLD_INGOT";
				String f = w[1] == null ? "goal" : w[1].toLowerCase(Locale.ROOT);
				if (!f.equals("task") && !f.equals("goal") && !f.equals("challenge")) f = "goal";
				// Normalized exactly like show so that the ids match; blank lines are skipped
				// because show never displays them.
				if (!w[2].trim().isEmpty()) ensure(mat, f, w[2]);
			}
		});
	}

	//:builds the advancement JSON and loads it into the server
	private Advancement load (NamespacedKey key, String material, String legacyText, String frame) {
		String item = "minecraft:" + material.toLowerCase(Locale.ROOT);
		//:from 1.20.5 the icon uses "id", before that "item"
		String icon = Ver.atLeast(20, 5) ? "{\"id\":\"" + item + "\"}" : "{\"item\":\"" + item + "\"}";
		String title = component(legacyText);
		// The impossible trigger keeps the criterion from being earned in play, so the grant in
		// show is the only way to complete it; show_toast true makes that grant pop the toast, and
		// announce_to_chat false keeps it out of chat.
		String json = "{\"criteria\":{\"shown\":{\"trigger\":\"minecraft:impossible\"}},"
				+ "\"display\":{\"icon\":" + icon
				+ ",\"title\":" + title
				+ ",\"description\":{\"text\":\"\"}"
				+ ",\"frame\":\"" + frame + "\""
				+ ",\"show_toast\":true,\"announce_to_chat\":false,\"hidden\":true"
				+ ",\"background\":\"minecraft:textures/block/stone.png\"}}";
		try {
			// Loading through Bukkit's UnsafeValues registers the advancement under key; any
			// failure is logged and gives null.
			return org.bukkit.Bukkit.getUnsafe().loadAdvancement(key, json);
		} catch (Throwable t) {
			this.plugin.getLogger().warning("Could not make the toast \"" + legacyText + "\": " + t.getMessage());
			return null;
		}
	}

	/**
	 * Static so that the map's anonymous subclass can call it while a put is in progress.
	 */
	private static void remove (NamespacedKey key) {
		//:removal runs on the global scheduler; failures are ignored
		try { Sched.global(() -> org.bukkit.Bukkit.getUnsafe().removeAdvancement(key)); }
		catch (Throwable ignored) {}
	}

	//:legacy text as a JSON text component; plain escaped text if serializing fails
	static String component (String legacy) {
		try {
			return ComponentSerializer.toString(TextComponent.fromLegacyText(legacy));
		} catch (Throwable t) {
			// The fallback escapes only backslashes and quotes, and keeps any color codes as
			// literal text.
			return "{\"text\":\"" + legacy.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		}
	}

	/** Removes every advancement made here from the server. */
	void clear () {
		// Unlike remove, this removes each advancement at once on the calling thread; the counter
		// keeps its value.
		for (NamespacedKey k : this.made.values()) {
			try { org.bukkit.Bukkit.getUnsafe().removeAdvancement(k); }
			catch (Throwable ignored) {}
		}
		this.made.clear();
	}
}
