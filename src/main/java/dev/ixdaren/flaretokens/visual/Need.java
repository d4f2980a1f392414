/*
 * Each constant holds the minor and patch of the 1.x.y server version its feature needs, and
 * whether it is Paper-only. ok() checks the version once and caches the result; for DIALOG,
 * MANNEQUIN and DISPLAY it also loads their API classes. missing builds the notes shown to players
 * from the lang file for a feature that fails that check.
 */
package dev.ixdaren.flaretokens.visual;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Ver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;

/**
 * <p>
 * Visual features that need a newer server version, and for some a Paper server.
 * Checks once whether each one is available and gives the notes to show when one is missing.
 * </p>
 */
public enum Need {

	/** Advancement toasts. Need: 1.12. */
	TOAST(12, 0, false),
	/** Display entities. Need: 1.19.4. */
	DISPLAY(19, 4, false),
	/** Tooltips. Need: 1.21.2. */
	TOOLTIP(21, 2, false),
	/** Mannequins. Need: 1.21.9. */
	MANNEQUIN(21, 9, false),
	/** Paper dialogs. Need: 1.21.7 and a Paper server. */
	DIALOG(21, 7, true);

	final int minor;
	final int patch;
	final boolean paper;
	/**
	 * Null until ok() first runs; after that it holds the cached result, including false.
	 */
	private Boolean ok;

	Need (int minor, int patch, boolean paper) {
		this.minor = minor;
		this.patch = patch;
		this.paper = paper;
	}

	/** @return the needed version as {@code 1.x} or {@code 1.x.y}. */
	public String version() { return "1." + minor + (patch > 0 ? "." + patch : ""); }

	/**
	 * Is the feature available (server version, and for some features the needed classes)?
	 * Checked once, then cached.
	 *
	 * @return true if it works
	 */
	public boolean ok () {
		if (ok == null) {
			boolean v = Ver.atLeast(minor, patch);
			// TOAST and TOOLTIP rely on the version alone; the others also need their classes,
			// which are checked only when the version passes.
			if (v && this == DIALOG) v = exists("io.papermc.paper.dialog.Dialog") && exists("io.papermc.paper.registry.data.dialog.action.DialogActionCallback");
			else if (v && this == MANNEQUIN) v = exists("org.bukkit.entity.Mannequin");
			else if (v && this == DISPLAY) v = exists("org.bukkit.entity.TextDisplay");
			ok = v;
		}
		return ok;
	}

	/** @return true if {@link #MANNEQUIN} works and Paper's {@code ResolvableProfile} is present. */
	public static boolean paperMannequin () { return MANNEQUIN.ok() && exists("io.papermc.paper.datacomponent.item.ResolvableProfile"); }

	/**
	 * The notes explaining why this feature is missing and what is used instead, one per line.
	 * Empty for a working feature.
	 *
	 * @param plugin this plugin
	 * @return the notes
	 */
	public List<String> missing (FlareTokens plugin) {
		List<String> out = new ArrayList<>();
		if (!ok()) {
			String key = paper ? "gui.need.paper" : "gui.need.version";
			// Example: a missing DIALOG uses gui.need.paper with {version} 1.21.7, then adds the
			// lines of gui.need.fallback-dialog.
			out.add(plugin.lang().raw(key).replace("{version}", version()).replace("{server}", Ver.text()).replace("{software}", Bukkit.getName()));
			out.addAll(plugin.lang().lines("gui.need.fallback-" + name().toLowerCase(Locale.ROOT)));
		}
		return out;
	}

	/**
	 * Any Throwable from Class.forName, not only ClassNotFoundException, counts as absent;
	 * paperMannequin calls this on every use because that lookup is not cached.
	 */
	static boolean exists (String cls) { try { Class.forName(cls); return true; } catch (Throwable t) { return false; } }
}
