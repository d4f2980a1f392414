/*
 * Pulls token balances out of other economy plugins into an Importer.Result, which holds per-UUID
 * amounts, player names and a source label. state sorts a source into one of three cases: its
 * plugin is enabled, only its folder exists, or neither. read then tries the reflective live API
 * when the plugin is running, and otherwise, or when that fails, scans the plugin folder: a
 * special data.yml first, then SQLite tables, then YAML files. Every path floors amounts to whole
 * numbers, keeps only positive ones and sums repeats per UUID. Failures surface as
 * IllegalArgumentException messages made of an @key followed by |-separated plugin and folder
 * names.
 */
package dev.ixdaren.flaretokens.data;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.OfflinePlayer;

/**
 * The balance plugins {@link Importer} can pull from, and how to get the
 * values out: ask the plugin while it runs, fall back to reading its files.
 */
public final class Sources {

    /**
     * One importable plugin. id is the key used by find and by the switch in api. icon is a name
     * string that this class never interprets.
     */
    public static final class Source {
        public final String id;
        /** Real plugin name, as loaded by the server. */
        public final String plugin;
        /** Folder name shown in import messages. */
        public final String folder;
        public final String icon;

        Source(String id, String plugin, String folder, String icon) {
            this.id = id;
            this.plugin = plugin;
            this.folder = folder;
            this.icon = icon;
        }
    }

    /**
     * A fixed-size list in display order. ids must stay distinct, because find returns the first
     * match.
     */
    public static final List<Source> ALL = Arrays.asList(
            new Source("tokenmanager", "TokenManager", "TokenManager", "SUNFLOWER"),
            new Source("playerpoints", "PlayerPoints", "PlayerPoints", "EXPERIENCE_BOTTLE"),
            new Source("coinsengine", "CoinsEngine", "CoinsEngine", "GOLD_NUGGET"),
            new Source("beasttokens", "BeastTokens", "BeastTokens", "MAGMA_CREAM"),
            new Source("tokenenchant", "TokenEnchant", "TokenEnchant", "ENCHANTED_BOOK"),
            new Source("gemseconomy", "GemsEconomy", "GemsEconomy", "EMERALD"));

    /**
     * RUNNING means one of the source's plugin names is loaded and enabled. FILES means only its
     * folder exists under the plugins directory. MISSING means neither, and read rejects it.
     */
    public enum State { RUNNING, FILES, MISSING }

    private Sources() {
    }

    /**
     * Matches id ignoring case, so an id typed in any case finds its entry. Returns null when
     * nothing matches, which callers must check.
     */
    public static Source find(String id) {
        for (Source s : ALL) {
            if (s.id.equalsIgnoreCase(id)) return s;
        }
        return null;
    }

    private static String[] names(Source s) {
        // The coinsengine source answers to two plugin and folder names, checked in this order.
        // Every other source uses its plugin name alone.
        return s.id.equals("coinsengine")
                ? new String[]{"CoinsEngine", "ExcellentEconomy"}
                : new String[]{s.plugin};
    }

    // --- where the balances come from ---

    public static State state(Source s) {
        // An enabled plugin wins over files. A plugin that is loaded but disabled falls through to
        // the folder check.
        for (String n : names(s)) {
            org.bukkit.plugin.Plugin p =
                    org.bukkit.Bukkit.getPluginManager().getPlugin(n);
            if (p != null && p.isEnabled()) return State.RUNNING;
        }
        // The plugins directory is taken as the parent of this plugin's own data folder, so source
        // folders are looked up beside it.
        File dir = folder(dev.ixdaren.flaretokens.FlareTokens.get()
                .getDataFolder().getParentFile(), s);
        return dir != null ? State.FILES : State.MISSING;
    }

    /**
     * Returns the first existing directory among names(s) under plugins, or null. A plain file
     * with that name does not count.
     */
    private static File folder(File plugins, Source s) {
        for (String n : names(s)) {
            File dir = new File(plugins, n);
            if (dir.isDirectory()) return dir;
        }
        return null;
    }

    /** Live lookup only, without the file fallback. */
    static boolean ask(Source s, Importer.Result r) {
        // Fills r straight from the running plugin and reports whether that worked. Unlike read,
        // it never throws and never touches the disk.
        return api(s, r);
    }

    /** Collects a source's balances, live first, files as the fallback. */
    static Importer.Result read(File plugins,
                                Source s,
                                State st)
            throws Exception {
        Importer.Result r =
                new Importer.Result();

        // The State passed in is used as given. MISSING fails at once without checking the disk
        // again.
        if (st == State.MISSING) {
            throw new IllegalArgumentException("@import-missing|" + s.plugin
                    + "|" + s.folder);
        }

        // Every false return from api leaves values and names empty, so file data is never mixed
        // with partial live data.
        if (st == State.RUNNING && api(s, r)) return r;

        // The folder is looked up again under the plugins directory passed in, not the one state
        // derived.
        File dir = folder(plugins, s);
        if (dir == null) {
            throw new IllegalArgumentException("@import-no-data|" + s.plugin
                    + "|" + s.folder);
        }

        // GemsEconomy keeps everything in one data.yml, read that first.
        if (s.id.equals("gemseconomy") && gems(dir, r)) return r;

        // SQLite is tried before YAML, and the short-circuit means only one of them contributes.
        if (sqlite(dir, r, s.plugin) || yaml(dir, r, s.plugin)) return r;

        throw new IllegalArgumentException("@import-no-balances|" + s.folder);
    }

    // --- live lookups: ask the plugin ---

    private interface Ask {
        /**
         * Returns one player's balance and may throw; api counts those throws.
         */
        double balance(OfflinePlayer p) throws Exception;
    }

    /**
     * Builds a per-player lookup by reflection, then asks every offline player. Any throwable
     * during setup, including a missing class, returns false with r unchanged.
     */
    private static boolean api(Source s,
                               Importer.Result r) {
        Ask ask = null;
        try {
            // Sources without a case here, such as tokenmanager and beasttokens, return false and
            // so always use files.
            switch (s.id) {
                case "playerpoints": {
                    Object pp = Class.forName(
                            "org.black_ixx.playerpoints.PlayerPoints")
                            .getMethod("getInstance").invoke(null);
                    Object apiObj = pp.getClass().getMethod("getAPI")
                            .invoke(pp);
                    Method look = apiObj.getClass()
                            .getMethod("look", UUID.class);
                    // The method handles are resolved once and captured, so each player costs only
                    // the reflective invoke.
                    ask = p -> ((Number) look.invoke(apiObj, p.getUniqueId()))
                            .doubleValue();
                    r.source = "PlayerPoints";
                    break;
                }
                case "tokenenchant": {
                    Class<?> te = Class.forName(
                            "com.vk2gpz.tokenenchant.api.TokenEnchantAPI");
                    Object inst = te.getMethod("getInstance").invoke(null);
                    Method get = inst.getClass()
                            .getMethod("getTokens", OfflinePlayer.class);
                    ask = p -> ((Number) get.invoke(inst, p)).doubleValue();
                    r.source = "TokenEnchant";
                    break;
                }
                case "gemseconomy": {
                    Class<?> g = Class.forName(
                            "me.xanium.gemseconomy.api.GemsEconomyAPI");
                    // This API object comes from a public no-arg constructor rather than a static
                    // accessor.
                    Object inst = g.getConstructor().newInstance();
                    Method get = g.getMethod("getBalance", UUID.class);
                    ask = p -> ((Number) get.invoke(inst, p.getUniqueId()))
                            .doubleValue();
                    r.source = "GemsEconomy";
                    break;
                }
                case "coinsengine":
                    // When the ExcellentEconomy plugin is enabled it takes precedence over the
                    // CoinsEngine API classes.
                    ask = org.bukkit.Bukkit.getPluginManager()
                            .isPluginEnabled("ExcellentEconomy")
                            ? excellentEconomy(r) : coinsEngine(r);
                    break;
                default:
                    return false;
            }
        } catch (Throwable e) {
            return false;
        }
        // Either coinsengine helper returns null when no currency or balance method fits, which
        // ends the live path here.
        if (ask == null) return false;

        // Every offline player is asked; a few failing lookups are tolerated.
        int failed = 0;
        // Players with a zero or negative balance are skipped entirely, names included.
        for (OfflinePlayer p : org.bukkit.Bukkit.getOfflinePlayers()) {
            try {
                double v = ask.balance(p);
                if (v > 0) {
                    // Clamp, never wrap.
                    long l = v >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.floor(v);
                    // Floors, then adds to any amount already held for the UUID; for example, 12.7
                    // contributes 12.
                    r.values.merge(p.getUniqueId(), l, Long::sum);
                    if (p.getName() != null) r.names.put(p.getUniqueId(), p.getName());
                }
            } catch (Throwable e) {
                // More than 20 failures: the API is unusable, drop what was collected.
                if (++failed > 20) {
                    r.values.clear();
                    r.names.clear();
                    return false;
                }
            }
        }
        // Returns true even when no player had a positive balance, so an empty result from a
        // working API does not trigger the file fallback.
        return true;
    }

    /**
     * ExcellentEconomy's service API, loaded through the running plugin's
     * classloader. Picks the first currency whose id matches an amount-shaped
     * name, else the first currency listed; balances are awaited up to 10s.
     */
    private static Ask excellentEconomy(
            Importer.Result r) throws Exception {
        org.bukkit.plugin.Plugin plugin =
                org.bukkit.Bukkit.getPluginManager()
                        .getPlugin("ExcellentEconomy");
        // Loaded through the plugin's own classloader because the API type lives in that plugin.
        // plugin is non-null here only because api calls this when the plugin is enabled.
        Class<?> type = Class.forName(
                "su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI",
                true, plugin.getClass().getClassLoader());
        // An unregistered service gives null, and so no live lookup.
        Object api = org.bukkit.Bukkit.getServicesManager().load(type);
        if (api == null) return null;

        Object all = type.getMethod("getCurrencies").invoke(api);
        if (!(all instanceof java.util.Collection)
                || ((java.util.Collection<?>) all).isEmpty()) return null;

        Object currency = null;
        // The outer loop over AMOUNT sets priority. A currency with id "tokens" beats one with id
        // "coins" whatever their order in the collection.
        for (String want : AMOUNT) {
            for (Object c : (java.util.Collection<?>) all) {
                if (want.equalsIgnoreCase(
                        String.valueOf(call(c, "getId")))) {
                    currency = c;
                    break;
                }
            }
            if (currency != null) break;
        }
        if (currency == null) {
            currency = ((java.util.Collection<?>) all).iterator().next();
        }
        String id = String.valueOf(call(currency, "getId"));

        Method get = type.getMethod("getBalanceAsync",
                UUID.class, String.class);
        r.source = "ExcellentEconomy (" + id + ")";
        return p -> {
            Object f = get.invoke(api, p.getUniqueId(), id);
            // Each player blocks for up to 10 seconds. A timeout throws and counts as one failed
            // lookup in api.
            Object v = ((java.util.concurrent.CompletableFuture<?>) f)
                    .get(10, TimeUnit.SECONDS);
            // A null completion counts as a zero balance, which api then skips.
            return v == null ? 0D : ((Number) v).doubleValue();
        };
    }

    /**
     * Picks a currency through the static API: first an AMOUNT id that getCurrency accepts, else
     * the first from getCurrencies. It then finds a static getBalance(UUID, currency) to call for
     * each player. Any missing step returns null.
     */
    private static Ask coinsEngine(
            Importer.Result r) throws Exception {
        Class<?> api = Class.forName(
                "su.nightexpress.coinsengine.api.CoinsEngineAPI");
        Object currency = null;
        for (String id : AMOUNT) {
            currency = staticCall(api, "getCurrency", id);
            if (currency != null) break;
        }
        if (currency == null) {
            Object all = staticCall(api, "getCurrencies");
            if (all instanceof java.util.Collection
                    && !((java.util.Collection<?>) all).isEmpty()) {
                currency = ((java.util.Collection<?>) all).iterator().next();
            }
        }
        if (currency == null) return null;

        Object cur = currency;
        Method byUuid = null;
        // The search runs over public methods because the currency parameter type is known only at
        // runtime. If several match, the last one seen wins.
        for (Method m : api.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                    && m.getName().equals("getBalance")
                    && m.getParameterCount() == 2
                    && m.getParameterTypes()[0] == UUID.class
                    && m.getParameterTypes()[1].isInstance(cur)) {
                byUuid = m;
            }
        }
        if (byUuid == null) return null;

        Method get = byUuid;
        String name = String.valueOf(call(cur, "getId"));
        r.source = "CoinsEngine (" + name + ")";
        // A static call, hence the null receiver. cur and get are the captured copies.
        return p -> ((Number) get.invoke(null, p.getUniqueId(), cur))
                .doubleValue();
    }

    /**
     * Invokes the first public static method with this name and argument count that succeeds. A
     * call that throws, for instance on an argument type mismatch, moves on to the next candidate.
     * Null means none succeeded or the method returned null.
     */
    private static Object staticCall(Class<?> c, String name, Object... args) {
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name)
                    && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Invokes a public no-arg method by name. If the class-level lookup or call throws, it retries
     * through each interface the class implements directly, which helps for example when the
     * implementing class is not public. Null when every attempt fails.
     */
    private static Object call(Object o, String name) {
        try {
            return o.getClass().getMethod(name).invoke(o);
        } catch (Throwable e) {
            for (Class<?> iface : o.getClass().getInterfaces()) {
                try {
                    return iface.getMethod(name).invoke(o);
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    // --- file reading ---

    private static final java.util.regex.Pattern UUID_RE =
            java.util.regex.Pattern.compile(
                    "[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?"
                            + "[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}");

    /** The amount-shaped keys, most specific first. */
    private static final java.util.List<String> AMOUNT = java.util.Arrays.asList(
            "tokens", "token", "coins", "coin", "gems", "gem", "points", "point",
            "balance", "money", "amount", "value", "credits");

    /** Every SQLite file in the source's folder: uuid + amount columns by NAME,
     *  so a renamed table degrades to "not found" instead of garbage. */
    private static boolean sqlite(File dir,
                                  Importer.Result r,
                                  String plugin) {
        java.util.List<File> dbs = new java.util.ArrayList<>();
        // Searches the folder plus up to two levels of subfolders, in sorted name order.
        collect(dir, 2, dbs, ".db", ".sqlite", ".sqlite3");
        if (dbs.isEmpty()) return false;

        // Without the SQLite driver there is nothing to read with.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            return false;
        }

        for (File db : dbs) {
            java.util.Properties ro = new java.util.Properties();
            ro.setProperty("open_mode", "1"); // SQLITE_OPEN_READONLY
            try (java.sql.Connection c = java.sql.DriverManager
                    .getConnection("jdbc:sqlite:" + db.getAbsolutePath(), ro)) {
                java.util.List<String> tables = new java.util.ArrayList<>();
                try (java.sql.ResultSet t = c.getMetaData()
                        .getTables(null, null, "%", new String[]{"TABLE"})) {
                    while (t.next()) tables.add(t.getString("TABLE_NAME"));
                }

                for (String table : tables) {
                    // Only plain identifier-shaped table names go further, because the name is
                    // pasted into SQL text below.
                    if (!table.matches("[A-Za-z0-9_]{1,64}")) continue;

                    String who = null, name = null, amount = null;
                    // A lower AMOUNT index is better, so a table with both coins and tokens
                    // columns reads tokens.
                    int best = Integer.MAX_VALUE;
                    try (java.sql.Statement st = c.createStatement();
                         java.sql.ResultSet rs = st.executeQuery(
                                 "SELECT * FROM " + table + " LIMIT 1")) {
                        java.sql.ResultSetMetaData md = rs.getMetaData();
                        // Cell values are only sniffed for a UUID when a row exists.
                        boolean row = rs.next();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String col = md.getColumnName(i);
                            String low = col.toLowerCase(Locale.ROOT);
                            // A column becomes the uuid column by a known name or, when a first
                            // row exists, because its value looks like a UUID. The first such
                            // column wins.
                            if (who == null && (low.equals("uuid")
                                    || low.equals("player_uuid")
                                    || low.equals("unique_id")
                                    || low.equals("uniqueid")
                                    || (row && UUID_RE.matcher(
                                    String.valueOf(rs.getString(i))).matches()))) {
                                who = col;
                            } else if (name == null && (low.equals("name")
                                    || low.equals("username")
                                    || low.equals("player_name")
                                    || low.equals("player"))) {
                                name = col;
                            } else {
                                // Other columns are ranked by exact lowercase match against
                                // AMOUNT; for example, "Points" ranks 6 and loses to "coins" at 2.
                                int rank = AMOUNT.indexOf(low);
                                if (rank >= 0 && rank < best) {
                                    best = rank;
                                    amount = col;
                                }
                            }
                        }
                    }
                    // A table needs both an id column and an amount column; a name column is
                    // optional.
                    if (who == null || amount == null) continue;

                    // Success is measured by growth in the map size. A table that only adds to
                    // UUIDs already present does not count, and the search goes on.
                    int before = r.values.size();
                    try (java.sql.Statement st = c.createStatement();
                         java.sql.ResultSet rs = st.executeQuery(
                                 "SELECT " + who + ", " + amount
                                         + (name != null ? ", " + name : "")
                                         + " FROM " + table)) {
                        while (rs.next()) {
                            UUID id = uuid(rs.getString(1));
                            double v = rs.getDouble(2);
                            // Unparseable ids and non-positive amounts are skipped. JDBC getDouble
                            // reads SQL NULL as 0.
                            if (id == null || v <= 0) continue;
                            r.values.merge(id, (long) Math.floor(v), Long::sum);
                            if (name != null && rs.getString(3) != null) {
                                r.names.put(id, rs.getString(3));
                            }
                        }
                    }
                    if (r.values.size() > before) {
                        // The first table that adds new players ends the whole search. The label
                        // names the file, the table and the column used.
                        r.source = plugin + " " + db.getName()
                                + " (" + table + "." + amount + ")";
                        return true;
                    }
                }
            } catch (Throwable ignored) {
                // Another plugin's file, a different schema - next one.
            }
        }
        return false;
    }

    /** GemsEconomy's data.yml: currencies by id with singular/plural
     *  names, accounts keyed by uuid with the nickname riding along. */
    private static boolean gems(File dir,
                                Importer.Result r) {
        File f = new File(dir, "data.yml");
        if (!f.isFile()) return false;
        org.bukkit.configuration.file.YamlConfiguration y =
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
        org.bukkit.configuration.ConfigurationSection cur =
                y.getConfigurationSection("currencies");
        org.bukkit.configuration.ConfigurationSection acc =
                y.getConfigurationSection("accounts");
        if (cur == null || acc == null) return false;

        String pick = null, pickName = null;
        // A currency whose singular or plural name matches an AMOUNT word is preferred, in AMOUNT
        // order.
        for (String want : AMOUNT) {
            for (String id : cur.getKeys(false)) {
                String sing = cur.getString(id + ".singular", "");
                String plu = cur.getString(id + ".plural", "");
                if (want.equalsIgnoreCase(sing) || want.equalsIgnoreCase(plu)) {
                    pick = id;
                    pickName = sing;
                    break;
                }
            }
            if (pick != null) break;
        }
        if (pick == null) {
            for (String id : cur.getKeys(false)) {
                // Fallback: the last currency flagged defaultcurrency, or the first key when none
                // is flagged.
                if (cur.getBoolean(id + ".defaultcurrency") || pick == null) {
                    pick = id;
                    pickName = cur.getString(id + ".singular", id);
                }
            }
        }
        if (pick == null) return false;

        for (String k : acc.getKeys(false)) {
            UUID id = uuid(k);
            double v = acc.getDouble(k + ".balances." + pick, 0);
            // The negated test also rejects NaN. Balances under 1 are dropped since they would
            // floor to 0.
            if (id == null || !(v >= 1)) continue;
            r.values.merge(id, (long) Math.floor(v), Long::sum);
            String n = acc.getString(k + ".nickname");
            if (n != null) r.names.put(id, n);
        }
        r.source = "GemsEconomy data.yml (" + pickName + ")";
        // Returns true once a currency is picked, even if no account had a balance, so read then
        // skips the SQLite and YAML readers.
        return true;
    }

    /** YAML: per-player files (uuid.yml), or one file mapping
     *  uuid -> amount (or uuid -> {...amount...}), up to two levels deep. */
    private static boolean yaml(File dir,
                                Importer.Result r,
                                String plugin) {
        java.util.List<File> files = new java.util.ArrayList<>();
        collect(dir, 2, files, ".yml", ".yaml");

        int perPlayer = 0;
        for (File f : files) {
            // A file whose base name parses as a UUID, dashed or as 32 hex digits, is read as one
            // player's file.
            String base = f.getName().replaceAll("\\.ya?ml$", "");
            UUID id = uuid(base);
            if (id == null) continue;
            org.bukkit.configuration.file.YamlConfiguration y =
                    org.bukkit.configuration.file.YamlConfiguration
                            .loadConfiguration(f);
            Long v = amountIn(y);
            if (v == null || v <= 0) continue;
            r.values.merge(id, v, Long::sum);
            // The name falls back through the name, username and last-name keys.
            String n = y.getString("name",
                    y.getString("username", y.getString("last-name")));
            if (n != null) r.names.put(id, n);
            perPlayer++;
        }
        // Per-player files win. When any were counted, shared files are never scanned.
        if (perPlayer > 0) {
            r.source = plugin + " player files";
            return true;
        }

        for (File f : files) {
            String low = f.getName().toLowerCase(Locale.ROOT);
            // config.yml and files starting with lang or messages are never treated as balance
            // files.
            if (low.equals("config.yml") || low.startsWith("lang")
                    || low.startsWith("messages")) continue;
            org.bukkit.configuration.file.YamlConfiguration y =
                    org.bukkit.configuration.file.YamlConfiguration
                            .loadConfiguration(f);
            // The first file in which players finds an entry is used, and the rest are ignored.
            if (players(y, r, 0)) {
                r.source = plugin + " " + f.getName();
                return true;
            }
        }
        return false;
    }

    /**
     * Treats keys that parse as UUIDs as players. A numeric value is used directly, and a section
     * is searched with amountIn. If no key at this level yields a positive amount, it descends
     * into subsections up to depth 2 and stops at the first that succeeds. For example, a
     * top-level section holding uuid: 40 is found at depth 1.
     */
    private static boolean players(
            org.bukkit.configuration.ConfigurationSection sec,
            Importer.Result r, int depth) {
        int found = 0;
        for (String k : sec.getKeys(false)) {
            UUID id = uuid(k);
            if (id == null) continue;
            Long v = sec.isConfigurationSection(k)
                    ? amountIn(sec.getConfigurationSection(k))
                    : (sec.isInt(k) || sec.isLong(k) || sec.isDouble(k))
                    ? (long) Math.floor(sec.getDouble(k))
                    : null;
            if (v == null || v <= 0) continue;
            r.values.merge(id, v, Long::sum);
            if (sec.isConfigurationSection(k)) {
                String n = sec.getConfigurationSection(k).getString("name",
                        sec.getConfigurationSection(k).getString("username"));
                if (n != null) r.names.put(id, n);
            }
            found++;
        }
        if (found > 0) return true;
        if (depth < 2) {
            for (String k : sec.getKeys(false)) {
                if (sec.isConfigurationSection(k)
                        && players(sec.getConfigurationSection(k), r, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for AMOUNT keys, ignoring case, in priority order. A numeric value is floored and
     * returned. A matching section is searched recursively, then for its first numeric child.
     * Returns null when nothing numeric is found; for example, Tokens: 12.5 gives 12.
     */
    private static Long amountIn(org.bukkit.configuration.ConfigurationSection sec) {
        for (String key : AMOUNT) {
            for (String k : sec.getKeys(false)) {
                if (!k.equalsIgnoreCase(key)) continue;
                if (sec.isInt(k) || sec.isLong(k) || sec.isDouble(k)) {
                    return (long) Math.floor(sec.getDouble(k));
                }
                if (sec.isConfigurationSection(k)) {
                    org.bukkit.configuration.ConfigurationSection inner =
                            sec.getConfigurationSection(k);
                    Long v = amountIn(inner);
                    if (v != null) return v;
                    for (String ik : inner.getKeys(false)) {
                        if (inner.isInt(ik) || inner.isLong(ik) || inner.isDouble(ik)) {
                            return (long) Math.floor(inner.getDouble(ik));
                        }
                    }
                }
            }
        }
        // No amount key here: look inside a "balances" section instead.
        for (String k : sec.getKeys(false)) {
            if (k.equalsIgnoreCase("balances")
                    && sec.isConfigurationSection(k)) {
                return amountIn(sec.getConfigurationSection(k));
            }
        }
        return null;
    }

    /**
     * Appends regular files whose lowercase name ends with one of ends, recursing depth more
     * levels. Sorting keeps the order, and so which file wins first, stable. Descent into
     * subfolders stops once 20000 files are gathered, but files in the current folder are still
     * added.
     */
    private static void collect(File dir, int depth, java.util.List<File> out,
                                String... ends) {
        File[] list = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read.
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            if (!f.isDirectory()) {
                String low = f.getName().toLowerCase(Locale.ROOT);
                for (String e : ends) {
                    if (low.endsWith(e)) {
                        out.add(f);
                        break;
                    }
                }
            } else if (depth > 0 && out.size() < 20000) {
                collect(f, depth - 1, out, ends);
            }
        }
    }

    /**
     * Accepts the dashed form or 32 hex digits after trimming, adding dashes to the latter. The
     * pattern also lets through forms with only some dashes, which fromString rejects, giving
     * null.
     */
    private static UUID uuid(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (!UUID_RE.matcher(t).matches()) return null;
        if (t.length() == 32) {
            t = t.substring(0, 8) + "-" + t.substring(8, 12) + "-"
                    + t.substring(12, 16) + "-" + t.substring(16, 20) + "-"
                    + t.substring(20);
        }
        try {
            return UUID.fromString(t);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
