/*
 * Keeps token balances, player names, per-player transaction history, purchase counters and string
 * metadata in concurrent maps, loading them from two YAML files in open() and writing them back in
 * flush(). Mutators only change memory and raise one of two flags: dirty for balances and names,
 * stateDirty for the bookkeeping in state.yml. flush() rewrites each file only when its flag is
 * set, saving to a temporary file that is then moved over the target. open() must run before
 * flush() can write balances, because flush skips the balance file while yaml is null. The admin
 * log is read lazily from a tab-separated file on first use and then appended one line per entry.
 */
package dev.ixdaren.flaretokens.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Flat-file YAML store kept fully in memory. The data file holds balances
 * and names; state.yml holds the bookkeeping (purchase ledger, history and
 * key/value metadata) and is only written when that data actually changes.
 * The admin log is appended to admin-log.txt.
 *
 * Writes go to a .tmp sidecar file that is then moved over the target.
 */
public final class YamlStorage implements Storage {

    private final File file;

    /**
     * Each balance sits in a one-element array so add and take can change it in place while
     * holding the instance lock.
     */
    private final Map<UUID, long[]> balances = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private YamlConfiguration yaml;
    /**
     * Raised by balance and name changes and cleared by flush just before the balance file is
     * rewritten.
     */
    private volatile boolean dirty;

    private final File stateFile;
    private final Map<UUID, List<Tx>> history = new ConcurrentHashMap<>();
    private final Map<String, Integer> purchases = new ConcurrentHashMap<>();
    /** Operation log, kept sorted newest-first in memory. */
    private final List<AdminEntry> admin = new ArrayList<>();
    /** Key/value state: op-* claims, earned-* totals and other metadata. */
    private final Map<String, String> meta = new ConcurrentHashMap<>();
    private volatile boolean stateDirty;

    public YamlStorage(File file) {
        this.file = file;
        // state.yml and admin-log.txt both live in the same directory as the data file.
        this.stateFile = new File(file.getParentFile(), "state.yml");
    }

    @Override
    public String type() {
        return "yaml";
    }

    @Override
    public void open() throws Exception {
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
            throw new IllegalStateException("can't create " + file.getParent());
        // The parsed file is kept so that flush can carry its non-account top-level sections over
        // into the rewritten file.
        yaml = YamlConfiguration.loadConfiguration(file);
        loadState();
        ConfigurationSection acc = yaml.getConfigurationSection("account");
        if (acc != null) {
            for (String key : acc.getKeys(false)) {
                UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException ignored) {
                    // Account keys that are not valid UUIDs are skipped rather than failing the
                    // whole load.
                    continue;
                }
                // A missing tokens value reads as 0, since getLong falls back to 0.
                balances.put(id, new long[]{acc.getLong(key + ".tokens")});
                String n = acc.getString(key + ".name");
                if (n != null) names.put(id, n);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Any exception from this last flush is discarded, so close never throws.
            flush();
        } catch (Exception ignored) {
        }
    }

    private void loadState() {
        // Without state.yml the purchase, meta and history maps simply start empty.
        if (!stateFile.exists()) return;
        YamlConfiguration st = YamlConfiguration.loadConfiguration(stateFile);
        ConfigurationSection p = st.getConfigurationSection("purchases");
        if (p != null)
            for (String k : p.getKeys(false)) purchases.put(unescape(k), p.getInt(k));
        ConfigurationSection m = st.getConfigurationSection("meta");
        if (m != null)
            for (String k : m.getKeys(false)) meta.put(k, m.getString(k));
        ConfigurationSection h = st.getConfigurationSection("history");
        if (h != null) {
            for (String key : h.getKeys(false)) {
                UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                List<Tx> list = new ArrayList<>();
                for (String line : h.getStringList(key)) {
                    // The limit of 7 keeps any '|' inside the trailing cause field. For example,
                    // "5|pay|10|90|lobby|Bob|a|b" splits into 7 fields with the cause "a|b".
                    String[] f = line.split("\\|", 7);
                    // Records with fewer than 7 fields are dropped, and so are records whose
                    // numbers fail to parse.
                    if (f.length < 7) continue;
                    try {
                        // Fields are stored as time|action|amount|balance|server|name|cause, so
                        // this maps f[5] to the name, f[1] to the action, f[6] to the cause and
                        // f[4] to the server.
                        list.add(new Tx(Long.parseLong(f[0]), id, f[5], f[1],
                                Long.parseLong(f[2]), Long.parseLong(f[3]), f[6], f[4]));
                    } catch (NumberFormatException ignored) {
                    }
                }
                // The saved order is kept, so index 0 is still the newest entry.
                history.put(id, list);
            }
        }
    }

    // YAML keys can't contain dots (Bukkit treats them as separators).
    private static String escape(String k) {
        return k.replace('.', '~');
    }

    private static String unescape(String k) {
        return k.replace('~', '.');
    }

    /** Rewrite state.yml, but only when bookkeeping actually changed. */
    private synchronized void flushState() throws Exception {
        if (!stateDirty) return;
        // The flag is cleared before serializing. A history(Tx) call made during the write, which
        // does not take this lock, raises the flag again and is picked up by the next flush.
        stateDirty = false;
        YamlConfiguration out = new YamlConfiguration();
        for (Map.Entry<String, Integer> e : purchases.entrySet())
            out.set("purchases." + escape(e.getKey()), e.getValue());
        for (Map.Entry<String, String> e : meta.entrySet())
            out.set("meta." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, List<Tx>> e : history.entrySet()) {
            List<String> lines = new ArrayList<>();
            for (Tx t : e.getValue())
                lines.add(t.time + "|" + t.action + "|" + t.amount + "|" + t.balance + "|"
                        + clean(t.server) + "|" + clean(t.name) + "|"
                        + (t.cause == null ? "" : t.cause));
            // Each player's history is stored as a list of pipe-joined strings under that player's
            // UUID.
            out.set("history." + e.getKey(), lines);
        }
        File tmp = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
        out.save(tmp);
        // Saving to a .tmp file and then moving it over the target means an interrupted save
        // leaves the previous state.yml intact.
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** "|" can't live inside a history record, or the split field count breaks. */
    private static String clean(String s) {
        return s == null ? "" : s.replace("|", "/");
    }

    @Override
    public void history(Tx tx) {
        // The list's own monitor guards its changes, because the ConcurrentHashMap only protects
        // the map itself.
        List<Tx> list = history.computeIfAbsent(tx.uuid, k -> new ArrayList<>());
        synchronized (list) {
            // The newest entry goes to the front and the oldest entries fall off the end, so at
            // most HISTORY_PER_PLAYER entries are kept.
            list.add(0, tx);
            while (list.size() > HISTORY_PER_PLAYER) list.remove(list.size() - 1);
        }
        stateDirty = true;
    }

    @Override
    public List<Tx> history(UUID uuid, int offset, int limit) {
        List<Tx> list = history.get(uuid);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            // Both bounds are clamped to the list size. With 5 entries, offset 3 and limit 10 give
            // 3..5 (two entries), and offset 9 gives an empty page.
            int from = Math.min(list.size(), Math.max(0, offset));
            int to = Math.min(list.size(), from + limit);
            // A copy is returned, so callers never hold a view backed by the locked list.
            return new ArrayList<>(list.subList(from, to));
        }
    }

    @Override
    public long historyCount(UUID uuid) {
        List<Tx> list = history.get(uuid);
        if (list == null) return 0;
        synchronized (list) {
            return list.size();
        }
    }

    @Override
    public void pruneHistory(long before) {
        for (List<Tx> list : history.values()) {
            synchronized (list) {
                // The state is marked dirty only when some entry older than the cutoff was
                // actually removed.
                if (list.removeIf(t -> t.time < before)) stateDirty = true;
            }
        }
    }

    @Override
    public synchronized java.util.List<String[]> rows(String part) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Exports one part of the state as string rows, and an unknown part name yields an empty
        // list. "meta" leaves out the op- claim keys and the earned- totals, "ops" returns only
        // the claim keys with their 3-character prefix stripped, and "earned" the totals as
        // (uuid, period, amount), split by eperiod.
        switch (part) {
            case "meta":
                for (Map.Entry<String, String> e : meta.entrySet()) {
                    if (!e.getKey().startsWith("op-") && !e.getKey().startsWith("earned-")) out.add(new String[]{e.getKey(), e.getValue()});
                }
                break;
            case "earned":
                for (Map.Entry<String, String> e : meta.entrySet()) {
                    String k = e.getKey();
                    if (k.startsWith("earned-") && !eperiod(k).isEmpty())
                        out.add(new String[]{k.substring(k.length() - 36), eperiod(k), e.getValue()});
                }
                break;
            case "ops":
                for (Map.Entry<String, String> e : meta.entrySet()) {
                    if (e.getKey().startsWith("op-")) out.add(new String[]{e.getKey().substring(3), e.getValue()});
                }
                break;
            case "purchases":
                for (Map.Entry<String, Integer> e : purchases.entrySet()) {
                    // The purchase key is split back into who, key and period as built by pkey,
                    // and keys that do not have three parts are left out.
                    String[] k = e.getKey().split("\\|", 3);
                    if (k.length == 3) out.add(new String[]{k[0], k[1], k[2], String.valueOf(e.getValue())});
                }
                break;
            case "history":
                // Oldest first, as the SQL tables give their rows, so entries of the same time keep their order.
                for (java.util.List<Tx> list : history.values())
                    for (int i = list.size() - 1; i >= 0; i--) {
                        Tx t = list.get(i);
                        out.add(new String[]{String.valueOf(t.time), String.valueOf(t.uuid), t.name, t.action,
                                String.valueOf(t.amount), String.valueOf(t.balance), t.cause, t.server});
                    }
                break;
        }
        return out;
    }

    @Override
    public synchronized int insertRows(String part, java.util.List<String[]> rows) {
        int n = 0;
        for (String[] r : rows) {
            try {
                // Rows for keys that already exist are kept as they are. A row that is short or
                // has a bad number throws a RuntimeException, which the catch below swallows so
                // the rest of the batch still loads.
                switch (part) {
                    case "meta":
                        if (!meta.containsKey(r[0])) { meta.put(r[0], r[1]); n++; }
                        break;
                    case "ops":
                        // A null claim value is stored as "0".
                        if (!meta.containsKey("op-" + r[0])) { meta.put("op-" + r[0], r[1] == null ? "0" : r[1]); n++; }
                        break;
                    case "earned":
                        String k = ekey(java.util.UUID.fromString(r[0]), r[1]);
                        if (!meta.containsKey(k)) { meta.put(k, String.valueOf(Long.parseLong(r[2]))); n++; }
                        break;
                    case "purchases":
                        purchases.putIfAbsent(pkey(r[0], r[1], r[2]), Integer.parseInt(r[3])); n++;
                        break;
                    case "history":
                        // Imported history takes its place by time, newest first (before entries of the
                        // same time), and is not trimmed here; the next history(Tx) call for that
                        // player trims the list back to the cap.
                        Tx tx = new Tx(Long.parseLong(r[0]), java.util.UUID.fromString(r[1]), r[2], r[3],
                                Long.parseLong(r[4]), Long.parseLong(r[5]), r[6], r[7]);
                        List<Tx> list = history.computeIfAbsent(tx.uuid, u -> new java.util.ArrayList<>());
                        int at = 0;
                        while (at < list.size() && list.get(at).time > tx.time) at++;
                        list.add(at, tx); n++;
                        break;
                }
            } catch (RuntimeException ignored) {
            }
        }
        stateDirty = true;
        return n;
    }

    private static String pkey(String who, String key, String period) {
        // The '|' separator is what rows() and resetBought split or match on.
        return who + "|" + key + "|" + period;
    }

    @Override
    public int bought(String who, String key, String period) {
        Integer n = purchases.get(pkey(who, key, period));
        return n == null ? 0 : n;
    }

    @Override
    public synchronized boolean reserve(String who, String key, String period, int max) {
        String k = pkey(who, key, period);
        int n = purchases.getOrDefault(k, 0);
        if (n >= max) return false;
        purchases.put(k, n + 1);
        stateDirty = true;
        return true;
    }

    @Override
    public synchronized int resetBought(String who) {
        int n = 0;
        java.util.Iterator<String> it = purchases.keySet().iterator();
        while (it.hasNext()) {
            // Matching on who plus '|' means "Al" does not clear the counters of "Alex".
            if (it.next().startsWith(who + "|")) { it.remove(); n++; }
        }
        if (n > 0) stateDirty = true;
        return n;
    }

    @Override
    public synchronized void release(String who, String key, String period) {
        String k = pkey(who, key, period);
        int n = purchases.getOrDefault(k, 0);
        // The count never goes below zero.
        if (n > 0) purchases.put(k, n - 1);
        stateDirty = true;
    }

    @Override
    public synchronized boolean claim(String id) {
        String k = "op-" + id;
        if (meta.containsKey(k)) return false;
        meta(k, String.valueOf(System.currentTimeMillis()));
        return true;
    }

    @Override
    public java.util.List<String> claims(String prefix) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Iterating over a copy of the key set gives a fixed snapshot while other threads change
        // meta.
        for (String k : new java.util.ArrayList<>(meta.keySet()))
            if (k.startsWith("op-" + prefix)) out.add(k.substring(3));
        return out;
    }

    @Override
    public boolean applied(String id) {
        return meta.containsKey("op-" + id);
    }

    // one running total per player and period
    private static String ekey(UUID uuid, String period) {
        // For example, period "weekly" gives "earned-weekly-" followed by the 36-character UUID.
        return "earned-" + period + "-" + uuid;
    }

    /** The period of an ekey. */
    private static String eperiod(String k) {
        // The key ends with "-" plus the 36-character UUID, so dropping the last 37
        // characters leaves the period. For example, "earned-weekly-<uuid>" has length 50,
        // which gives substring(7, 13) = "weekly". Shorter keys get an empty period.
        return k.length() > "earned-".length() + 36
                ? k.substring("earned-".length(), k.length() - 37) : "";
    }

    @Override
    public synchronized void earned(UUID uuid, long amount, String... periods) {
        // Zero or negative amounts leave every total unchanged.
        if (amount <= 0) return;
        for (String period : periods) {
            String k = ekey(uuid, period);
            long old;
            try {
                // A stored value that does not parse restarts that total from 0.
                old = Long.parseLong(meta.getOrDefault(k, "0"));
            } catch (NumberFormatException e) {
                old = 0;
            }
            meta(k, String.valueOf(safeAdd(old, amount)));
        }
    }

    @Override
    public java.util.List<Account> topEarned(String period, int limit) {
        String prefix = "earned-" + period + "-";
        java.util.List<Account> out = new java.util.ArrayList<>();
        for (Map.Entry<String, String> e : meta.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            try {
                // Everything after the prefix must parse as a UUID and the value as a long;
                // entries that fail either check are skipped.
                UUID id = UUID.fromString(e.getKey().substring(prefix.length()));
                out.add(new Account(id, names.get(id), Long.parseLong(e.getValue())));
            } catch (Exception ignored) {
            }
        }
        // Sorted by total, highest first.
        out.sort((a, b) -> Long.compare(b.tokens, a.tokens));
        return out.size() > limit ? new java.util.ArrayList<>(out.subList(0, limit)) : out;
    }

    @Override
    public synchronized void pruneEarned(java.util.Set<String> keep) {
        // 259200000 ms is 3 × 24 × 3600 × 1000.
        long old = System.currentTimeMillis() - 259200000L; // 3 days for op-* stamps
        for (String k : new java.util.ArrayList<>(meta.keySet())) {
            if (k.startsWith("earned-")) {
                String period = eperiod(k);
                // Totals are kept when their period is in keep or starts with "s"; all others are
                // removed.
                if (!keep.contains(period) && !period.startsWith("s"))
                    meta(k, null);
            } else if (k.startsWith("op-") && !k.startsWith("op-chq-")) {
                try {
                    if (Long.parseLong(meta.get(k)) < old) meta(k, null);
                } catch (NumberFormatException e) {
                    meta(k, null);
                }
            }
        }
    }

    /**
     * The per-player history cap used by history(Tx).
     */
    private static final int HISTORY_PER_PLAYER = 200;

    @Override
    public String meta(String key) {
        return meta.get(key);
    }

    @Override
    public void meta(String key, String value) {
        // A null value deletes the key, and either way state.yml is marked for rewriting.
        if (value == null) meta.remove(key);
        else meta.put(key, value);
        stateDirty = true;
    }

    @Override
    public synchronized void flush() throws Exception {
        // state.yml is written first, whether or not any balances changed.
        flushState();
        if (!dirty || yaml == null) return;
        dirty = false;
        // Fresh configuration, seeded with only the non-account sections.
        YamlConfiguration out = new YamlConfiguration();
        for (String k : yaml.getKeys(false)) {
            // The account, players and mobcoins sections are not copied over; account is rebuilt
            // from balances below, and the other two are left out of the new file.
            if (k.equals("account") || k.equals("players") || k.equals("mobcoins")) continue;
            out.set(k, yaml.get(k));
        }
        for (Map.Entry<UUID, long[]> e : balances.entrySet()) {
            String base = "account." + e.getKey();
            out.set(base + ".tokens", e.getValue()[0]);
            String n = names.get(e.getKey());
            if (n != null) out.set(base + ".name", n);
        }
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        out.save(tmp);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Long get(UUID uuid) {
        long[] v = balances.get(uuid);
        return v == null ? null : v[0];
    }

    @Override
    public synchronized boolean create(UUID uuid, String name, long start) {
        // The name is recorded even when the account already exists, in which case the method
        // returns false and the balance is untouched.
        if (name != null) names.put(uuid, name);
        if (balances.containsKey(uuid)) return false;
        balances.put(uuid, new long[]{start});
        dirty = true;
        return true;
    }

    @Override
    public synchronized long add(UUID uuid, String name, long delta, long start) {
        // start only applies when the account is new.
        create(uuid, name, start);
        long[] v = balances.get(uuid);
        // The result is clamped at zero. A balance of 5 with a delta of -8 becomes 0, not -3.
        v[0] = Math.max(0, safeAdd(v[0], delta));
        dirty = true;
        return v[0];
    }

    @Override
    public synchronized long take(UUID uuid, long amount) {
        long[] v = balances.get(uuid);
        // -1 means the account is missing or too low, and in that case the balance is left
        // unchanged.
        if (v == null || v[0] < amount) return -1; // no account or not enough tokens
        v[0] -= amount;
        dirty = true;
        return v[0];
    }

    @Override
    public synchronized void set(UUID uuid, String name, long value) {
        if (name != null) names.put(uuid, name);
        // Negative values are stored as 0.
        balances.put(uuid, new long[]{Math.max(0, value)});
        dirty = true;
    }

    @Override
    public void updateName(UUID uuid, String name) {
        if (name == null) return;
        String old = names.put(uuid, name);
        // The balance file is marked dirty only when the name really changed.
        if (!name.equals(old)) dirty = true;
    }

    @Override
    public Account account(UUID uuid) {
        long[] v = balances.get(uuid);
        return v == null ? null : new Account(uuid, names.get(uuid), v[0]);
    }

    @Override
    public Account byName(String name) {
        // This is a linear, case-insensitive scan that returns the first match. A name with no
        // balance entry reports 0 tokens.
        for (Map.Entry<UUID, String> e : names.entrySet())
            if (e.getValue().equalsIgnoreCase(name)) {
                long[] v = balances.get(e.getKey());
                return new Account(e.getKey(), e.getValue(), v == null ? 0 : v[0]);
            }
        return null;
    }

    @Override
    public java.util.List<Account> top(int limit) {
        java.util.List<Account> all = all();
        // Sorted by tokens, highest first, over a fresh snapshot from all().
        all.sort(java.util.Comparator.comparingLong((Account a) -> a.tokens).reversed());
        return all.size() > limit ? new java.util.ArrayList<>(all.subList(0, limit)) : all;
    }

    @Override
    public java.util.List<Account> all() {
        java.util.List<Account> out = new java.util.ArrayList<>(balances.size());
        for (Map.Entry<UUID, long[]> e : balances.entrySet())
            out.add(new Account(e.getKey(), names.get(e.getKey()), e.getValue()[0]));
        return out;
    }

    @Override
    public int count() {
        return balances.size();
    }

    @Override
    public synchronized void adminLog(AdminEntry e) {
        // The file is read in before the first addition, so the in-memory list also holds entries
        // written in earlier runs.
        loadAdmin();
        admin.add(0, e); // newest first
        while (admin.size() > 2000) admin.remove(admin.size() - 1);
        // The line has seven tab-separated fields in the order the loader parses them: time,
        // admin, action, target, amount, detail, server.
        String line = e.time + "\t" + tsv(e.admin) + "\t" + tsv(e.action) + "\t" + tsv(e.target)
                + "\t" + e.amount + "\t" + tsv(e.detail) + "\t" + tsv(e.server) + "\n";
        try {
            // The append creates the file if needed. A failed write is ignored, and the entry then
            // exists only in memory.
            java.nio.file.Files.write(adminFile().toPath(), line.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized java.util.List<AdminEntry> adminLog(int offset, int limit) {
        loadAdmin();
        // The offset is clamped as in history(uuid, offset, limit).
        int from = Math.min(admin.size(), Math.max(0, offset));
        return new java.util.ArrayList<>(admin.subList(from, Math.min(admin.size(), from + limit)));
    }

    private boolean adminLoaded;

    private java.io.File adminFile() {
        return new java.io.File(file.getParentFile(), "admin-log.txt");
    }

    private static String tsv(String s) {
        // Tabs and line breaks are replaced so that each entry stays on one line with exactly
        // seven fields.
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    private void loadAdmin() {
        if (adminLoaded) return;
        // The flag is set before reading, so a failed read is not retried and the log starts from
        // whatever was loaded.
        adminLoaded = true;
        java.io.File f = adminFile();
        if (!f.isFile()) return;
        try {
            java.util.List<String> lines = java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            // Only the last 2000 lines are read. Adding each at index 0 reverses file order, so
            // lines A, B, C end up as C, B, A with the newest first.
            for (int i = Math.max(0, lines.size() - 2000); i < lines.size(); i++) {
                // The -1 limit keeps trailing empty fields, so an entry with an empty server still
                // yields 7 fields.
                String[] r = lines.get(i).split("\t", -1);
                if (r.length < 7) continue;
                try {
                    admin.add(0, new AdminEntry(Long.parseLong(r[0]), r[1], r[2], r[3],
                            Long.parseLong(r[4]), r[5], r[6]));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Clamp on overflow instead of letting a deposit wrap the balance negative. */
    static long safeAdd(long a, long b) {
        long r = a + b;
        // An overflow shows as a result whose sign differs from both inputs. For example,
        // MAX_VALUE + 1 wraps to MIN_VALUE, both XORs are negative, and MAX_VALUE is returned.
        if (((a ^ r) & (b ^ r)) < 0) return b > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        return r;
    }
}
