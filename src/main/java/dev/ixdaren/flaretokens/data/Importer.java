/*
 * Turns another plugin's stored balances into a Result mapping player UUIDs to token amounts,
 * along with display names, a skipped count and any names that could not be resolved. read picks a
 * reader by source word: TokenManager's MySQL table or data.yml; PlayerPoints, asked live through
 * Sources first and then read from storage.yml or a SQLite table; any YAML file under the plugins
 * folder; or the Sources registry for every other word. Every reader funnels rows through put,
 * which drops zeros, counts bad rows and parks name keys in byName. Callers then run resolveNames
 * to move those names onto UUIDs, and total sums the result with saturating addition.
 */
package dev.ixdaren.flaretokens.data;

import dev.ixdaren.flaretokens.FlareTokens;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Imports balances from other token plugins.
 *
 * <ul>
 *   <li>Balances are keyed by player UUID; sources that only store names
 *       are resolved against the server's known players afterwards.</li>
 *   <li>SQL sources are read over a <i>read-only</i> connection and YAML
 *       files are only ever <i>read</i>. Nothing here writes anything.</li>
 * </ul>
 */
public final class Importer {

	/**
	 * Only the 8-4-4-4-12 hex-and-dash form counts as a UUID key; anything else falls through to
	 * the name check in put.
	 */
	private static final Pattern UUID_RE = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/** Adds, saturating at Long.MAX_VALUE on overflow. */
	private static long add(long a, long b) {
		long r = a + b;
		// Overflow has happened exactly when both operands share a sign the result lacks. For
		// example, Long.MAX_VALUE + 1 wraps negative, both XORs are negative, and MAX_VALUE is
		// returned. The shown callers only add positive amounts, so only the upward side comes
		// into play.
		return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
	}

	/**
	 * Maps the names collected from name-keyed sources onto known players.
	 * Names no known player answers to are listed in unknownNames.
	 */
	public static void resolveNames(Result r) {
		if (r.byName.isEmpty()) {
			return;
		}
		// Names are lower-cased so a lookup ignores capitalisation; if two players share a
		// lower-cased name, the one later in getOfflinePlayers wins.
		Map<String, UUID> known = new HashMap<>();
		for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
			if (op.getName() != null) {
				known.put(op.getName().toLowerCase(Locale.ROOT), op.getUniqueId());
			}
		}
		// An offline-mode server keys players by the UUID computed from the
		// name, so an unknown name falls back to that one there; online
		// servers never guess.
		boolean offline = !Bukkit.getOnlineMode();
		for (Map.Entry<String, Long> e : r.byName.entrySet()) {
			UUID id = known.get(e.getKey().toLowerCase(Locale.ROOT));
			if (id == null && offline) {
				// This is the offline-mode player UUID, built as a name-based UUID of
				// "OfflinePlayer:" plus the name exactly as stored, so case matters here even
				// though the lookup above ignored it.
				id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + e.getKey()).getBytes(StandardCharsets.UTF_8));
			}
			if (id == null) {
				r.unknownNames.add(e.getKey());
				continue;
			}
			// A player found both by UUID and by name gets the saturated sum of both amounts; the
			// name overwrites any earlier one for that id.
			r.values.merge(id, e.getValue(), Importer::add);
			r.names.put(id, e.getKey());
		}
		// Clearing byName makes a second call a no-op, so no name-keyed balance is merged twice.
		r.byName.clear();
	}

	/**
	 * The accumulator every reader fills. values and names keep insertion order, and values holds
	 * only positive amounts because put drops everything else.
	 */
	public static final class Result {
		public final Map<UUID, Long> values = new LinkedHashMap<>();
		/** Names collected on the way, to fill in the displayed name too. */
		public final Map<UUID, String> names = new LinkedHashMap<>();
		/**
		 * Balances keyed by player NAME rather than UUID. They are resolved
		 * against known players by {@link #resolveNames}, so the unknown ones
		 * can be reported instead of inventing an identity for them.
		 */
		public final Map<String, Long> byName = new LinkedHashMap<>();
		/** Name-keyed rows that no known player answered to. */
		public final List<String> unknownNames = new ArrayList<>();
		/**
		 * A label for where the balances came from, set by each reader.
		 */
		public String source = "";
		/**
		 * Rows put rejected: negative amounts, null keys, and keys that are neither a UUID nor a
		 * 1–16 character name.
		 */
		public int skipped;

		/**
		 * Sums with add, so a total beyond Long.MAX_VALUE reads as MAX_VALUE instead of wrapping.
		 */
		long total() {
			long t = 0;
			for (long v : values.values()) {
				t = add(t, v);
			}
			return t;
		}
	}

	private Importer() {
	}

	/** Reads the named source. `file` and `from` read an arbitrary YAML file. */
	public static Result read(FlareTokens plugin, String what, String file) throws Exception {
		// The parent of this plugin's data folder is the plugins directory that every reader is
		// rooted at.
		File plugins = plugin.getDataFolder().getParentFile();
		switch (what) {
			case "tokenmanager":
				return tokenManager(new File(plugins, "TokenManager"));
			case "playerpoints":
				// A running PlayerPoints is asked first; its files are the fallback.
				Sources.Source pp = Sources.find("playerpoints");
				if (Sources.state(pp) == Sources.State.RUNNING) {
					Result live = new Result();
					// When ask reports false, live is dropped and the files are read into a fresh
					// Result.
					if (Sources.ask(pp, live)) {
						return live;
					}
				}
				return playerPoints(new File(plugins, "PlayerPoints"));
			case "file":
			case "from":
				return anyYaml(resolve(plugins, file));
			default:
				// Every other source comes from the Sources registry.
				Sources.Source s = Sources.find(what);
				if (s == null) {
					throw new IllegalArgumentException("@import-unknown");
				}
				return Sources.read(plugins, s, Sources.state(s));
		}
	}

	/** Resolves a user-supplied path, jailed to the plugins folder. */
	private static File resolve(File plugins, String path) throws Exception {
		if (path == null || path.trim().isEmpty()) {
			throw new IllegalArgumentException("@import-write-file");
		}
		// Backslashes become slashes and a leading plugins/ is dropped, so both
		// "plugins/Foo/data.yml" and "Foo\data.yml" resolve to Foo/data.yml inside the plugins
		// folder.
		String p = path.trim().replace('\\', '/');
		if (p.startsWith("plugins/")) {
			p = p.substring("plugins/".length());
		}
		// Canonicalising collapses ".." and resolves symbolic links before the prefix check, so
		// "Foo/../../x.yml" ends up outside the folder and is rejected.
		File f = new File(plugins, p).getCanonicalFile();
		// The trailing separator stops a sibling such as a "plugins2" folder from passing, and it
		// also rejects the plugins folder itself.
		if (!f.getPath().startsWith(plugins.getCanonicalPath() + File.separator)) {
			throw new IllegalArgumentException("@import-inside");
		}
		if (!f.isFile()) {
			throw new IllegalArgumentException("@import-not-found|plugins/" + p);
		}
		// The extension check ignores case, so .YML and .Yaml are accepted too.
		if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".yml") && !f.getName().toLowerCase(Locale.ROOT).endsWith(".yaml")) {
			throw new IllegalArgumentException("@import-yml");
		}
		return f;
	}

	// TokenManager

	private static Result tokenManager(File dir) throws Exception {
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("@import-missing|TokenManager|TokenManager");
		}
		YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(dir, "config.yml"));
		Result r = new Result();
		// When TokenManager is set to MySQL, only the database is read and data.yml is never
		// consulted. The URL template's placeholders are filled from the same section, using
		// defaults for missing keys.
		if (cfg.getBoolean("data.mysql.enabled", false)) {
			ConfigurationSection m = cfg.getConfigurationSection("data.mysql");
			String url = m.getString("url", "jdbc:mysql://%hostname%:%port%/%database%")
					.replace("%hostname%", m.getString("hostname", "127.0.0.1"))
					.replace("%port%", m.getString("port", "3306"))
					.replace("%database%", m.getString("database", "database"));
			// The table NAME is interpolated into the query, so it is held
			// to a safe identifier charset.
			String table = m.getString("table", "tokenmanager");
			if (!table.matches("[A-Za-z0-9_]{1,64}")) {
				throw new IllegalArgumentException("@import-tm-table");
			}
			r.source = "TokenManager MySQL (" + table + ")";
			// Servers on the old driver have the old class.
			String[] drivers = { "com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver" };
			// Loads whichever driver class exists. If neither exists, getConnection is still
			// attempted and the driver manager decides the outcome.
			for (String driver : drivers) {
				try {
					Class.forName(driver);
					break;
				} catch (ClassNotFoundException ignored) {
				}
			}
			try (Connection c = DriverManager.getConnection(url, m.getString("username", "root"), m.getString("password", ""))) {
				c.setReadOnly(true);
				// Without a uuid column the rows are keyed by name and
				// resolved to players later.
				boolean byName = !hasColumn(c, table, "uuid");
				// Name-keyed rows pass through put into byName and wait for resolveNames; uuid
				// rows go straight into values.
				try (Statement st = c.createStatement();
					 ResultSet rs = st.executeQuery("SELECT " + (byName ? "name" : "uuid") + ", tokens FROM " + table)) {
					while (rs.next()) {
						put(r, rs.getString(1), rs.getLong(2));
					}
				}
			}
			return r;
		}
		File data = new File(dir, "data.yml");
		if (!data.isFile()) {
			throw new IllegalArgumentException("@import-not-found|plugins/TokenManager/data.yml");
		}
		r.source = "TokenManager data.yml";
		// Each key under Players is a UUID or a name; a non-numeric value reads as 0 and put
		// ignores it, and a missing section yields an empty Result.
		ConfigurationSection players = YamlConfiguration.loadConfiguration(data).getConfigurationSection("Players");
		if (players != null) {
			for (String k : players.getKeys(false)) {
				put(r, k, players.getLong(k));
			}
		}
		return r;
	}

	// PlayerPoints

	private static Result playerPoints(File dir) throws Exception {
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("@import-missing|PlayerPoints|PlayerPoints");
		}
		Result r = new Result();
		// The export file is preferred when present.
		File export = new File(dir, "storage.yml");
		if (export.isFile()) {
			YamlConfiguration y = YamlConfiguration.loadConfiguration(export);
			// Balances sit under Points or, failing that, Players; UUIDs, when present, maps the
			// same keys to player names.
			ConfigurationSection pts = y.getConfigurationSection("Points");
			if (pts == null) {
				pts = y.getConfigurationSection("Players");
			}
			ConfigurationSection names = y.getConfigurationSection("UUIDs");
			if (pts != null) {
				r.source = "PlayerPoints storage.yml";
				for (String k : pts.getKeys(false)) {
					UUID id = put(r, k, pts.getLong(k));
					// Names are recorded only for keys that put accepted as UUIDs.
					if (id != null && names != null && names.isString(k)) {
						r.names.put(id, names.getString(k));
					}
				}
				return r;
			}
		}
		// Otherwise the first SQLite file with a points table is read.
		File[] dbs = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".db"));
		if (dbs == null || dbs.length == 0) {
			throw new IllegalArgumentException("@import-pp-none");
		}
		// Throws ClassNotFoundException when the SQLite driver is absent, which ends the import.
		Class.forName("org.sqlite.JDBC");
		for (File db : dbs) {
			Properties ro = new Properties();
			ro.setProperty("open_mode", "1"); // SQLITE_OPEN_READONLY
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath(), ro)) {
				String table = null;
				// When several tables end in "points" and have both uuid and points columns, the
				// last one listed is used.
				try (ResultSet t = c.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
					while (t.next()) {
						String n = t.getString("TABLE_NAME");
						if (n.toLowerCase(Locale.ROOT).endsWith("points") && hasColumn(c, n, "uuid") && hasColumn(c, n, "points")) {
							table = n;
						}
					}
				}
				// A table name outside the identifier charset is skipped like a missing table,
				// because it is spliced into the SQL.
				if (table == null || !table.matches("[A-Za-z0-9_]{1,64}")) {
					continue;
				}
				r.source = "PlayerPoints " + db.getName();
				try (Statement st = c.createStatement();
					 ResultSet rs = st.executeQuery("SELECT uuid, points FROM " + table)) {
					while (rs.next()) {
						put(r, rs.getString(1), rs.getLong(2));
					}
				}
				// The username cache, when it exists, names the players; it
				// lives next to the balances.
				String cacheTable = table.substring(0, table.length() - "points".length()) + "username_cache";
				if (cacheTable.matches("[A-Za-z0-9_]{1,64}") && hasColumn(c, cacheTable, "username")) {
					try (Statement st2 = c.createStatement();
						 ResultSet rs = st2.executeQuery("SELECT uuid, username FROM " + cacheTable)) {
						while (rs.next()) {
							UUID id = uuid(rs.getString(1));
							// Only names for players who already have an imported balance are
							// kept.
							if (id != null && r.values.containsKey(id)) {
								r.names.put(id, rs.getString(2));
							}
						}
					}
				}
				return r;
			}
		}
		// Reached only when no .db file had a suitable table.
		throw new IllegalArgumentException("@import-pp-table");
	}

	// Any YAML file

	/**
	 * Pulls balances out of a YAML file when nothing recognizes it: any key
	 * that is a UUID with a numeric value, or a UUID section holding a
	 * balance key, under any parent.
	 */
	static Result anyYaml(File f) throws Exception {
		YamlConfiguration y = new YamlConfiguration();
		// The file is decoded as UTF-8 and parsed with loadFromString, so a malformed file throws
		// instead of silently becoming an empty config.
		y.loadFromString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		Result r = new Result();
		r.source = f.getParentFile().getName() + "/" + f.getName();
		// getKeys(true) walks every nested path, so a UUID key is found under any parent, such as
		// data.players.<uuid>.
		for (String path : y.getKeys(true)) {
			String last = path.substring(path.lastIndexOf('.') + 1);
			// Two known shapes, and nothing else: { uuid: 100 }, { uuid:
			// { tokens: 100 } }.
			if (UUID_RE.matcher(last).matches() && (y.isInt(path) || y.isLong(path) || y.isDouble(path))) {
				// Fractions are floored, so 99.9 imports as 99 and 0.5 becomes 0, which put
				// ignores.
				put(r, last, (long) Math.floor(y.getDouble(path)));
			} else if (UUID_RE.matcher(last).matches() && y.isConfigurationSection(path)) {
				ConfigurationSection s = y.getConfigurationSection(path);
				// The first balance key present in this order wins; a section holding both tokens
				// and points imports tokens.
				for (String k : new String[] { "tokens", "Tokens", "balance", "Balance", "amount", "Amount", "points", "Points" }) {
					if (s.isInt(k) || s.isLong(k) || s.isDouble(k)) {
						UUID id = put(r, last, (long) Math.floor(s.getDouble(k)));
						// Each name key found overwrites the previous one, so the last present
						// wins: player beats username, which beats Name and name.
						for (String n : new String[] { "name", "Name", "username", "player" }) {
							if (id != null && s.isString(n)) {
								r.names.put(id, s.getString(n));
							}
						}
						break;
					}
				}
			}
		}
		return r;
	}

	// Shared read helpers

	/**
	 * Column existence, asked of the driver under the table name as given,
	 * upper-cased and lower-cased.
	 */
	private static boolean hasColumn(Connection c, String table, String column) throws Exception {
		DatabaseMetaData md = c.getMetaData();
		// Drivers may store identifiers in different cases, so each casing of the table is tried
		// and column names compare case-insensitively. A table missing under all three reads as
		// lacking the column.
		for (String t : new String[] { table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT) }) {
			try (ResultSet rs = md.getColumns(null, null, t, null)) {
				while (rs.next()) {
					if (rs.getString("COLUMN_NAME").equalsIgnoreCase(column)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Trims the input first; returns null for null or for anything not in the 8-4-4-4-12 form.
	 */
	private static UUID uuid(String s) {
		if (s == null || !UUID_RE.matcher(s.trim()).matches()) {
			return null;
		}
		try {
			return UUID.fromString(s.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static UUID put(Result r, String key, long value) {
		// Zero balances are ignored; negative or keyless entries are counted
		// as skipped rather than silently lost.
		if (value == 0) {
			return null;
		}
		if (value < 0 || key == null) {
			r.skipped++;
			return null;
		}
		// A non-UUID key of 1–16 letters, digits, underscores or dots counts as a player name:
		// "Steve" goes to byName, while "not a key!" is skipped. Name keys return null, so callers
		// attach no display name to them.
		UUID id = uuid(key);
		if (id == null && NAME_RE.matcher(key).matches()) {
			r.byName.merge(key, value, Importer::add);
			return null;
		}
		if (id == null) {
			r.skipped++;
			return null;
		}
		// Duplicate UUIDs across rows add up, saturating at Long.MAX_VALUE; the returned id lets
		// callers attach a display name.
		r.values.merge(id, value, Importer::add);
		return id;
	}

	private static final Pattern NAME_RE = Pattern.compile("[A-Za-z0-9_.]{1,16}");

	/** The sum of the imported balances, saturating at Long.MAX_VALUE. */
	public static long total(Result r) {
		return r.total();
	}
}
