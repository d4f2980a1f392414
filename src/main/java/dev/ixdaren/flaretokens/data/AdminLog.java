/*
 * Records admin actions as Storage.AdminEntry records passed to the plugin's tokens() store. Every
 * log call returns without recording until init has set the plugin. Setting changes reach the
 * trail only while as() has set a thread-local actor, so callers must wrap setting edits in as()
 * for setting() to attribute them.
 */
package dev.ixdaren.flaretokens.data;

import dev.ixdaren.flaretokens.FlareTokens;

import org.bukkit.command.CommandSender;

/**
 * The admin/audit trail. {@link #as} attributes the setting changes made
 * while it runs to the given admin.
 */
public final class AdminLog {

	/**
	 * Null until init runs; log copies it into a local once, so a single call checks and uses the
	 * same instance.
	 */
	private static FlareTokens plugin;

	/** The acting admin, kept across re-entrant calls. */
	private static final ThreadLocal<String> ACTOR = new ThreadLocal<>();

	private AdminLog() {
	}

	/** Enables the trail. */
	public static void init(FlareTokens instance) {
		plugin = instance;
	}

	/** Runs {@code action} with {@code who} as the acting admin, restoring the previous one afterwards. */
	public static void as(String who, Runnable action) {
		// The previous actor is saved so nested as() calls restore the outer admin; when there was
		// none, remove clears the thread's slot rather than leaving it set to null.
		String before = ACTOR.get();
		ACTOR.set(who);
		try {
			action.run();
		} finally {
			if (before == null) {
				ACTOR.remove();
			} else {
				ACTOR.set(before);
			}
		}
	}

	/** Logs an action done by {@code by}, or by "?" when there is no sender. */
	public static void log(CommandSender by, String action, String target, long amount, String detail) {
		log(by == null ? "?" : by.getName(), action, target, amount, detail);
	}

	/** Logs on behalf of {@code by}, when the trail is enabled. */
	public static void log(String by, String action, String target, long amount, String detail) {
		FlareTokens flare = plugin;
		if (flare == null || flare.tokens() == null || !flare.getConfig().getBoolean("admin-log.enabled", true)) {
			return;
		}
		Storage.AdminEntry entry = new Storage.AdminEntry(System.currentTimeMillis(), by, action, target, amount, detail,
				flare.tokens().serverName());
		flare.tokens().adminLog(entry);
	}

	/** Logs a setting change. {@code file} is {@code config.yml}, or the other file's name. */
	public static void setting(String file, String path, String value) {
		String who = ACTOR.get();
		if (who == null) {
			return;
		}
		String v = value == null ? "" : value;
		// Targets in config.yml show only the path. Values longer than 120 characters become the
		// first 117 plus "...", so a 200-character value is logged as exactly 120.
		log(who, "setting", ("config.yml".equals(file) ? "" : file + ": ") + path, 0, v.length() > 120 ? v.substring(0, 117) + "..." : v);
	}
}
