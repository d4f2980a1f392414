/*
 * Stores per-player token balances in one SQL table and keeps optional side tables next to it for
 * history, purchases, meta values, admin log, operation records, earned totals and a cross-server
 * change feed, working against sqlite or a MySQL-family server over JDBC. A factory picks the JDBC
 * URL, open() must run first to load the driver, create the tables and indexes and set the
 * per-table flags, and every later call checks its flag before touching that table. All statements
 * share one cached Connection obtained through connection(): reads go through retry(), which
 * reconnects and re-runs once on a shared backend, while writes go through write(), which never
 * re-runs. Balance changes publish the player's uuid to the change feed, and changes() polls that
 * feed so other servers learn which balances changed.
 */
package dev.ixdaren.flaretokens.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * SQL backend over JDBC, used for both sqlite and the MySQL-family backends (mysql and mariadb
 * share one implementation, adapting the JDBC URL and driver, the SQL here is common to sqlite,
 * MySQL and MariaDB).
 *
 * <p>The driver is <b>not bundled in this class</b>: it is loaded from the server's classpath.
 *
 * <p><b>Connection:</b> a single Connection, reconnected if it dies, used for reading and writing.
 */
public final class SqlStorage implements Storage {

    /**
     * type is the backend or JDBC scheme name ("sqlite", "mysql" or "mariadb"); props carries the
     * user and password only for non-sqlite connections; connection is the single cached
     * Connection that connection() hands out and close() clears.
     */
    private final String type, url, table; private final java.util.Properties props = new java.util.Properties(); private final Logger log; private Connection connection; private String server = "";
    /**
     * Random 12-character tag for this object, written into every change-feed row this instance
     * publishes so that changes() can skip its own entries.
     */
    private final String instance = java.util.UUID.randomUUID().toString().substring(0, 12);

    /** highest change-feed id already seen (-1 not primed yet). */
    private long lastChange = -1; private long lastPrune; private int polls; private boolean historyOk, adminOk, purchasesOk, metaOk, changesOk, opsOk, earnedOk;

    /**
     * The table name is concatenated straight into SQL text, so every character except letters,
     * digits and underscore is stripped; for example "my-table!" becomes "mytable", and all side
     * tables derive from this cleaned name.
     */
    private SqlStorage(String type, String url, String table, Logger log) {
        this.type = type; this.url = url; this.table = table.replaceAll("[^A-Za-z0-9_]", ""); this.log = log;
    }

    /** sqlite file backend */
    public static SqlStorage sqlite(File file, String table, Logger log) {
        // The absolute path is embedded after the "jdbc:sqlite:" prefix; open() strips that prefix
        // again to recover the file and create its parent folder.
        return new SqlStorage("sqlite", "jdbc:sqlite:" + file.getAbsolutePath(), table, log);
    }

    /** mysql or mariadb backend: the URL is ADAPTED to the JDBC scheme the driver understands. */
    public static SqlStorage mysql(boolean mariadb, String host, int port, String database, String user, String password, String flags, String table, Logger log) {
        // the JDBC scheme follows the driver actually present: mariadb only when its driver loads,
        // otherwise mysql URLs
        String scheme = mariadb && driverExists("org.mariadb.jdbc.Driver") ? "mariadb" : "mysql"; String f = flags == null ? "" : flags.trim(); if (f.startsWith("?")) { f = f.substring(1); }
        SqlStorage s = new SqlStorage(scheme, "jdbc:" + scheme + "://" + host + ":" + port + "/" + database + (f.isEmpty() ? "" : "?" + f), table, log);
        // Null credentials become empty strings, because Properties refuses null values; these
        // props are passed only on the non-sqlite getConnection path.
        s.props.setProperty("user", user == null ? "" : user); s.props.setProperty("password", password == null ? "" : password); return s;
    }

    /**
     * Catches Throwable rather than only ClassNotFoundException, so a driver class that fails to
     * link or initialize also counts as absent.
     */
    private static boolean driverExists(String cls) { try { Class.forName(cls); return true; } catch (Throwable t) { return false; } }

    @Override public String type() { return type; }

    /**
     * Order matters: load or check the driver, connect, create the balance table and its lookup
     * indexes, merge duplicate rows, add the unique uuid index, then create the optional tables,
     * and finally widen tokens to BIGINT on MySQL-family servers; only the driver check, the
     * connection and the balance table can make open() throw.
     */
    @Override public void open() throws Exception {
        // For sqlite the driver is loaded explicitly, and the database file's parent folder is
        // created when missing, because the sqlite driver does not create folders for a new
        // database file.
        if (type.equals("sqlite")) { Class.forName("org.sqlite.JDBC"); File f = new File(url.substring("jdbc:sqlite:".length())); if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) { throw new IllegalStateException("can't create " + f.getParent()); } }
        else if (type.equals("mariadb")) { Class.forName("org.mariadb.jdbc.Driver"); }
        else { // MySQL: either the current or the legacy Connector/J driver class
            // MySQL is only probed, not loaded by name here; DriverManager later locates whichever
            // Connector/J class is registered.
            if (!driverExists("com.mysql.cj.jdbc.Driver") && !driverExists("com.mysql.jdbc.Driver")) { throw new IllegalStateException("no MySQL driver in this server"); }
        }
        // The first call opens the connection and caches it in the connection field for every
        // later statement.
        Connection c = connection();
        // balances table
        try (Statement st = c.createStatement()) {
            // Rows are keyed by uuid; player is a display name and tokens the balance.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (player VARCHAR(100), uuid VARCHAR(100), tokens BIGINT)");
        }
        // uuid is the real identity, index it so lookups don't scan
        try (Statement st = c.createStatement()) {
            // sqlite accepts IF NOT EXISTS on indexes while MySQL does not, so on MySQL a second
            // open fails with a duplicate-name error that the catch below swallows.
            if (type.equals("sqlite")) { st.executeUpdate("CREATE INDEX IF NOT EXISTS " + table + "_uuid ON " + table + " (uuid)"); }
            else { st.executeUpdate("CREATE INDEX " + table + "_uuid ON " + table + " (uuid)"); } // no IF NOT EXISTS here, so a duplicate-name error means it already exists
        } catch (SQLException ignored) { /* mysql: already exists */ }
        // player names are looked up case-insensitive (Steve = steve) without scanning; sqlite
        // needs a NOCASE index for that
        try (Statement st = c.createStatement()) {
            // The sqlite NOCASE index matches byName's "player = ? COLLATE NOCASE" query, so that
            // case-insensitive lookup can use the index.
            if (type.equals("sqlite")) { st.executeUpdate("CREATE INDEX IF NOT EXISTS " + table + "_player ON " + table + " (player COLLATE NOCASE)"); }
            else { st.executeUpdate("CREATE INDEX " + table + "_player ON " + table + " (player)"); }
        } catch (SQLException ignored) { /* already exists */ }
        // Must run before the unique index below: with two rows for one uuid, CREATE UNIQUE INDEX
        // would fail, that failure would be swallowed, and uniqueness would simply not be
        // enforced.
        dedupe(c); // heals duplicated rows before the unique index lands
        // ONE row per player (uuid), enforced: servers sharing the database could otherwise
        // both insert the same player, and the lone-row balance UPDATE would then silently
        // credit only one of them.
        try (Statement st = c.createStatement()) {
            // create() and the INSERT IGNORE statements depend on this index so that a concurrent
            // second insert of the same uuid is dropped instead of adding a row.
            if (type.equals("sqlite")) { st.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS " + table + "_uuid_one ON " + table + " (uuid)"); }
            else { st.executeUpdate("CREATE UNIQUE INDEX " + table + "_uuid_one ON " + table + " (uuid)"); } // no IF NOT EXISTS, duplicate-name error = already exists
        } catch (SQLException ignored) { /* already exists / not supported */ }
        // each optional feature is its own table, a failed DDL only disables that feature
        // (never the whole storage)
        try { createExtraTables(c); } catch (SQLException noHistory) {
            // Balances stay usable even when this fails; each flag already set to false keeps its
            // feature off.
            if (log != null) { log.warning("Could not create the history / purchase tables (balances work anyway): " + noHistory.getMessage()); } }
        // make sure an existing `tokens` column is BIGINT
        if (!type.equals("sqlite")) {
            // MODIFY is MySQL syntax, hence skipped on sqlite; a table created by this class
            // already has BIGINT, so here the statement only matters for a table that came from
            // elsewhere.
            try (Statement st = c.createStatement()) { st.executeUpdate("ALTER TABLE " + table + " MODIFY tokens BIGINT"); } catch (SQLException ignored) { /* already BIGINT or not supported */ }
        }
    }

    /**
     * Shorthand used by the newer helpers; older code compares type to "sqlite" inline, which
     * means the same thing.
     */
    private boolean sqlite() { return type.equals("sqlite"); }

    // ---- history & purchases (same DB/server as balances) ----

    private void createExtraTables(Connection c) throws SQLException {
        // Auto-increment ids are spelled differently: sqlite needs INTEGER PRIMARY KEY
        // AUTOINCREMENT, MySQL uses BIGINT AUTO_INCREMENT.
        String id = sqlite() ? "id INTEGER PRIMARY KEY AUTOINCREMENT" : "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY";
        // every optional table is guarded by its own flag and every statement touching it gated on
        // that flag: if a table's creation fails only that feature is off
        historyOk = create(c, "CREATE TABLE IF NOT EXISTS " + table + "_history (" + id
                + ", at BIGINT, uuid VARCHAR(36), player VARCHAR(100), kind VARCHAR(16), amount BIGINT, balance BIGINT, cause VARCHAR(255), server VARCHAR(64))");
        // The primary key on (who, item, period) is what lets reserve()'s INSERT IGNORE create a
        // counter row at most once.
        purchasesOk = create(c, "CREATE TABLE IF NOT EXISTS " + table + "_purchases (who VARCHAR(36) NOT NULL, item VARCHAR(100) NOT NULL, period VARCHAR(16) NOT NULL, amount INT NOT NULL, PRIMARY KEY (who, item, period))");
        // k is the primary key, which meta(key, value)'s REPLACE INTO and metaIfAbsent's INSERT
        // IGNORE both rely on.
        metaOk = create(c, "CREATE TABLE IF NOT EXISTS " + table + "_meta (k VARCHAR(64) NOT NULL PRIMARY KEY, v TEXT)");
        // Admin actions get their own auto-increment id so that adminLog(offset, limit) can break
        // ties between entries with the same timestamp.
        adminOk = create(c, "CREATE TABLE IF NOT EXISTS " + table + "_adminlog (" + id
                + ", at BIGINT, admin VARCHAR(100), action VARCHAR(32), target VARCHAR(100), amount BIGINT, detail VARCHAR(255), server VARCHAR(64))");
        // The id primary key makes mark() an atomic "first time?" test: a second insert of the
        // same op id affects zero rows.
        opsOk = create(c, "CREATE TABLE IF NOT EXISTS " + table + "_ops (id VARCHAR(80) NOT NULL PRIMARY KEY, at BIGINT)");
        // One running total per (uuid, period), filled by earned() and ranked by topEarned().
        earnedOk = create(c, "CREATE TABLE IF NOT EXISTS " + table + "_earned (uuid VARCHAR(36) NOT NULL, period VARCHAR(16) NOT NULL, amount BIGINT NOT NULL, PRIMARY KEY (uuid, period))");
        // drop op records older than three days, except the chq- ones
        if (opsOk) { try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + "_ops WHERE at < ? AND id NOT LIKE 'chq-%'")) { ps.setLong(1, System.currentTimeMillis() - 259_200_000L); ps.executeUpdate(); } catch (SQLException ignored) { } }
        // the change feed is a MYSQL/MARIADB sharing mechanism: the sqlite backend lives on a
        // single server, so it needs none.
        changesOk = !sqlite() && create(c, "CREATE TABLE IF NOT EXISTS " + table
                + "_changes (" + id + ", uuid VARCHAR(36), server VARCHAR(64), at BIGINT)");
        // (uuid, at) matches history()'s filter by uuid and its newest-first order; the MySQL
        // duplicate-name error on a later open is swallowed like the others.
        try (Statement st = c.createStatement()) {
            if (sqlite()) { st.executeUpdate("CREATE INDEX IF NOT EXISTS " + table + "_history_uuid ON " + table + "_history (uuid, at)"); }
            else { st.executeUpdate("CREATE INDEX " + table + "_history_uuid ON " + table + "_history (uuid, at)"); }
        } catch (SQLException ignored) { /* already exists */ }
    }

    /** sqlite spells "create if missing" INSERT OR IGNORE, MySQL/MariaDB INSERT IGNORE */
    private String insertIgnore() { return sqlite() ? "INSERT OR IGNORE" : "INSERT IGNORE"; }

    /**
     * Records {@code op} in the operations table (insert-if-missing). Used inside the same
     * transaction as the balance change (see {@link #once}), so a committed balance change always
     * leaves its op record.
     *
     * @return {@code true} when this call recorded the op (= first application), {@code false} when it already existed (= replay, skipped)
     */
    private boolean mark(Connection c, String id) throws SQLException {
        // Insert-if-missing on the ops primary key: a new id inserts one row, an existing id
        // inserts none.
        try (PreparedStatement ps = c.prepareStatement(insertIgnore() + " INTO " + table + "_ops (id, at) VALUES (?, ?)")) {
            ps.setString(1, id); ps.setLong(2, System.currentTimeMillis());
            // An affected-row count above zero means this call created the record, i.e. it was the
            // first one to claim the id.
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Claims an id outside any transaction: the op record is committed on its own, so the first
     * caller gets true and every later caller gets false; without the ops table everyone gets
     * true.
     */
    @Override public boolean claim(String id) throws Exception {
        if (!opsOk) { return true; } // no ops table: fail open
        return write((Sql<Boolean>) c -> mark(c, id));
    }

    @Override public java.util.List<String> claims(String prefix) throws Exception {
        if (!opsOk) { return new java.util.ArrayList<>(); }
        // The percent signs are removed from the prefix before one trailing % is appended, so
        // "chq-" becomes the pattern "chq-%" and a caller-supplied % cannot widen the match
        // further.
        return retry(c -> { java.util.List<String> out = new java.util.ArrayList<>(); try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + table + "_ops WHERE id LIKE ?")) { ps.setString(1, prefix.replace("%", "") + "%"); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { out.add(rs.getString(1)); } } } return out; });
    }

    @Override public void metaIfAbsent(String key, String value) throws Exception {
        if (!metaOk) { return; }
        // INSERT IGNORE keeps any existing value, so only the first write for a key sticks and
        // later ones are dropped.
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement(insertIgnore() + " INTO " + table + "_meta (k, v) VALUES (?, ?)")) { ps.setString(1, key); ps.setString(2, value); ps.executeUpdate(); } return null; });
    }

    /**
     * Read-only check of whether an op id has been recorded; it records nothing, unlike claim().
     */
    @Override public boolean applied(String id) throws Exception {
        if (!opsOk) { return false; } // no ops table: every op is treated as NOT applied
        return retry((Sql<Boolean>) c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + table + "_ops WHERE id = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
            }
        });
    }

    /**
     * Runs {@code change} ONLY on the first application of {@code op}, in ONE transaction with
     * its {@code _ops} record: the op dedup shared by {@link #add}/{@link #take}/{@link #set}.
     * {@code change} returns whether its UPDATE affected a row, a take against a too-low balance
     * rolls back the whole transaction, op record included, so a later retry with a sufficient
     * balance still applies.
     *
     * @return {@code false} when already applied (replay, skipped), {@code true} otherwise
     */
    private boolean once(String op, Sql<Boolean> change) throws Exception {
        // Runs through retry() so a dropped connection is re-run once on a shared backend; a
        // replay of the whole block is deduplicated by the op record itself.
        return retry((Sql<Boolean>) c -> {
            // Turns off autocommit so the op record and the balance change commit or roll back
            // together; the finally block below turns it back on for the shared connection.
            c.setAutoCommit(false);
            try {
                // The op already exists, so this is a replay: roll back the empty transaction and
                // report false without running the change.
                if (!mark(c, op)) { c.rollback(); return false; }          // replay, already applied this op
                // The change succeeded, so the op record and the balance update become visible in
                // one commit.
                if (change.run(c)) { c.commit(); return true; }            // op record + change commit atomically
                // The change matched no row, so the op record is discarded too; a later call with
                // the same op can then still apply, and true still means "not a replay".
                c.rollback(); return true;                                 // insufficient / missing row: record rolled back too
            } catch (Throwable t) { try { c.rollback(); } catch (SQLException ignored) { } if (t instanceof SQLException) { throw (SQLException) t; } throw new SQLException(t); }
            finally { try { c.setAutoCommit(true); } catch (SQLException ignored) { } }
        });
    }

    /**
     * Op-guarded credit or debit: a repeated op id leaves the balance untouched, and the current
     * balance is returned either way.
     */
    @Override public long add(java.util.UUID uuid, String name, long delta, long start, String op) throws Exception {
        // Without an ops table or an op id there is nothing to deduplicate on, so the plain add
        // runs instead.
        if (!opsOk || op == null) { return add(uuid, name, delta, start); }
        // The row is created before the transaction begins, so the transaction only contains the
        // op record and the arithmetic.
        create(uuid, name, start); // ensure the row (its insertion is idempotent), THEN the tx only does the arithmetic
        once(op, c -> {
            // Positive deltas saturate instead of overflowing: with delta 10 the threshold is
            // Long.MAX_VALUE - 10, so a balance of Long.MAX_VALUE - 5 becomes Long.MAX_VALUE;
            // negative deltas floor at zero, so a balance of 3 with delta -5 becomes 0.
            String sql = delta >= 0
                    ? "UPDATE " + table + " SET tokens = CASE WHEN tokens > ? THEN " + Long.MAX_VALUE + " ELSE tokens + ? END WHERE uuid = ?"
                    : "UPDATE " + table + " SET tokens = CASE WHEN tokens + ? < 0 THEN 0 ELSE tokens + ? END WHERE uuid = ?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                // Parameter 1 is the overflow threshold for a credit or the delta itself for a
                // debit, parameter 2 is always the delta, and parameter 3 is always the uuid.
                ps.setLong(1, delta >= 0 ? Long.MAX_VALUE - delta : delta); ps.setLong(2, delta); ps.setString(3, uuid.toString()); ps.executeUpdate();
            }
            // Returns true whether or not the UPDATE hit a row, so once() always commits the op
            // record for add.
            return true;
        });
        // Publishes the uuid and re-reads the balance even when the op was a replay, so the caller
        // always receives the stored value.
        changed(uuid);
        Long now = get(uuid);
        return now == null ? 0 : now;
    }

    /**
     * Op-guarded withdrawal: -1 when the first application finds too few tokens, otherwise the
     * stored balance after the call.
     */
    @Override public long take(java.util.UUID uuid, long amount, String op) throws Exception {
        if (!opsOk || op == null) { return take(uuid, amount); }
        // A one-element array, because the lambda cannot assign to a local variable but can write
        // into an array slot.
        final boolean[] enough = { true }; // result cell: did the balance cover first application
        // The conditional UPDATE deducts only when tokens >= amount; when it matches no row,
        // once() rolls back the op record too.
        boolean first = once(op, c -> {
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET tokens = tokens - ? WHERE uuid = ? AND tokens >= ?")) {
                ps.setLong(1, amount); ps.setString(2, uuid.toString()); ps.setLong(3, amount); enough[0] = ps.executeUpdate() > 0; return enough[0];
            }
        });
        // first is true and enough is false only when the balance was too low; a replay (first
        // false) skips this branch and returns the current balance without deducting again.
        if (first && !enough[0]) { return -1; } // deducted atomically (and rolled back) ONLY WHEN holding enough
        changed(uuid);
        Long now = get(uuid);
        return now == null ? 0 : now;
    }

    /**
     * Op-guarded absolute set; the row is created first with value as its starting balance.
     */
    @Override public void set(java.util.UUID uuid, String name, long value, String op) throws Exception {
        if (!opsOk || op == null) { set(uuid, name, value); return; }
        create(uuid, name, value); // row existence, outside the op
        // Negative targets are stored as 0, and the lambda returns true so the op record always
        // commits alongside the update.
        once(op, c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET tokens = ? WHERE uuid = ?")) { ps.setLong(1, Math.max(0, value)); ps.setString(2, uuid.toString()); ps.executeUpdate(); } return true; });
        changed(uuid);
    }

    /**
     * Adds a positive amount to the player's total for each given period; a zero or negative
     * amount, or a missing table, changes nothing.
     */
    @Override public void earned(java.util.UUID uuid, long amount, String... periods) throws Exception {
        if (!earnedOk || amount <= 0) { return; }
        // ensure the row exists for each period (INSERT IGNORE keeps it idempotent under the pk),
        // then add.
        for (String period : periods) {
            // Each period is its own write on the shared autocommit connection, so a failure
            // partway leaves the earlier periods already counted.
            write((Sql<Void>) c -> {
                // Creates a zero row for (uuid, period) if it is missing; the primary key turns
                // the duplicate insert into a no-op.
                try (PreparedStatement ps = c.prepareStatement(insertIgnore() + " INTO " + table + "_earned (uuid, period, amount) VALUES (?, ?, 0)")) {
                    ps.setString(1, uuid.toString()); ps.setString(2, period); ps.executeUpdate();
                }
                // Relative increment done by the database itself, so two servers adding at the
                // same time both count.
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + "_earned SET amount = amount + ? WHERE uuid = ? AND period = ?")) {
                    ps.setLong(1, amount); ps.setString(2, uuid.toString()); ps.setString(3, period); ps.executeUpdate();
                }
                return null;
            });
        }
    }

    /**
     * Ranks players by the total earned in one period; the name comes from the balance table
     * through a subquery and is null when that player has no balance row.
     */
    @Override public java.util.List<Account> topEarned(String period, int limit) throws Exception {
        if (!earnedOk) { return new java.util.ArrayList<>(); }
        return retry(c -> {
            java.util.List<Account> out = new java.util.ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT e.uuid, (SELECT t.player FROM " + table + " t WHERE t.uuid = e.uuid LIMIT 1), e.amount FROM " + table
                    + "_earned e WHERE e.period = ? ORDER BY e.amount DESC LIMIT ?")) {
                ps.setString(1, period); ps.setInt(2, limit);
                // account(rs) returns null for an unparseable uuid, and such rows are skipped, so
                // the list can hold fewer than limit entries.
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { Account a = account(rs); if (a != null) { out.add(a); } } }
            }
            return out;
        });
    }

    /**
     * Deletes earned totals for every period not listed in keep, except periods starting with "s";
     * an empty keep returns at once and deletes nothing.
     */
    @Override public void pruneEarned(java.util.Set<String> keep) throws Exception {
        if (!earnedOk || keep.isEmpty()) { return; }
        // Builds one placeholder per kept period, so keep {"d1", "w2"} yields "?, ?" inside the
        // NOT IN list.
        StringBuilder in = new StringBuilder(); for (int i = 0; i < keep.size(); i++) { in.append(i == 0 ? "?" : ", ?"); }
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + "_earned WHERE period NOT IN (" + in + ") AND period NOT LIKE 's%'")) { int ix = 1; for (String k : keep) { ps.setString(ix++, k); } ps.executeUpdate(); } return null; });
    }

    /** CREATE a side table leniently: a failure is logged (feature off) instead of bubbling up. */
    private boolean create(Connection c, String sql) {
        // Runs DDL and returns whether it succeeded; callers store the result in the matching
        // feature flag.
        try (Statement st = c.createStatement()) { st.executeUpdate(sql); return true; }
        catch (SQLException e) { if (log != null) { log.warning("Could not create a table (" + e.getMessage() + "): that feature is off, balances work anyway."); } return false; }
    }

    /** Sets this server's name. */
    public void server(String name) { this.server = name == null ? "" : name; }

    /** every backend but sqlite can be written by another server mid-session. */
    @Override public boolean shared() { return !sqlite(); }

    /** publish a local change so other servers' pollers drop any stale cache of this balance. Only
     *  shared backends have the feed. Best-effort, never breaks a write. */
    private void changed(java.util.UUID uuid) {
        // The feed is created only on shared backends, so on sqlite this always returns
        // immediately.
        if (!changesOk) { return; } // no feed to publish to
        // Every row carries this object's instance tag and is written as a separate autocommit
        // write after the balance change, so a failure here is only logged at fine level and the
        // balance change stands.
        try { write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + "_changes (uuid, server, at) VALUES (?, ?, ?)")) { ps.setString(1, uuid.toString()); ps.setString(2, instance); ps.setLong(3, System.currentTimeMillis()); ps.executeUpdate(); } return null; }); }
        catch (Exception e) { if (log != null) { log.fine("Could not write the change feed: " + e.getMessage()); } }
    }

    /**
     * Poller: returns the distinct uuids changed by other instances since the previous call,
     * advancing the lastChange cursor.
     */
    @Override public java.util.List<java.util.UUID> changes(String me) throws Exception {
        if (!changesOk) { return java.util.Collections.emptyList(); } // no feed table
        // One timestamp drives both the prune interval and the cutoff below.
        long now = System.currentTimeMillis();
        // At most once every 300,000 ms (five minutes) this deletes feed rows older than 600,000
        // ms (ten minutes); the first call always prunes because lastPrune starts at 0.
        if (now - lastPrune > 300_000) { lastPrune = now; write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + "_changes WHERE at < ?")) { ps.setLong(1, now - 600_000); ps.executeUpdate(); } return null; }); }
        // On the first call, and then every 60th call, the cursor is checked against the feed's
        // highest id.
        if (lastChange < 0 || ++polls % 60 == 0) {
            // MAX(id) of an empty feed is SQL NULL, which getLong reads as 0, so an empty feed
            // primes the cursor at 0.
            long max = retry(c -> { try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(id) FROM " + table + "_changes")) { return rs.next() ? rs.getLong(1) : 0L; } });
            // The first poll only primes the cursor and returns nothing, so older changes are
            // never replayed; a maximum below the cursor means ids went backwards, so the cursor
            // jumps to that maximum.
            if (lastChange < 0 || max < lastChange) { lastChange = max; return java.util.Collections.emptyList(); }
        }
        // The cursor is tracked in an array cell because it is updated inside the lambda.
        java.util.List<java.util.UUID> out = new java.util.ArrayList<>(); long[] max = { lastChange };
        retry(c -> {
            // At most 500 rows per poll in id order; rows beyond that are read by the next call,
            // since the cursor only moves to the highest id actually seen.
            try (PreparedStatement ps = c.prepareStatement("SELECT id, uuid, server FROM " + table + "_changes WHERE id > ? ORDER BY id LIMIT 500")) {
                ps.setLong(1, lastChange);
                try (ResultSet rs = ps.executeQuery()) {
                    // Every row moves the cursor, including this instance's own rows and
                    // unparseable uuids, but only other instances' valid uuids are returned, each
                    // once.
                    while (rs.next()) { max[0] = Math.max(max[0], rs.getLong(1)); if (instance.equals(rs.getString(3))) { continue; } try { java.util.UUID u = java.util.UUID.fromString(rs.getString(2)); if (!out.contains(u)) { out.add(u); } } catch (Exception ignored) { } }
                }
            }
            return null;
        });
        // The cursor is committed only after the query succeeds, so a failed poll re-reads the
        // same range next time.
        lastChange = max[0]; return out;
    }

    /**
     * Null becomes "" and longer strings are truncated; for example cut("abcdef", 4) gives "abcd".
     */
    private static String cut(String s, int n) { return s == null ? "" : (s.length() > n ? s.substring(0, n) : s); }

    /**
     * Every text field is cut to its column width so that a long value is stored truncated instead
     * of making the insert fail.
     */
    @Override public void adminLog(AdminEntry e) throws Exception {
        if (!adminOk) { return; }
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + "_adminlog (at, admin, action, target, amount, detail, server) VALUES (?, ?, ?, ?, ?, ?, ?)")) { ps.setLong(1, e.time); ps.setString(2, cut(e.admin, 100)); ps.setString(3, cut(e.action, 32)); ps.setString(4, cut(e.target, 100)); ps.setLong(5, e.amount); ps.setString(6, cut(e.detail, 255)); ps.setString(7, cut(e.server, 64)); ps.executeUpdate(); } return null; });
    }

    /**
     * One page of admin entries, newest first, with ties on the same timestamp broken by the
     * higher id.
     */
    @Override public java.util.List<AdminEntry> adminLog(int offset, int limit) throws Exception {
        if (!adminOk) { return new java.util.ArrayList<>(); }
        return retry(c -> {
            java.util.List<AdminEntry> out = new java.util.ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT at, admin, action, target, amount, detail, server FROM " + table + "_adminlog ORDER BY at DESC, id DESC LIMIT ? OFFSET ?")) {
                // A negative offset is clamped to 0; limit is passed through as given.
                ps.setInt(1, limit); ps.setInt(2, Math.max(0, offset));
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { out.add(new AdminEntry(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6), rs.getString(7))); } }
            }
            return out;
        });
    }

    /**
     * Appends one history row; a missing history table makes this a no-op while balances keep
     * working.
     */
    @Override public void history(Tx tx) throws Exception {
        if (!historyOk) { return; } // no history table: balance reads/writes keep working, just unlogged
        write((Sql<Void>) c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table
                    + "_history (at, uuid, player, kind, amount, balance, cause, server) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The uuid is stored as text, and a null name or cause is stored as "" rather than
                // NULL.
                ps.setLong(1, tx.time); ps.setString(2, tx.uuid.toString()); ps.setString(3, tx.name == null ? "" : tx.name);
                ps.setString(4, tx.action); ps.setLong(5, tx.amount); ps.setLong(6, tx.balance);
                // bounded to the column size
                ps.setString(7, tx.cause == null ? "" : (tx.cause.length() > 255 ? tx.cause.substring(0, 255) : tx.cause));
                ps.setString(8, tx.server == null ? "" : tx.server); ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Counts all history rows for one player, typically to size history()'s pages.
     */
    @Override public long historyCount(java.util.UUID uuid) throws Exception {
        if (!historyOk) { return 0; }
        return retry(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + "_history WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; }
            }
        });
    }

    /**
     * One page of the player's history, newest first; every returned Tx carries the uuid that was
     * asked for, not a value read from the row.
     */
    @Override public java.util.List<Tx> history(java.util.UUID uuid, int offset, int limit) throws Exception {
        if (!historyOk) { return new java.util.ArrayList<>(); }
        return retry(c -> {
            java.util.List<Tx> out = new java.util.ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT at, player, kind, amount, balance, cause, server FROM " + table
                    + "_history WHERE uuid = ? ORDER BY at DESC, id DESC LIMIT ? OFFSET ?")) {
                // Offset is clamped to zero as in adminLog; the parameter order follows the
                // placeholders: uuid, LIMIT, OFFSET.
                ps.setString(1, uuid.toString()); ps.setInt(2, limit); ps.setInt(3, Math.max(0, offset));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) { out.add(new Tx(rs.getLong(1), uuid, rs.getString(2), rs.getString(3), rs.getLong(4), rs.getLong(5), rs.getString(6), rs.getString(7))); }
                }
            }
            return out;
        });
    }

    /**
     * Deletes every history row whose timestamp is strictly earlier than before.
     */
    @Override public void pruneHistory(long before) throws Exception {
        if (!historyOk) { return; }
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + "_history WHERE at < ?")) { ps.setLong(1, before); ps.executeUpdate(); } return null; });
    }

    /**
     * Clears every purchase counter of one buyer across all items and periods, returning how many
     * rows were removed.
     */
    @Override public int resetBought(String who) throws Exception {
        if (!purchasesOk) { return 0; }
        return write((Sql<Integer>) c -> { try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + "_purchases WHERE who = ?")) { ps.setString(1, who); return ps.executeUpdate(); } });
    }

    /**
     * Returns the stored count for the item and period, or 0 when no row exists yet.
     */
    @Override public int bought(String who, String key, String period) throws Exception {
        if (!purchasesOk) { return 0; } // count unknown: treat as not bought
        return retry(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT amount FROM " + table + "_purchases WHERE who = ? AND item = ? AND period = ?")) {
                ps.setString(1, who); ps.setString(2, key); ps.setString(3, period);
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
            }
        });
    }

    /**
     * Takes one purchase slot if fewer than max are used: true means a slot was taken, false means
     * the limit was reached or max was not positive.
     */
    @Override public boolean reserve(String who, String key, String period, int max) throws Exception {
        if (max <= 0) { return false; } // no slot to reserve
        // Unlike the other features, a missing purchases table throws here rather than reporting
        // success.
        if (!purchasesOk) { throw new IllegalStateException("the purchases table is missing"); } // fail CLOSED while the table is gone
        // ensure the row for this (who,item,period) exists, idempotent under the primary key, one
        // tiny statement of its own so the conditional bump below is a pure UPDATE on every backend.
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement((sqlite() ? "INSERT OR IGNORE" : "INSERT IGNORE") + " INTO " + table + "_purchases (who, item, period, amount) VALUES (?, ?, ?, 0)")) { ps.setString(1, who); ps.setString(2, key); ps.setString(3, period); ps.executeUpdate(); } return null; });
        // the whole increment-if-less-than-max, decided BY THE DATABASE in one atomic UPDATE: only
        // one of two servers racing the last slot can see the WHERE match and bump (the loser gets 0 rows).
        int rows = write((Sql<Integer>) c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + "_purchases SET amount = amount + 1 WHERE who = ? AND item = ? AND period = ? AND amount < ?")) { ps.setString(1, who); ps.setString(2, key); ps.setString(3, period); ps.setInt(4, max); return ps.executeUpdate(); } });
        // One affected row means this call won the increment; zero means the count had already
        // reached max.
        return rows > 0;
    }

    /**
     * Gives back one reserved slot; the amount > 0 condition keeps the count from going below
     * zero.
     */
    @Override public void release(String who, String key, String period) throws Exception {
        if (!purchasesOk) { return; }
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + "_purchases SET amount = amount - 1 WHERE who = ? AND item = ? AND period = ? AND amount > 0")) { ps.setString(1, who); ps.setString(2, key); ps.setString(3, period); ps.executeUpdate(); } return null; });
    }

    /**
     * Returns every meta entry whose key starts with prefix, as a new map that is empty when the
     * meta table is missing.
     */
    @Override public java.util.Map<String, String> metaPrefix(String prefix) throws Exception {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        if (!metaOk) { return out; }
        return retry(c -> {
            java.util.Map<String, String> found = new java.util.HashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT k, v FROM " + table + "_meta WHERE k LIKE ?")) {
                // Both LIKE wildcards, % and _, are stripped from the prefix before the trailing %
                // is added, so "a_b" searches "ab%".
                ps.setString(1, prefix.replace("%", "").replace("_", "") + "%");
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { found.put(rs.getString(1), rs.getString(2)); } }
            }
            return found;
        });
    }

    /**
     * Returns null both for a missing key and when the meta table is absent.
     */
    @Override public String meta(String key) throws Exception {
        if (!metaOk) { return null; }
        return retry(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT v FROM " + table + "_meta WHERE k = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
            }
        });
    }

    /**
     * Writes one meta value: a null value deletes the key, anything else overwrites it.
     */
    @Override public void meta(String key, String value) throws Exception {
        if (!metaOk) { return; } // no meta table: nothing to store
        write((Sql<Void>) c -> {
            if (value == null) { try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + "_meta WHERE k = ?")) { ps.setString(1, key); ps.executeUpdate(); } }
            else { try (PreparedStatement ps = c.prepareStatement("REPLACE INTO " + table + "_meta (k, v) VALUES (?, ?)")) { ps.setString(1, key); ps.setString(2, value); ps.executeUpdate(); } }
            return null;
        });
    }

    /**
     * Heals duplicated rows for the same uuid: keeps ONE row per uuid, with the name and tokens of
     * the first row found, and deletes the rest, so the unique index ({@code _uuid_one}) can be
     * created afterwards.
     */
    private void dedupe(Connection c) {
        // Any SQL failure here is only logged, so open() continues and later attempts the unique
        // index anyway.
        try {
            java.util.List<String> dupes = new java.util.ArrayList<>();
            // Finds every uuid that has more than one row.
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT uuid FROM " + table + " GROUP BY uuid HAVING COUNT(*) > 1")) {
                while (rs.next()) { dupes.add(rs.getString(1)); }
            }
            // Nothing to merge, so autocommit is never touched.
            if (dupes.isEmpty()) { return; }
            // Each uuid is merged inside one transaction, committed only after all of them, so a
            // failure rolls back every merge.
            c.setAutoCommit(false);
            try {
                for (String id : dupes) {
                    // read the first row, delete them all, insert that one back
                    String name = null; long tokens = 0;
                    // LIMIT 1 with no ORDER BY keeps whichever row the database returns first; the
                    // other rows' names and balances are dropped, not summed.
                    try (PreparedStatement ps = c.prepareStatement("SELECT player, tokens FROM " + table + " WHERE uuid = ? LIMIT 1")) {
                        ps.setString(1, id);
                        try (ResultSet rs = ps.executeQuery()) { if (rs.next()) { name = rs.getString(1); tokens = rs.getLong(2); } }
                    }
                    // Deletes every row of this uuid, including the one just read.
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) { ps.setString(1, id); ps.executeUpdate(); }
                    // Inserts a single row back with the kept name (or "") and tokens.
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (player, uuid, tokens) VALUES (?, ?, ?)")) {
                        ps.setString(1, name == null ? "" : name); ps.setString(2, id); ps.setLong(3, tokens); ps.executeUpdate();
                    }
                }
                // Commits all merges at once; the finally below restores autocommit for the shared
                // connection.
                c.commit();
                if (log != null) { log.info("Merged the duplicated rows of " + dupes.size() + " player(s) in the " + table + " table."); }
            } catch (SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(true); }
        } catch (SQLException e) {
            // Logged as a warning; open() goes on with whatever rows are there.
            if (log != null) { log.warning("Could not merge duplicated rows: " + e.getMessage()); }
        }
    }

    /** returns a LIVE connection, reconnecting if it died. No pool: a single Connection that we
     *  reuse after checking it isn't closed (and, except on sqlite, still valid). */
    private Connection connection() throws SQLException {
        // Reuses the cached connection while it is open and, on shared backends, still answers a
        // validity check.
        if (connection != null) {
            boolean ok;
            // isValid(3) pings the server with a three-second timeout; sqlite is a local file, so
            // only isClosed is checked.
            try { ok = !connection.isClosed() && (type.equals("sqlite") || connection.isValid(3)); }
            catch (Throwable t) { ok = false; }
            if (ok) { return connection; }
            // The dead connection is closed quietly before a new one replaces it.
            try { connection.close(); } catch (Throwable ignored) { }
        }
        // sqlite connects with the URL alone; the MySQL-family call passes props with user and
        // password.
        connection = type.equals("sqlite") ? DriverManager.getConnection(url) : DriverManager.getConnection(url, props);
        return connection;
    }

    /**
     * Setting the field to null makes the next connection() open a fresh connection; run() relies
     * on this to reconnect before its one retry.
     */
    @Override public void close() {
        if (connection != null) { try { connection.close(); } catch (Throwable ignored) { } connection = null; }
    }

    /**
     * One unit of database work against the connection that run() supplies, allowed to throw
     * SQLException.
     */
    private interface Sql<T> { T run(Connection c) throws SQLException; }

    /**
     * A read-only statement, on a failure we reconnect and RETRY ONCE (not on sqlite), a read has
     * no side effect so re-running it is safe.
     */
    private <T> T retry(Sql<T> work) throws Exception { return run(work, true); }

    // ---- export / import (migration) ----
    // the optional side tables, with a column list per table and no backend-specific upsert, so
    // the same statements work on every backend.

    /** part to (columns) for export AND import, keep the two in lockstep. */
    private static final String[][] PARTS = {
            { "meta", "k, v" },
            { "ops", "id, at" },
            { "earned", "uuid, period, amount" },
            { "purchases", "who, item, period, amount" },
            { "history", "at, uuid, player, kind, amount, balance, cause, server" } };

    /**
     * Linear lookup in PARTS; null for an unknown part, which rows() and insertRows() treat as
     * nothing to do.
     */
    private static String columns(String part) { for (String[] p : PARTS) { if (p[0].equals(part)) { return p[1]; } } return null; }
    /** Whether the OPTIONAL table backing a {@code part} was created at open; an unknown part is
     *  never ok. */
    private boolean partOk(String part) {
        // Maps each exportable part to the flag set when its table was created.
        switch (part) {
            case "meta": return metaOk;
            case "ops": return opsOk;
            case "earned": return earnedOk;
            case "purchases": return purchasesOk;
            case "history": return historyOk;
            default: return false;
        }
    }

    /**
     * Export: every row of one side table as strings in PARTS column order; an unknown or disabled
     * part yields an empty list.
     */
    @Override public java.util.List<String[]> rows(String part) throws Exception {
        String cols = columns(part); if (cols == null || !partOk(part)) { return new java.util.ArrayList<>(); }
        // Values are read with getString, so numbers come back as text, and insertRows binds them
        // back as strings.
        return retry(c -> { java.util.List<String[]> out = new java.util.ArrayList<>(); try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + cols + " FROM " + table + "_" + part)) { int n = rs.getMetaData().getColumnCount(); while (rs.next()) { String[] r = new String[n]; for (int i = 0; i < n; i++) { r[i] = rs.getString(i + 1); } out.add(r); } } return out; });
    }

    /**
     * Import: inserts rows into one side table in a single transaction and returns how many rows
     * were submitted.
     */
    @Override public int insertRows(String part, java.util.List<String[]> rows) throws Exception {
        String cols = columns(part); if (cols == null || !partOk(part) || rows.isEmpty()) { return 0; }
        // The number of placeholders follows the comma count, so "k, v" gives 2.
        int n = cols.split(",").length;
        // Rows whose primary key already exists are skipped, so importing the same export twice
        // adds nothing the second time.
        StringBuilder q = new StringBuilder("INSERT " + (sqlite() ? "OR IGNORE INTO " : "IGNORE INTO ")); // re-import: duplicates skip
        q.append(table).append("_").append(part).append(" (").append(cols).append(") VALUES (");
        for (int i = 0; i < n; i++) { q.append(i == 0 ? "?" : ", ?"); } q.append(")");
        String sql = q.toString();
        return write((Sql<Integer>) c -> {
            // The caller's autocommit state is saved and restored, and autocommit is turned off so
            // the batches below commit as one unit.
            boolean auto = c.getAutoCommit(); c.setAutoCommit(false); int done = 0;
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                // A row shorter than the column list binds NULL for the missing columns, and the
                // batch is flushed every 500 rows to bound its size.
                for (String[] r : rows) { for (int i = 0; i < n; i++) { ps.setString(i + 1, i < r.length ? r[i] : null); } ps.addBatch(); if (++done % 500 == 0) { ps.executeBatch(); } }
                // The final executeBatch sends the remainder; the commit makes every batch visible
                // at once, and any SQLException rolls them all back.
                ps.executeBatch(); c.commit();
            } catch (SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(auto); }
            // done counts rows submitted, including those that INSERT IGNORE skipped.
            return done;
        });
    }

    /**
     * A WRITE statement: run once and NOT retried, re-running a write after a failure could apply
     * it twice, callers handle failure.
     */
    private <T> T write(Sql<T> work) throws Exception { return run(work, false); }

    /**
     * Shared runner for retry() and write(); again selects whether one reconnect and re-run is
     * allowed.
     */
    private <T> T run(Sql<T> work, boolean again) throws Exception {
        try {
            return work.run(connection());
        } catch (SQLException failure) {
            // Only reads on shared backends get a second attempt; sqlite failures and write
            // failures are rethrown unchanged.
            if (again && !type.equals("sqlite")) {
                // Dropping the cached connection forces connection() to open a new one for the
                // re-run.
                close();
                // A failure on this second attempt propagates to the caller; there is no third
                // try.
                return work.run(connection()); // one fresh shot
            }
            throw failure;
        }
    }

    /**
     * Returns null when the player has no row, which create() uses to decide whether to insert.
     */
    @Override public Long get(java.util.UUID uuid) throws Exception {
        return retry(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT tokens FROM " + table + " WHERE uuid = ? LIMIT 1")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : null; }
            }
        });
    }

    /**
     * Ensures a balance row exists: an existing row gets its name refreshed and false is returned,
     * otherwise a row is inserted and true is returned.
     */
    @Override public boolean create(java.util.UUID uuid, String name, long start) throws Exception {
        if (get(uuid) != null) { if (name != null) { updateName(uuid, name); } return false; }
        // INSERT IGNORE, one atomic statement: with the unique uuid index, two servers creating the
        // same brand-new player can never both insert, the loser is ignored.
        write((Sql<Integer>) c -> {
            try (PreparedStatement ps = c.prepareStatement(insertIgnore() + " INTO " + table + " (player, uuid, tokens) VALUES (?, ?, ?)")) {
                // A negative starting balance is stored as 0.
                ps.setString(1, name == null ? "" : name); ps.setString(2, uuid.toString()); ps.setLong(3, Math.max(0, start)); return ps.executeUpdate();
            }
        });
        // A new row with a zero balance is not published to the change feed.
        if (start > 0) { changed(uuid); } // new row carrying a starting balance, announce it like any other change
        return true;
    }

    /**
     * Plain credit or debit with no op record; the row is created first with start as its initial
     * balance.
     */
    @Override public long add(java.util.UUID uuid, String name, long delta, long start) throws Exception {
        // For a brand-new player the row is inserted with start first, and delta is then applied
        // on top of it.
        create(uuid, name, start); // row creation stays OUTSIDE the balance update, idempotent under the unique index
        write((Sql<Void>) c -> {
            String sql = delta >= 0
                    ? "UPDATE " + table + " SET tokens = tokens + ? WHERE uuid = ?"
                    : "UPDATE " + table + " SET tokens = CASE WHEN tokens + ? < 0 THEN 0 ELSE tokens + ? END WHERE uuid = ?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, delta);
                // The credit statement has two placeholders and the debit statement three, so the
                // uuid binds at index 2 or 3 accordingly.
                if (delta >= 0) { ps.setString(2, uuid.toString()); } else { ps.setLong(2, delta); ps.setString(3, uuid.toString()); }
                ps.executeUpdate();
            }
            return null;
        });
        changed(uuid); // publish the change
        Long now = get(uuid);
        return now == null ? 0 : now;
    }

    /**
     * Plain withdrawal with no op record: -1 when there is no row or too few tokens, otherwise the
     * new balance.
     */
    @Override public long take(java.util.UUID uuid, long amount) throws Exception {
        // the not-going-negative check lives IN the UPDATE itself, a read-then-subtract would race
        // two servers deducting at once. No matching row (missing or too low) = -1.
        int rows = write((Sql<Integer>) c -> {
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET tokens = tokens - ? WHERE uuid = ? AND tokens >= ?")) {
                ps.setLong(1, amount); ps.setString(2, uuid.toString()); ps.setLong(3, amount); return ps.executeUpdate();
            }
        });
        // No row affected means no deduction happened, so nothing is published either.
        if (rows <= 0) { return -1; }
        changed(uuid);
        Long now = get(uuid);
        return now == null ? 0 : now;
    }

    /**
     * Plain absolute set; create() may first insert the row with value as its start before the
     * UPDATE writes the same value.
     */
    @Override public void set(java.util.UUID uuid, String name, long value) throws Exception {
        create(uuid, name, value); // ensure the row, then a plain absolute SET
        write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET tokens = ? WHERE uuid = ?")) { ps.setLong(1, Math.max(0, value)); ps.setString(2, uuid.toString()); ps.executeUpdate(); } return null; });
        changed(uuid);
    }

    /**
     * Renames a player's row; the extra condition makes the update affect no row when the stored
     * name already equals the new one.
     */
    @Override public void updateName(java.util.UUID uuid, String name) throws Exception {
        if (name != null) { write((Sql<Void>) c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET player = ? WHERE uuid = ? AND (player IS NULL OR player <> ?)")) { ps.setString(1, name); ps.setString(2, uuid.toString()); ps.setString(3, name); ps.executeUpdate(); } return null; }); }
    }

    /**
     * Loads one player's row as an Account, or returns null when the row is missing or its uuid is
     * unparseable.
     */
    @Override public Account account(java.util.UUID uuid) throws Exception {
        return retry(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, player, tokens FROM " + table + " WHERE uuid = ? LIMIT 1")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? account(rs) : null; }
            }
        });
    }

    /**
     * Name lookup: on sqlite COLLATE NOCASE makes it case-insensitive, while on MySQL the column's
     * collation decides.
     */
    @Override public Account byName(String name) throws Exception {
        return retry(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, player, tokens FROM " + table + " WHERE player = ?" + (type.equals("sqlite") ? " COLLATE NOCASE" : "") + " LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? account(rs) : null; }
            }
        });
    }

    /**
     * Shared row mapper for columns uuid, player, tokens in that order; an unparseable uuid yields
     * null rather than an exception.
     */
    private Account account(ResultSet rs) throws SQLException {
        java.util.UUID id; try { id = java.util.UUID.fromString(rs.getString(1)); } catch (Exception ex) { return null; }
        return new Account(id, rs.getString(2), rs.getLong(3));
    }

    /**
     * Richest players first; duplicate uuids and unparseable rows are dropped, so the list can be
     * shorter than limit.
     */
    @Override public java.util.List<Account> top(int limit) throws Exception {
        return retry(c -> {
            java.util.List<Account> out = new java.util.ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT uuid, player, tokens FROM " + table + " ORDER BY tokens DESC LIMIT ?")) {
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { Account a = account(rs); if (a != null && out.stream().noneMatch(o -> o.uuid.equals(a.uuid))) { out.add(a); } } }
            }
            return out;
        });
    }

    /**
     * Every row with a parseable uuid, in whatever order the database returns them.
     */
    @Override public java.util.List<Account> all() throws Exception {
        return retry(c -> {
            java.util.List<Account> out = new java.util.ArrayList<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT uuid, player, tokens FROM " + table)) {
                while (rs.next()) { Account a = account(rs); if (a != null) { out.add(a); } }
            }
            return out;
        });
    }

    /**
     * Counts distinct uuids, so leftover duplicate rows are counted once.
     */
    @Override public int count() throws Exception {
        return retry(c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(DISTINCT uuid) FROM " + table)) { return rs.next() ? rs.getInt(1) : 0; }
        });
    }

    /**
     * For example "sqlite (tokens)".
     */
    @Override public String toString() { return type + " (" + table + ")"; }

    /**
     * Package-private access to the logger, which can be null.
     */
    Logger log() { return log; }
}
