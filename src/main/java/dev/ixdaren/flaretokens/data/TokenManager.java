/*
 * Keeps token balances of loaded players in an in-memory cache and sends every change to a Storage
 * backend on one daemon thread, so callers get the new balance at once while the database write
 * runs later. Each queued write is an Op. Writes that fail are kept in a journal file and replayed
 * in creation order by retryFailed, and adjust lays them over every value read back from storage
 * so a reload does not hide them. A per-player version number, raised on each local change, lets
 * asynchronous reads see that the cache moved meanwhile and retry instead of overwriting it.
 * Results return to the server thread through Sched; offline balances, top lists and per-period
 * earnings are cached alongside, open must run before use, and shutdown drains the queue and
 * journals whatever is still unconfirmed.
 */
package dev.ixdaren.flaretokens.data;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Compat;
import dev.ixdaren.flaretokens.util.Sched;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Changes that read and then update cache and versions together are done while holding lock, and
 * every storage call goes through the single db thread, so storage work runs in the order it was
 * queued.
 */
public final class TokenManager {

    /**
     * Returned by give, take and set when a TokensChangeEvent listener cancels the change or
     * Showcase blocks it; take with onlyIfEnough returns -1 for that case instead, and give
     * returns -3 when the economy allows nothing.
     */
    public static final long CANCELLED = -2;

    private final FlareTokens plugin;
    private final dev.ixdaren.flaretokens.data.Storage storage;
    /**
     * Single-thread executor that runs every storage call in submission order, so two queued
     * writes for one player reach storage in the order they were made. The thread is a daemon and
     * does not keep the JVM alive.
     */
    private final ExecutorService db;

    /**
     * Guards read-then-write steps on cache and versions so a balance check, the new value and the
     * version bump happen as one step.
     */
    private final Object lock = new Object();

    /**
     * Balances of loaded players; a player counts as loaded exactly while an entry is present
     * here.
     */
    private final Map<UUID, Long> cache = new ConcurrentHashMap<>();
    /**
     * Raised by bump on every local change; an asynchronous read carries the version it started
     * with and apply drops its value if the number has moved.
     */
    private final Map<UUID, Integer> versions = new ConcurrentHashMap<>();
    /**
     * Holds {balance, millis when stored} for unloaded players, used by balanceForDisplay while
     * younger than OFFLINE_MS.
     */
    private final Map<UUID, long[]> offline = new ConcurrentHashMap<>();
    /**
     * Time of the last storage lookup started for each offline player, limiting lookups to one per
     * player per OFFLINE_MS.
     */
    private final Map<UUID, Long> offlineAsked = new ConcurrentHashMap<>();
    private static final long OFFLINE_MS = 60_000;
    /**
     * When offline or offlineAsked reaches this many entries the whole map is cleared instead of
     * evicting single entries.
     */
    private static final int OFFLINE_MAX = 5000;
    /**
     * Replaced as a whole, unmodifiable list by refreshTop; volatile so other threads see the new
     * list without locking.
     */
    private volatile List<Storage.Account> top = Collections.emptyList();
    /**
     * True while a top refresh is queued or running; compareAndSet in refreshTop keeps it to one
     * at a time.
     */
    private final AtomicBoolean topPending = new AtomicBoolean();
    /**
     * Start time of the last top refresh, used for the 5-second freshness window.
     */
    private volatile long topTime;
    /**
     * Account total, written only from tasks on the storage thread.
     */
    private volatile int accounts;
    private volatile long startBalance;
    private volatile boolean logTransactions;
    private volatile boolean keepHistory;
    private volatile String server = "";
    private final File logFile;

    /**
     * Global creation counter; sorting by it replays failed writes and writes the journal in the
     * order the changes were made.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * A balance write. Kinds: 'A' add, 'R' add back only if the referenced write was applied,
     * 'S' set, 'T' take only if enough.
     */
    private static final class Op {
        final String id;
        final char kind;
        final UUID uuid;
        final String name;
        final long amount;
        /**
         * For kind 'R', the id of the earlier take whose success decides whether the amount is
         * added back; null for the other kinds.
         */
        final String ref;
        final long seq = SEQ.incrementAndGet();

        Op(String id, char kind, UUID uuid, String name, long amount, String ref) {
            this.id = id;
            this.kind = kind;
            this.uuid = uuid;
            this.name = name;
            this.amount = amount;
            this.ref = ref;
        }
    }

    /**
     * Ops queued or failed but not yet confirmed by storage; shutdown writes this map to the
     * journal so nothing queued is lost across a restart.
     */
    private final Map<String, Op> outstanding = new ConcurrentHashMap<>();
    /**
     * Failed ops by id in insertion order; iterating requires holding its monitor, as every loop
     * in this class does.
     */
    private final Map<String, Op> failed = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final File journal;

    /**
     * Time of the last failed-write warning, so fail logs at most once per minute.
     */
    private volatile long lastWarn;
    /**
     * Hex secret read or created in open; stays null if it could not be read.
     */
    private volatile String chequeSecret;
    /**
     * Earned-token rankings keyed by period kind, plus the key "season"; filled by refreshTop.
     */
    private final Map<String, List<Storage.Account>> topEarned = new ConcurrentHashMap<>();
    /**
     * Used only inside log's task, which always runs on the single storage thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Callbacks waiting for the running top refresh; guarded by its own monitor and emptied in
     * refreshTop's finally block.
     */
    private final List<Runnable> topWaiters = new ArrayList<>();
    /**
     * lastError and errors hold storageError's throttle state; storageError is only called from
     * tasks on the storage thread.
     */
    private long lastError;
    private int errors;

    /**
     * Null before open finishes or when the secret could not be read.
     */
    public String chequeSecret() {
        return chequeSecret;
    }

    /**
     * Random id given to each storage write and passed to storage with it; spend's 'R' op later
     * asks storage whether the id was applied.
     */
    private static String newId() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * Only sets things up: storage is not opened until open() is called, and config values are
     * read here through reloadSettings.
     */
    public TokenManager(FlareTokens plugin, dev.ixdaren.flaretokens.data.Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.db = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FlareTokens-Storage");
            t.setDaemon(true);
            return t;
        });
        reloadSettings();
        this.logFile = new File(plugin.getDataFolder(), "logs/transactions.log");
        this.journal = new File(plugin.getDataFolder(), "data/pending-writes.txt");
    }

    /**
     * Performs one Op against storage on the storage thread and returns the balance storage
     * reports. For 'R', storage.applied(ref) decides: if the referenced take never landed there is
     * nothing to give back, so 0 is returned and storage is left alone. 'S' returns the value it
     * set, 'T' returns storage.take's result, which is negative when the balance was too low, and
     * an unknown kind read from the journal does nothing.
     */
    private long run(Op op) throws Exception {
        switch (op.kind) {
            case 'A':
                return storage.add(op.uuid, op.name, op.amount, startBalance, op.id);
            case 'R':
                return storage.applied(op.ref)
                        ? storage.add(op.uuid, op.name, op.amount, startBalance, op.id) : 0;
            case 'S':
                storage.set(op.uuid, op.name, op.amount, op.id);
                return op.amount;
            case 'T':
                return storage.take(op.uuid, op.amount, op.id);
            default:
                return 0;
        }
    }

    /**
     * The isEmpty check avoids taking the monitor in the usual case where nothing has failed.
     */
    private boolean hasFailed(UUID id) {
        if (failed.isEmpty()) return false;
        synchronized (failed) {
            for (Op op : failed.values()) if (op.uuid.equals(id)) return true;
        }
        return false;
    }

    /**
     * Queues an Op after recording it in outstanding, so shutdown still sees it if the task never
     * runs. On the storage thread an op for a player who already has a failed op is failed without
     * trying, so later changes never reach storage ahead of earlier ones. On success the op leaves
     * outstanding and done receives storage's result on the storage thread. If the executor
     * rejects the task, the op simply stays in outstanding.
     */
    private void write(Op op, java.util.function.LongConsumer done) {
        outstanding.put(op.id, op);
        try {
            db.execute(() -> {
                if (hasFailed(op.uuid)) {
                    fail(op, null);
                    return;
                }
                long out;
                try {
                    out = run(op);
                } catch (Throwable error) {
                    fail(op, error);
                    return;
                }
                outstanding.remove(op.id);
                if (done != null) done.accept(out);
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Moves an op into failed and rewrites the whole journal with all failed ops. A null error
     * means the op was skipped behind an earlier failure, and no warning is logged for it; real
     * errors warn at most once per minute.
     */
    private void fail(Op op, Throwable error) {
        failed.put(op.id, op);
        outstanding.put(op.id, op);
        saveJournal(failed);
        long now = System.currentTimeMillis();
        if (error != null && now - lastWarn > 60_000) {
            lastWarn = now;
            plugin.getLogger().warning("Could not save a balance change (" + storage.type()
                    + ": " + error.getMessage() + "). Nothing is lost: it is kept in "
                    + "data/pending-writes.txt and tried again every few seconds.");
        }
    }

    /**
     * Replays failed ops on the storage thread in creation order and stops at the first one that
     * still throws, so no later op gets ahead of an earlier one. Each op that succeeds leaves both
     * maps. The journal is rewritten only if at least one op succeeded.
     */
    public void retryFailed() {
        if (failed.isEmpty()) return;
        async(() -> {
            List<Op> ops;
            synchronized (failed) {
                ops = new ArrayList<>(failed.values());
            }
            ops.sort((a, b) -> Long.compare(a.seq, b.seq));
            int done = 0;
            for (Op op : ops) {
                long out;
                try {
                    out = run(op);
                } catch (Throwable still) {
                    break;
                }
                failed.remove(op.id);
                outstanding.remove(op.id);
                done++;
                // A replayed 'T' with a negative result means storage had less than the amount
                // when the charge finally ran, so the charge was not made.
                if (op.kind == 'T' && out < 0) {
                    plugin.getLogger().warning("A purchase of " + op.name + " ("
                            + op.amount + " tokens) could not be charged: the balance in "
                            + "the database was lower.");
                }
                // The cache is reloaded only once none of this player's ops remain failed; until
                // then adjust keeps laying them over the stored value.
                if (cache.containsKey(op.uuid) && !hasFailed(op.uuid)) {
                    UUID id = op.uuid;
                    sync(id, () -> reload(id, 3));
                }
            }
            if (done > 0) {
                saveJournal(failed);
                if (failed.isEmpty()) {
                    plugin.getLogger().info("The database is back: " + done
                            + " waiting balance change(s) saved.");
                }
            }
        });
    }

    /**
     * Lays this player's failed ops, in the order they entered failed, over a value read from
     * storage so the cache still shows changes storage has not taken yet. Example: stored 100,
     * failed 'A' +50 then 'T' 30 gives 150 then 120. A 'T' larger than the running value is
     * skipped, 'S' replaces the value, 'A' never drops below 0 (100 with 'A' -150 gives 0), and
     * 'R' ops are ignored.
     */
    private long adjust(UUID id, long value) {
        if (failed.isEmpty()) return value;
        synchronized (failed) {
            for (Op op : failed.values()) {
                if (!op.uuid.equals(id)) continue;
                if (op.kind == 'A') value = Math.max(0, add(value, op.amount));
                else if (op.kind == 'T' && value >= op.amount) value -= op.amount;
                else if (op.kind == 'S') value = op.amount;
            }
        }
        return value;
    }

    /**
     * Writes one line per op as id|kind|uuid|amount|ref|name, with a null ref or name written as
     * empty, sorted by creation order. An empty map deletes the file. The lines go to a .tmp file
     * that is moved over the journal only after it is fully written, so a partly written file
     * never replaces the journal. Failures are only logged.
     */
    private void saveJournal(Map<String, Op> ops) {
        try {
            List<String> rows = new ArrayList<>();
            List<Op> ordered;
            synchronized (ops) {
                ordered = new ArrayList<>(ops.values());
            }
            ordered.sort((a, b) -> Long.compare(a.seq, b.seq));
            for (Op op : ordered) {
                rows.add(op.id + '|' + op.kind + '|' + op.uuid + '|' + op.amount + '|'
                        + (op.ref == null ? "" : op.ref) + '|'
                        + (op.name == null ? "" : op.name));
            }
            if (rows.isEmpty()) {
                Files.deleteIfExists(journal.toPath());
                return;
            }
            if (!journal.getParentFile().exists()) journal.getParentFile().mkdirs();
            File tmp = new File(journal.getParentFile(), journal.getName() + ".tmp");
            Files.write(tmp.toPath(), rows, java.nio.charset.StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), journal.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not write data/pending-writes.txt: "
                    + e.getMessage());
        }
    }

    /**
     * Reads the journal back into failed and outstanding at startup. Splitting with a limit of 6
     * keeps anything after the fifth '|' in the name field. Lines with fewer fields or an empty
     * kind are skipped, and a bad UUID or number throws IllegalArgumentException
     * (NumberFormatException included), which skips that line. New Ops get fresh sequence numbers
     * in file order, and the file was written sorted, so the original order holds.
     */
    private void loadJournal() {
        if (!journal.isFile()) return;
        try {
            for (String line : Files.readAllLines(journal.toPath(),
                    java.nio.charset.StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", 6);
                if (f.length < 6 || f[1].isEmpty()) continue;
                try {
                    Op op = new Op(f[0], f[1].charAt(0), UUID.fromString(f[2]),
                            f[5].isEmpty() ? null : f[5],
                            Long.parseLong(f[3]), f[4].isEmpty() ? null : f[4]);
                    failed.put(op.id, op);
                    outstanding.put(op.id, op);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!failed.isEmpty()) {
                plugin.getLogger().info(failed.size() + " balance change(s) of the last "
                        + "run were not saved yet: saving them now.");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read data/pending-writes.txt: "
                    + e.getMessage());
        }
    }

    /**
     * A negative first-join-tokens is clamped to 0. A blank network.server-name falls back to
     * "server-" plus the port, for example "server-25565", and the name is passed on to
     * SqlStorage.
     */
    public void reloadSettings() {
        startBalance = Math.max(0, plugin.getConfig().getLong("first-join-tokens", 0));
        logTransactions = plugin.getConfig().getBoolean("logs.transactions", true);
        keepHistory = plugin.getConfig().getBoolean("history.enabled", true);
        String name = plugin.getConfig().getString("network.server-name", "");
        if (name == null || name.trim().isEmpty()) name = "server-" + Bukkit.getPort();
        server = name.trim();
        if (storage instanceof SqlStorage) ((SqlStorage) storage).server(server);
    }

    public String serverName() {
        return server;
    }

    /**
     * Fire-and-forget: a failed admin-log write is logged and not retried, and it is dropped
     * silently once the executor is shut down.
     */
    public void adminLog(Storage.AdminEntry e) {
        try {
            db.execute(() -> {
                try {
                    storage.adminLog(e);
                } catch (Throwable t) {
                    plugin.getLogger().warning("Could not save the admin log: " + t);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Never completes exceptionally: a storage error or a shut-down executor gives an empty list.
     * Unlike most lookups here it completes on the storage thread, not the server thread.
     */
    public CompletableFuture<List<Storage.AdminEntry>> adminLog(int offset, int limit) {
        CompletableFuture<List<Storage.AdminEntry>> f = new CompletableFuture<>();
        try {
            db.execute(() -> {
                try {
                    f.complete(storage.adminLog(offset, limit));
                } catch (Throwable t) {
                    f.complete(new ArrayList<>());
                }
            });
        } catch (RejectedExecutionException ignored) {
            f.complete(new ArrayList<>());
        }
        return f;
    }

    public dev.ixdaren.flaretokens.data.Storage storage() {
        return storage;
    }

    /**
     * Opens storage on the storage thread and blocks the caller for up to 30 seconds; a timeout
     * throws TimeoutException to the caller. A cheque secret missing or shorter than 32 characters
     * is replaced by 24 random bytes written as 48 hex digits. It is stored only if absent and
     * then read back, so a value another server stored first is the one used. Only after storage
     * is ready are the journal replayed, online players loaded and the top lists forced to
     * refresh.
     */
    public void open() throws Exception {
        java.util.concurrent.Future<?> ready = db.submit(() -> {
            storage.open();
            accounts = storage.count();
            try {
                String secret = storage.meta("cheque-secret");
                if (secret == null || secret.length() < 32) {
                    byte[] raw = new byte[24];
                    new java.security.SecureRandom().nextBytes(raw);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : raw) hex.append(String.format("%02x", b));
                    storage.metaIfAbsent("cheque-secret", hex.toString());
                    secret = storage.meta("cheque-secret");
                }
                chequeSecret = secret;
            } catch (Throwable e) {
                plugin.getLogger().warning("Could not read the cheque secret: new cheques "
                        + "are made without signature (" + e.getMessage() + ").");
            }
            try {
                storage.pruneEarned(Periods.keep());
            } catch (Throwable e) {
                plugin.getLogger().fine("Could not clean the period tops: " + e.getMessage());
            }
            // A keep-days of 0 or less keeps history forever; the default 90 removes rows older
            // than 7,776,000,000 ms.
            int days = plugin.getConfig().getInt("history.keep-days", 90);
            if (days > 0) {
                try {
                    storage.pruneHistory(System.currentTimeMillis()
                            - java.util.concurrent.TimeUnit.DAYS.toMillis(days));
                } catch (Throwable e) {
                    plugin.getLogger().fine("Could not clean the history: " + e.getMessage());
                }
            }
            return null;
        });
        try {
            ready.get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            // Unwraps the task's exception so callers see storage's own error instead of
            // ExecutionException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
        loadJournal();
        retryFailed();
        for (Player p : Bukkit.getOnlinePlayers()) load(p);
        refreshTop(true);
    }

    /**
     * flushEarned is called first so its earnings task is queued ahead of the final flush and
     * close, which run as the last task. The executor then finishes queued tasks for up to 15
     * seconds. Whatever is still in outstanding, failed ops plus writes that never ran, then
     * overwrites the journal for the next start.
     */
    public void shutdown() {
        flushEarned();
        db.execute(() -> {
            try {
                storage.flush();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Could not save the balances", t);
            }
            storage.close();
        });
        db.shutdown();
        try {
            if (!db.awaitTermination(15, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("The storage took too long to close.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!outstanding.isEmpty()) {
            saveJournal(outstanding);
            plugin.getLogger().warning(outstanding.size() + " balance change(s) could not "
                    + "be saved before stopping: they are in data/pending-writes.txt "
                    + "and are saved at the next start.");
        }
    }


    /**
     * Raises the version first, which registers an online player and makes any earlier read for
     * them stale. On the storage thread the account is created if missing and the balance read,
     * and a stored inbox entry is taken and cleared. Back on the player's thread the value is
     * cached only if the player is still online; if a local change happened in between, apply
     * fails and reload reads storage again before the join reward and inbox notice are sent.
     */
    public void load(Player p) {
        UUID id = p.getUniqueId();
        String name = p.getName();
        if (plugin.economy() != null) plugin.economy().load(id);
        int version;
        synchronized (lock) {
            bump(id);
            version = versions.get(id);
        }
        async(() -> {
            boolean fresh = storage.create(id, name, startBalance);
            Long value = storage.get(id);
            // Counted only on the storage thread, like every other change to accounts.
            if (fresh) accounts++;
            long v = value == null ? 0 : value;
            if (fresh) log("CREATE", id, name, startBalance, v, "first join");
            String pending = null;
            try {
                pending = storage.meta(INBOX + id);
                if (pending != null) storage.meta(INBOX + id, null);
            } catch (Throwable ignored) {
            }
            final String got = pending;
            sync(id, () -> {
                Player online = Bukkit.getPlayer(id);
                if (online != null) {
                    if (!apply(id, version, v)) reload(id, 3);
                    if (fresh && startBalance > 0) plugin.onFirstJoin(online, startBalance);
                    if (got != null) plugin.onInbox(online, got);
                }
            });
        });
    }

    /**
     * Caches a value read from storage, with adjust applied, only if the player's version is still
     * the one the read started with. It returns true without caching when the player has no
     * version (unloaded), so callers stop retrying, and false when a local change happened
     * meanwhile, so the caller reads again.
     */
    private boolean apply(UUID id, int version, long value) {
        synchronized (lock) {
            Integer now = versions.get(id);
            if (now == null) return true;
            if (now != version) return false;
            cache.put(id, adjust(id, value));
            return true;
        }
    }

    /**
     * Reads the balance again and retries while local changes keep racing it; tries 3 allows at
     * most four reads, after which the cache keeps its local value.
     */
    private void reload(UUID id, int tries) {
        Integer v0 = versions.get(id);
        if (v0 == null) return;
        int version = v0;
        async(() -> {
            Long value = storage.get(id);
            sync(id, () -> {
                if (!apply(id, version, value == null ? 0 : value) && tries > 0) {
                    reload(id, tries - 1);
                }
            });
        });
    }

    /**
     * Works like reload, but after a successful apply it tells an online player how the balance
     * changed on another server, unless network.notify-changes is false. now is computed with the
     * same adjust that apply stores. Example: cached 100, storage 150 sends "received.give" with
     * amount 50 and plays the receive sound; storage 70 sends "received.remove" with 30 and no
     * sound.
     */
    private void reloadRemote(UUID id, int tries) {
        Integer v0 = versions.get(id);
        if (v0 == null) return;
        int version = v0;
        async(() -> {
            Long value = storage.get(id);
            sync(id, () -> {
                long now = adjust(id, value == null ? 0 : value);
                Long before = cache.get(id);
                if (!apply(id, version, value == null ? 0 : value)) {
                    if (tries > 0) reloadRemote(id, tries - 1);
                } else if (before != null && before != now
                        && plugin.getConfig().getBoolean("network.notify-changes", true)) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) {
                        long diff = Math.abs(now - before);
                        String what = now > before ? "give" : "remove";
                        plugin.lang().send(p, "received." + what,
                                "{amount}", String.valueOf(diff),
                                "{amount_commas}", dev.ixdaren.flaretokens.util.Num.commas(diff),
                                "{amount_formatted}", dev.ixdaren.flaretokens.util.Num.shortFormat(diff));
                        if (now > before)
                            dev.ixdaren.flaretokens.action.Actions.sound(p, "sounds.receive");
                    }
                }
            });
        });
    }

    /**
     * Removes the balance and the version together under lock, so a pending apply finds no version
     * and drops its value. The last balance is kept in the offline map for display.
     */
    public void unload(UUID id) {
        if (plugin.economy() != null) plugin.economy().forget(id);
        synchronized (lock) {
            Long last = cache.remove(id);
            versions.remove(id);
            if (last != null) rememberOffline(id, last);
        }
    }

    public boolean isLoaded(UUID id) {
        return cache.containsKey(id);
    }


    /**
     * Reads storage only for YamlStorage; for other storage an unloaded player reads 0 here, while
     * balanceForDisplay, balanceNow and fetch do look it up.
     */
    public long balance(UUID id) {
        Long demo = dev.ixdaren.flaretokens.feature.Showcase.demo(id);
        if (demo != null) return demo;
        Long v = cache.get(id);
        if (v != null) return v;
        if (storage instanceof YamlStorage) {
            Long s = ((YamlStorage) storage).get(id);
            return s == null ? 0 : s;
        }
        return 0;
    }

    /**
     * Never blocks. An offline value younger than 60 seconds is returned as is. Otherwise at most
     * one storage lookup per player per minute is queued, and meanwhile the older offline value,
     * the player's entry in the top list, or 0 is returned. Example: the first call for an unknown
     * player returns 0 and queues a lookup, and a call a moment later returns the value found. The
     * result is stored only if the player has not loaded meanwhile.
     */
    public long balanceForDisplay(UUID id) {
        Long demo = dev.ixdaren.flaretokens.feature.Showcase.demo(id);
        if (demo != null) return demo;
        Long v = cache.get(id);
        if (v != null) return v;
        if (storage instanceof YamlStorage) return balance(id);
        long now = System.currentTimeMillis();
        long[] known = offline.get(id);
        if (known != null && now - known[1] < OFFLINE_MS) return known[0];
        Long asked = offlineAsked.get(id);
        if (asked == null || now - asked >= OFFLINE_MS) {
            if (offlineAsked.size() >= OFFLINE_MAX) offlineAsked.clear();
            offlineAsked.put(id, now);
            async(() -> {
                Long value = storage.get(id);
                if (!cache.containsKey(id)) rememberOffline(id, value == null ? 0 : value);
            });
        }
        if (known != null) return known[0];
        for (Storage.Account a : top) if (a.uuid.equals(id)) return a.tokens;
        return 0;
    }

    private void rememberOffline(UUID id, long value) {
        if (offline.size() >= OFFLINE_MAX) offline.clear();
        offline.put(id, new long[]{value, System.currentTimeMillis()});
    }

    /**
     * Refreshes only players already in the offline map; a negative result (a take that failed for
     * lack of funds) leaves it unchanged.
     */
    private void offlineChanged(UUID id, long value) {
        if (value >= 0) offline.computeIfPresent(id, (k, v) -> new long[]{value, System.currentTimeMillis()});
    }

    /**
     * Blocks the caller for up to 3 seconds on a storage read and returns 0 on timeout or error,
     * so 0 can also mean "unknown". Called from a task on the storage thread, the read would queue
     * behind the caller and always time out.
     */
    public long balanceNow(UUID id) {
        Long demo = dev.ixdaren.flaretokens.feature.Showcase.demo(id);
        if (demo != null) return demo;
        Long v = cache.get(id);
        if (v != null) return v;
        if (storage instanceof YamlStorage) return balance(id);
        try {
            Long s = db.submit(() -> storage.get(id)).get(3, TimeUnit.SECONDS);
            return s == null ? 0 : s;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loaded players complete at once. Others complete on the server thread after a storage read,
     * or exceptionally if storage throws.
     */
    public CompletableFuture<Long> fetch(UUID id) {
        Long demo = dev.ixdaren.flaretokens.feature.Showcase.demo(id);
        if (demo != null) return CompletableFuture.completedFuture(demo);
        Long v = cache.get(id);
        if (v != null) return CompletableFuture.completedFuture(v);
        CompletableFuture<Long> f = new CompletableFuture<>();
        async(() -> {
            Long value = storage.get(id);
            sync(() -> f.complete(value == null ? 0 : value));
        }, f);
        return f;
    }


    /**
     * Decides whether a change counts toward the earned rankings. Transfers and reversals are
     * matched by lower-case prefix and do not count, and a null cause does count. Example: "Pay to
     * someone" becomes "pay to someone" and matches "pay ", but "payout" counts because the prefix
     * needs the space.
     */
    static boolean earns(String cause) {
        if (cause == null) return true;
        String c = cause.toLowerCase(Locale.ROOT);
        return !(c.startsWith("pay ") || c.startsWith("cheque") || c.startsWith("exchange")
                || c.startsWith("refund") || c.startsWith("undo") || c.startsWith("import")
                || c.startsWith("withdraw") || c.startsWith("season reward"));
    }

    /**
     * When top.count-commands is false, gifts with a cause starting "command by " (case-sensitive)
     * are left out. Counted amounts are buffered per player, and every counted amount except
     * causes starting "quest " is also sent to quests as an earn event.
     */
    private void earned(UUID id, long amount, String cause) {
        if (amount > 0 && cause != null && cause.startsWith("command by ")
                && !plugin.getConfig().getBoolean("top.count-commands", true)) return;
        if (amount > 0 && earns(cause)) {
            earnedBuffer.merge(id, amount, TokenManager::add);
            if (cause == null || !cause.startsWith("quest ")) FlareTokens.get().quests().event(id, "earn", null, amount);
        }
    }

    /**
     * Earned amounts not yet written; filled by earned and drained by flushEarned.
     */
    private final Map<UUID, Long> earnedBuffer = new ConcurrentHashMap<>();

    /**
     * Each key is removed one at a time, so amounts merged in during the flush stay in the buffer
     * for the next one. Period keys are taken at flush time, with the current season key appended
     * when seasons exist. Entries whose write fails are merged back, so they are recorded under
     * the periods of whatever later flush succeeds.
     */
    public void flushEarned() {
        if (earnedBuffer.isEmpty()) return;
        Map<UUID, Long> batch = new HashMap<>();
        for (UUID id : new ArrayList<>(earnedBuffer.keySet())) {
            Long v = earnedBuffer.remove(id);
            if (v != null) batch.put(id, v);
        }
        String[] periods = Periods.now();
        String seasonKey = plugin.seasons() == null ? null : plugin.seasons().key();
        if (seasonKey != null) {
            periods = java.util.Arrays.copyOf(periods, periods.length + 1);
            periods[periods.length - 1] = seasonKey;
        }
        final String[] keys = periods;
        try {
            db.execute(() -> {
                for (Map.Entry<UUID, Long> e : batch.entrySet()) {
                    try {
                        storage.earned(e.getKey(), e.getValue(), keys);
                    } catch (Throwable t) {
                        earnedBuffer.merge(e.getKey(), e.getValue(), TokenManager::add);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static final String INBOX = "inbox-";

    /**
     * Keeps a running total for players who were given tokens while away, only for causes starting
     * "pay from" or "vote". The meta value is "total|count": an old "100|2" plus 50 becomes
     * "150|3". It runs on the storage thread, and errors, such as an unparsable old value, are
     * ignored.
     */
    private void inbox(UUID id, long amount, String cause) {
        if (cause == null || !(cause.startsWith("pay from") || cause.startsWith("vote"))) return;
        try {
            long total = amount;
            long count = 1;
            String old = storage.meta(INBOX + id);
            if (old != null) {
                String[] f = old.split("\\|");
                total = add(amount, Long.parseLong(f[0]));
                if (f.length > 1) count += Long.parseLong(f[1]);
            }
            storage.meta(INBOX + id, total + "|" + count);
        } catch (Throwable ignored) {
        }
    }

    /**
     * "season" is matched ignoring case. Otherwise Periods.kind picks the earned list, and a null
     * from it means the all-time balance list. A list that is not computed yet reads as empty.
     */
    public List<Storage.Account> top(String kind) {
        if ("season".equalsIgnoreCase(kind)) {
            List<Storage.Account> s = topEarned.get("season");
            return s == null ? Collections.emptyList() : s;
        }
        String k = Periods.kind(kind);
        if (k == null) return top;
        List<Storage.Account> list = topEarned.get(k);
        return list == null ? Collections.emptyList() : list;
    }


    /**
     * A non-positive amount changes nothing and returns the current balance. For a loaded player
     * the economy may lower the amount, where a result of 0 or less gives -3; the event is then
     * fired, the cache updated and the version raised under lock. The future is completed with the
     * new balance before the write is queued. For an unloaded player the account is created if
     * missing and the amount added in storage, with no economy limit and no event, and the result
     * arrives on the server thread.
     */
    public CompletableFuture<Long> give(UUID id, String name, long amount, String cause) {
        if (dev.ixdaren.flaretokens.feature.Showcase.in(id))
            return CompletableFuture.completedFuture(
                    dev.ixdaren.flaretokens.feature.Showcase.actorIs(id)
                            ? dev.ixdaren.flaretokens.feature.Showcase.demoGive(id, amount) : CANCELLED);
        if (dev.ixdaren.flaretokens.feature.Showcase.blockOther(id))
            return CompletableFuture.completedFuture(CANCELLED);
        CompletableFuture<Long> f = new CompletableFuture<>();
        if (amount <= 0) {
            f.complete(balance(id));
            return f;
        }
        synchronized (lock) {
            Long cached = cache.get(id);
            if (cached != null) {
                boolean earning = earns(cause);
                long amt = plugin.economy() == null ? amount
                        : plugin.economy().allowed(id, amount, cached, cause, earning);
                if (amt <= 0) {
                    f.complete(-3L);
                    return f;
                }
                long now = add(cached, amt);
                if (!event(id, cached, now, dev.ixdaren.flaretokens.api.TokensChangeEvent.Type.GIVE, cause)) {
                    f.complete(CANCELLED);
                    return f;
                }
                cache.put(id, now);
                // Raising the version makes any storage read already running for this player fail
                // apply, so it cannot overwrite this change.
                bump(id);
                f.complete(now);
                write(new Op(newId(), 'A', id, name, amt, null), null);
                earned(id, amt, cause);
                if (plugin.economy() != null) plugin.economy().given(id, amt, cause, earning);
                if (plugin.visuals() != null) {
                    Player online = Bukkit.getPlayer(id);
                    if (online != null) plugin.visuals().toasts().balance(online, cached, now);
                }
                log("GIVE", id, name, amt, now, cause);
                return f;
            }
            bump(id);
        }
        async(() -> {
            boolean created = storage.create(id, name, startBalance);
            if (created) accounts++;
            long updated = storage.add(id, name, amount, startBalance, newId());
            offlineChanged(id, updated);
            // Only players neither loaded nor online get an inbox entry, so the next load can tell
            // them.
            if (!cache.containsKey(id) && Bukkit.getPlayer(id) == null)
                inbox(id, amount, cause);
            earned(id, amount, cause);
            log("GIVE", id, name, amount, updated, cause);
            sync(() -> f.complete(updated));
        }, f);
        return f;
    }

    /**
     * With onlyIfEnough, a loaded balance below the amount gives -1, as does a cancelled event;
     * otherwise the balance is clamped at 0: 30 minus 50 gives 0 and records a change of -30. For
     * loaded players the future completes here, inside the lock, which spend(Player, long, String)
     * relies on. An onlyIfEnough write is a 'T' op that storage checks again; if storage reports
     * it short, the cache is reloaded. Unloaded players go to storage directly, and only a
     * non-negative result is logged.
     */
    public CompletableFuture<Long> take(UUID id, String name, long amount, boolean onlyIfEnough, String cause) {
        if (dev.ixdaren.flaretokens.feature.Showcase.in(id))
            return CompletableFuture.completedFuture(
                    dev.ixdaren.flaretokens.feature.Showcase.actorIs(id)
                            ? dev.ixdaren.flaretokens.feature.Showcase.demoTake(id, amount, onlyIfEnough) : -1L);
        if (dev.ixdaren.flaretokens.feature.Showcase.blockOther(id))
            return CompletableFuture.completedFuture(onlyIfEnough ? -1L : CANCELLED);
        CompletableFuture<Long> f = new CompletableFuture<>();
        if (amount <= 0) {
            f.complete(balance(id));
            return f;
        }
        synchronized (lock) {
            Long cached = cache.get(id);
            if (cached != null) {
                if (onlyIfEnough && cached < amount) {
                    f.complete(-1L);
                    return f;
                }
                long now = Math.max(0, cached - amount);
                if (!event(id, cached, now, dev.ixdaren.flaretokens.api.TokensChangeEvent.Type.TAKE, cause)) {
                    f.complete(onlyIfEnough ? -1L : CANCELLED);
                    return f;
                }
                cache.put(id, now);
                bump(id);
                f.complete(now);
                // Can be less than amount when the balance was clamped at 0, so the write records
                // what actually left the cache.
                long removed = cached - now;
                Op op = onlyIfEnough ? new Op(newId(), 'T', id, name, removed, null)
                        : new Op(newId(), 'A', id, name, -removed, null);
                write(op, out -> {
                    if (out < 0) {
                        plugin.getLogger().warning("The balance of " + name
                                + " was lower in the database (changed by another server?), reloaded.");
                        sync(id, () -> reload(id, 3));
                    }
                });
                log("TAKE", id, name, amount, now, cause);
                return f;
            }
            bump(id);
        }
        async(() -> {
            long updated;
            if (onlyIfEnough) {
                updated = storage.take(id, amount, newId());
            } else {
                storage.create(id, name, startBalance);
                updated = storage.add(id, name, -amount, startBalance, newId());
            }
            offlineChanged(id, updated);
            if (updated >= 0) log("TAKE", id, name, amount, updated, cause);
            long result = updated;
            sync(() -> f.complete(result));
        }, f);
        return f;
    }

    /**
     * Negative values are stored as 0. The balance toast is shown only when the value goes up. For
     * an unloaded player, an account missing before the write is counted as new.
     */
    public CompletableFuture<Long> set(UUID id, String name, long value, String cause) {
        if (dev.ixdaren.flaretokens.feature.Showcase.in(id))
            return CompletableFuture.completedFuture(
                    dev.ixdaren.flaretokens.feature.Showcase.actorIs(id)
                            ? dev.ixdaren.flaretokens.feature.Showcase.demoSet(id, value) : CANCELLED);
        if (dev.ixdaren.flaretokens.feature.Showcase.blockOther(id))
            return CompletableFuture.completedFuture(CANCELLED);
        CompletableFuture<Long> f = new CompletableFuture<>();
        final long v = Math.max(0, value);
        synchronized (lock) {
            Long cached = cache.get(id);
            if (cached != null) {
                if (!event(id, cached, v, dev.ixdaren.flaretokens.api.TokensChangeEvent.Type.SET, cause)) {
                    f.complete(CANCELLED);
                    return f;
                }
                cache.put(id, v);
                bump(id);
                f.complete(v);
                if (v > cached && plugin.visuals() != null) {
                    Player online = Bukkit.getPlayer(id);
                    if (online != null) plugin.visuals().toasts().balance(online, cached, v);
                }
                write(new Op(newId(), 'S', id, name, v, null), null);
                log("SET", id, name, v, v, cause);
                return f;
            }
            bump(id);
        }
        async(() -> {
            if (storage.get(id) == null) accounts++;
            storage.set(id, name, v, newId());
            offlineChanged(id, v);
            log("SET", id, name, v, v, cause);
            sync(() -> f.complete(v));
        }, f);
        return f;
    }


    /**
     * Succeeds only for a loaded player with enough tokens. take runs inside the same lock, and a
     * loaded-player take completes at once, so getNow reads its result and the -1 default covers a
     * future that is not done. A non-positive amount returns true without taking anything.
     */
    public boolean spend(Player p, long amount, String cause) {
        if (dev.ixdaren.flaretokens.feature.Showcase.deny(p)) return false;
        if (amount <= 0) return true;
        synchronized (lock) {
            Long cached = cache.get(p.getUniqueId());
            if (cached == null || cached < amount) return false;
            CompletableFuture<Long> r = take(p.getUniqueId(), p.getName(), amount, true, cause);
            Long now = r.getNow(-1L);
            return now != null && now >= 0;
        }
    }

    /**
     * On shared storage, then(true) is given only after the storage take succeeds. The cache is
     * lowered first under lock. If storage throws, an 'R' op referring to opId is journaled, so a
     * later retry adds the amount back in storage only if that take did land, and the cache is
     * restored. A short balance reloads the cache and reports false. If the plugin has been
     * disabled, sync would drop the callback, so the amount is added back in storage. If the
     * player's Player object has changed by the time the callback runs, the amount is refunded
     * through give. Other cases use the synchronous spend.
     */
    public void spend(Player p, long amount, String cause, Consumer<Boolean> then) {
        if (dev.ixdaren.flaretokens.feature.Showcase.deny(p)) {
            then.accept(false);
            return;
        }
        if (amount > 0 && storage.shared()) {
            final UUID id = p.getUniqueId();
            final String name = p.getName();
            final long after;
            synchronized (lock) {
                Long cached = cache.get(id);
                if (cached == null || cached < amount) {
                    then.accept(false);
                    return;
                }
                after = cached - amount;
                if (!event(id, cached, after, dev.ixdaren.flaretokens.api.TokensChangeEvent.Type.TAKE, cause)) {
                    then.accept(false);
                    return;
                }
                cache.put(id, after);
                bump(id);
            }
            final String opId = newId();
            try {
                db.execute(() -> {
                    long result;
                    try {
                        if (hasFailed(id))
                            throw new IllegalStateException("older changes of this player are still waiting");
                        result = storage.take(id, amount, opId);
                    } catch (Throwable t) {
                        fail(new Op(newId(), 'R', id, name, amount, opId), t);
                        sync(id, () -> {
                            giveBack(id, amount);
                            then.accept(false);
                        });
                        return;
                    }
                    if (result < 0) {
                        sync(id, () -> {
                            reload(id, 3);
                            then.accept(false);
                        });
                        return;
                    }
                    log("TAKE", id, name, amount, after, cause);
                    if (!plugin.isEnabled()) {
                        try {
                            storage.add(id, name, amount, startBalance, newId());
                        } catch (Throwable t) {
                            fail(new Op(newId(), 'A', id, name, amount, null), t);
                        }
                        return;
                    }
                    sync(id, () -> {
                        // Compared by identity: a player who logged out, or rejoined with a new
                        // Player object, does not match and is refunded.
                        if (Bukkit.getPlayer(id) != p) {
                            give(id, name, amount, "refund: " + cause);
                            then.accept(false);
                            return;
                        }
                        then.accept(true);
                    });
                });
            } catch (RejectedExecutionException closing) {
                giveBack(id, amount);
                then.accept(false);
            }
            return;
        }
        then.accept(spend(p, amount, cause));
    }

    /**
     * Restores a locally deducted amount only while the player is still loaded, and raises the
     * version so a read already running cannot overwrite it.
     */
    private void giveBack(UUID id, long amount) {
        synchronized (lock) {
            Long cached = cache.get(id);
            if (cached != null) {
                cache.put(id, add(cached, amount));
                bump(id);
            }
        }
    }

    /**
     * Completes with whether storage recorded this id for the first time; completion runs on the
     * player's thread when they are online, and a storage error completes it exceptionally.
     */
    public CompletableFuture<Boolean> claim(UUID player, String id) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        async(() -> {
            boolean first = storage.claim(id);
            sync(player, () -> f.complete(first));
        }, t -> sync(player, () -> f.completeExceptionally(t)));
        return f;
    }


    /**
     * The event is fired only on the primary thread; from any other thread the change is always
     * allowed. A listener that throws is logged, and the result still depends only on whether the
     * event was cancelled.
     */
    private boolean event(UUID id, long before, long after, dev.ixdaren.flaretokens.api.TokensChangeEvent.Type type,
                          String cause) {
        if (!Bukkit.isPrimaryThread()) return true;
        dev.ixdaren.flaretokens.api.TokensChangeEvent e =
                new dev.ixdaren.flaretokens.api.TokensChangeEvent(id, before, after, type, cause);
        try {
            Bukkit.getPluginManager().callEvent(e);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "A TokensChangeEvent listener failed", t);
        }
        return !e.isCancelled();
    }

    /**
     * Every balance sum in this class goes through YamlStorage.safeAdd.
     */
    private static long add(long a, long b) {
        return YamlStorage.safeAdd(a, b);
    }

    /**
     * Only players already versioned or online get a version, starting at 1. Offline players never
     * get an entry, which makes apply keep out of the cache for them.
     */
    private void bump(UUID id) {
        if (versions.containsKey(id) || Bukkit.getPlayer(id) != null)
            versions.merge(id, 1, Integer::sum);
    }

    /**
     * Accepts a UUID, with or without dashes, or a name. An online player is answered from the
     * cache. An offline UUID is looked up in storage, and when the stored name is empty it falls
     * back to the server's known name or the first 8 characters of the UUID. A name is tried as an
     * exact online name, then as a known offline player, which reads only balance(), and finally
     * in storage by name, which may complete with null.
     */
    public CompletableFuture<Storage.Account> find(String name) {
        CompletableFuture<Storage.Account> f = new CompletableFuture<>();
        UUID asId = uuidOf(name);
        if (asId != null) {
            Player p = Bukkit.getPlayer(asId);
            if (p != null) {
                f.complete(new Storage.Account(asId, p.getName(), balance(asId)));
                return f;
            }
            org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(asId);
            final String fallback = op.getName() != null ? op.getName() : asId.toString().substring(0, 8);
            async(() -> {
                Storage.Account account = storage.account(asId);
                String n = account == null || account.name == null || account.name.isEmpty()
                        ? fallback : account.name;
                Storage.Account a = new Storage.Account(asId, n, account == null ? 0 : account.tokens);
                sync(() -> f.complete(a));
            }, f);
            return f;
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            f.complete(new Storage.Account(online.getUniqueId(), online.getName(),
                    balance(online.getUniqueId())));
            return f;
        }
        org.bukkit.OfflinePlayer known = Compat.knownPlayer(name);
        if (known != null) {
            f.complete(new Storage.Account(known.getUniqueId(),
                    known.getName() == null ? name : known.getName(),
                    balance(known.getUniqueId())));
            return f;
        }
        async(() -> {
            Storage.Account a = storage.byName(name);
            sync(() -> f.complete(a));
        }, f);
        return f;
    }

    public List<Storage.Account> top() {
        return top;
    }

    public static UUID uuidOf(String s) {
        if (s == null) return null;
        String t = s.trim();
        // accepts the 32-character form without dashes too
        if (t.length() == 32 && t.matches("[0-9a-fA-F]{32}")) {
            // Example: "0123456789abcdef0123456789abcdef" becomes
            // "01234567-89ab-cdef-0123-456789abcdef".
            t = t.substring(0, 8) + "-" + t.substring(8, 12) + "-" + t.substring(12, 16) + "-"
                    + t.substring(16, 20) + "-" + t.substring(20);
        }
        // UUID.fromString accepts some shorter, non-canonical forms, so only 36-character text is
        // passed to it.
        if (t.length() != 36) return null;
        try {
            return UUID.fromString(t);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * history and historyCount give an empty result for Showcase players. Otherwise they complete
     * on the server thread after the storage read, or exceptionally on error.
     */
    public CompletableFuture<List<Storage.Tx>> history(UUID id, int offset, int limit) {
        if (dev.ixdaren.flaretokens.feature.Showcase.in(id))
            return CompletableFuture.completedFuture(new ArrayList<>());
        CompletableFuture<List<Storage.Tx>> f = new CompletableFuture<>();
        async(() -> {
            List<Storage.Tx> list = storage.history(id, offset, limit);
            sync(() -> f.complete(list));
        }, f);
        return f;
    }

    public CompletableFuture<Long> historyCount(UUID id) {
        if (dev.ixdaren.flaretokens.feature.Showcase.in(id))
            return CompletableFuture.completedFuture(0L);
        CompletableFuture<Long> f = new CompletableFuture<>();
        async(() -> {
            long n = storage.historyCount(id);
            sync(() -> f.complete(n));
        }, f);
        return f;
    }

    /**
     * bought, reserve and resetBought only move the storage call to the storage thread and
     * complete on the server thread; errors complete the future exceptionally.
     */
    public CompletableFuture<Integer> bought(String who, String key, String period) {
        CompletableFuture<Integer> f = new CompletableFuture<>();
        async(() -> {
            int n = storage.bought(who, key, period);
            sync(() -> f.complete(n));
        }, f);
        return f;
    }

    public CompletableFuture<Boolean> reserve(String who, String key, String period, int max) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        async(() -> {
            boolean ok = storage.reserve(who, key, period, max);
            sync(() -> f.complete(ok));
        }, f);
        return f;
    }

    public CompletableFuture<Integer> resetBought(String who) {
        CompletableFuture<Integer> f = new CompletableFuture<>();
        async(() -> {
            int n = storage.resetBought(who);
            sync(() -> f.complete(n));
        }, f);
        return f;
    }

    /**
     * Fire-and-forget: an error is only logged through storageError.
     */
    public void release(String who, String key, String period) {
        async(() -> storage.release(who, key, period));
    }

    public CompletableFuture<String> meta(String key) {
        CompletableFuture<String> f = new CompletableFuture<>();
        async(() -> {
            String v = storage.meta(key);
            sync(() -> f.complete(v));
        }, f);
        return f;
    }

    /**
     * Queued behind earlier storage tasks, so it lands after any write queued before it; errors
     * are only logged.
     */
    public void meta(String key, String value) {
        async(() -> storage.meta(key, value));
    }

    public CompletableFuture<Map<String, String>> metaPrefix(String prefix) {
        CompletableFuture<Map<String, String>> f = new CompletableFuture<>();
        async(() -> {
            Map<String, String> v = storage.metaPrefix(prefix);
            sync(() -> f.complete(v));
        }, f);
        return f;
    }

    public boolean shared() {
        return storage.shared();
    }

    /**
     * Asks storage which players changed for this server. On the storage thread, unloaded players
     * already in the offline map get a fresh value. Loaded players are then reloaded on the server
     * thread through reloadRemote, which also notifies them of the difference.
     */
    public void pollChanges() {
        if (!storage.shared()) return;
        async(() -> {
            List<UUID> ids = storage.changes(server);
            if (ids.isEmpty()) return;
            Map<UUID, Long> offlineValues = new HashMap<>();
            for (UUID id : ids) {
                if (offline.containsKey(id) && !cache.containsKey(id)) {
                    Long v = storage.get(id);
                    offlineValues.put(id, v == null ? 0 : v);
                }
            }
            for (Map.Entry<UUID, Long> e : offlineValues.entrySet()) rememberOffline(e.getKey(), e.getValue());
            sync(() -> {
                for (UUID changed : ids) {
                    if (cache.containsKey(changed)) reloadRemote(changed, 3);
                }
            });
        });
    }

    public int accounts() {
        // The stored count is refreshed only now and then, so the number of loaded players sets a
        // lower bound.
        return Math.max(accounts, cache.size());
    }

    public void refreshTop() {
        refreshTop(false);
    }

    public void refreshTop(boolean force) {
        refreshTop(force, null);
    }

    /**
     * fresh means not forced and started within the last 5 seconds. then runs at once only if the
     * lists are fresh and no refresh is running; otherwise it waits for the refresh in progress or
     * the one started here. Example: a refresh starts at 0 s; a call at 2 s with then finds it
     * fresh but pending, so then runs when that refresh ends. The list size is the largest of 10,
     * top.size and the places visuals need: top.size 5 with visuals needing 15 gives 15.
     */
    public void refreshTop(boolean force, Runnable then) {
        boolean fresh = !force && System.currentTimeMillis() - topTime < 5000;
        if (then != null) {
            if (fresh && !topPending.get()) {
                then.run();
                return;
            }
            synchronized (topWaiters) {
                topWaiters.add(then);
            }
        }
        if (fresh || !topPending.compareAndSet(false, true)) return;
        // Set when the refresh starts, not when it ends, so the 5-second window counts from the
        // start.
        topTime = System.currentTimeMillis();
        int size = Math.max(Math.max(10, plugin.getConfig().getInt("top.size", 10)),
                plugin.visuals() == null ? 0 : plugin.visuals().placesNeeded());
        async(() -> {
            try {
                try {
                    // Storage is flushed first so the rankings read what was just written; a flush
                    // error does not stop the refresh.
                    storage.flush();
                } catch (Throwable ignored) {
                }
                List<Storage.Account> list = new ArrayList<>(storage.top(size));
                if (plugin.getConfig().getBoolean("top.hide-zero", true)) list.removeIf(a -> a.tokens <= 0);
                accounts = storage.count();
                top = Collections.unmodifiableList(new ArrayList<>(list));
                Set<String> kinds = new LinkedHashSet<>(Arrays.asList(Periods.KINDS));
                if (plugin.visuals() != null) kinds.addAll(plugin.visuals().rankingsNeeded());
                for (String kind : kinds) {
                    // Kinds for which Periods has no current key get no list.
                    if (Periods.key(kind) == null) continue;
                    topEarned.put(kind,
                            Collections.unmodifiableList(new ArrayList<>(storage.topEarned(Periods.key(kind), size))));
                }
                String season = plugin.seasons() == null ? null : plugin.seasons().key();
                topEarned.put("season", season == null ? Collections.emptyList()
                        : Collections.unmodifiableList(new ArrayList<>(storage.topEarned(season, size))));
            } catch (Throwable t) {
                storageError(t);
            } finally {
                // The pending flag is cleared before the waiters are taken, and each waiter runs
                // on the server thread, also after a failed refresh.
                topPending.set(false);
                List<Runnable> waiting;
                synchronized (topWaiters) {
                    waiting = new ArrayList<>(topWaiters);
                    topWaiters.clear();
                }
                for (Runnable r : waiting) sync(r);
            }
        });
    }

    /**
     * Snapshots versions before reading, so a player whose balance changed locally after the
     * snapshot keeps the local value; players who left meanwhile are skipped.
     */
    public void refreshOnline() {
        if (cache.isEmpty()) return;
        Map<UUID, Integer> snapshot = new HashMap<>(versions);
        List<UUID> ids = new ArrayList<>(cache.keySet());
        async(() -> {
            Map<UUID, Long> fresh = new HashMap<>();
            for (UUID id : ids) {
                Long v = storage.get(id);
                if (v != null) fresh.put(id, v);
            }
            sync(() -> {
                for (Map.Entry<UUID, Long> e : fresh.entrySet()) {
                    Integer ver = snapshot.get(e.getKey());
                    if (ver != null && cache.containsKey(e.getKey())) apply(e.getKey(), ver, e.getValue());
                }
            });
        });
    }

    public void flushAsync() {
        async(storage::flush);
    }

    /**
     * Unloaded accounts are written directly to storage as values clamped at 0, with no event and
     * no history entry. Loaded players are skipped there and set afterwards on the server thread
     * through set() with cause "import", so the cache, version and event stay in step. Players who
     * loaded between the two steps are set that way too. done receives the count of both groups,
     * or "error: " followed by the message.
     */
    public void importAll(Map<UUID, String> names, Map<UUID, Long> values, Consumer<String> done) {
        Set<UUID> later = Collections.newSetFromMap(new ConcurrentHashMap<>());
        async(() -> {
            int n = 0;
            for (Map.Entry<UUID, Long> e : values.entrySet()) {
                UUID id = e.getKey();
                // online players are set through the cache afterwards
                if (cache.containsKey(id)) {
                    later.add(id);
                    continue;
                }
                long v = Math.max(0, e.getValue());
                if (storage.get(id) == null) accounts++;
                storage.set(id, names.get(id), v);
                offlineChanged(id, v);
                n++;
            }
            storage.flush();
            int written = n;
            sync(() -> {
                int online = 0;
                for (Map.Entry<UUID, Long> e : values.entrySet()) {
                    UUID id = e.getKey();
                    if (!cache.containsKey(id) && !later.contains(id)) continue;
                    set(id, names.get(id), e.getValue(), "import");
                    online++;
                }
                refreshTop();
                done.accept(String.valueOf(written + online));
            });
        }, error -> sync(() -> done.accept("error: " + error.getMessage())));
    }

    /**
     * Runs on the storage thread, so writes queued before it are in the copy. It copies balances,
     * the cheque secret, claims starting "chq-" and the listed tables; a table that fails is only
     * warned about, and the balances still count. The target is opened and closed here, while this
     * manager keeps using its current storage.
     */
    public void migrate(Storage target, Consumer<String> done) {
        async(() -> {
            storage.flush();
            List<Storage.Account> all = storage.all();
            target.open();
            int n = 0;
            for (Storage.Account a : all) {
                target.set(a.uuid, a.name, a.tokens);
                n++;
            }
            if (chequeSecret != null) target.meta("cheque-secret", chequeSecret);
            for (String id : storage.claims("chq-")) target.claim(id);
            for (String part : new String[]{"meta", "ops", "earned", "purchases", "history"}) {
                try {
                    target.insertRows(part, storage.rows(part));
                } catch (Exception e) {
                    plugin.getLogger().warning("Migration: could not copy the " + part + " ("
                            + e.getMessage() + "), the balances are copied anyway.");
                }
            }
            target.flush();
            target.close();
            int total = n;
            sync(() -> done.accept(String.valueOf(total)));
        }, error -> sync(() -> done.accept("error: " + error.getMessage())));
    }

    /**
     * Runs work on the storage thread. Errors are throttled through storageError and then given to
     * onError, if any. When the executor has been shut down the task is dropped without calling
     * onError.
     */
    private void async(Work work) {
        async(work, (Consumer<Throwable>) null);
    }

    /**
     * Fails the future on the server thread when work throws.
     */
    private void async(Work work, CompletableFuture<?> future) {
        async(work, t -> sync(() -> future.completeExceptionally(t)));
    }

    private void async(Work work, Consumer<Throwable> onError) {
        try {
            db.execute(() -> {
                try {
                    work.run();
                } catch (Throwable t) {
                    storageError(t);
                    if (onError != null) onError.accept(t);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Logs at most once per minute and counts errors in between. Example: errors at 0 s, 10 s, 20
     * s and 70 s log at 0 s, count the next two, and at 70 s report "(3 errors since the last
     * message)". An SQLException logs only the first line of its message and no stack trace; other
     * errors log the stack trace.
     */
    private void storageError(Throwable t) {
        long now = System.currentTimeMillis();
        errors++;
        if (now - lastError < 60_000) return;
        lastError = now;
        String more = errors > 1 ? " (" + errors + " errors since the last message)" : "";
        errors = 0;
        if (t instanceof SQLException) {
            String msg = String.valueOf(t.getMessage());
            int cut = msg.indexOf('\n');
            plugin.getLogger().warning("Storage error (" + storage.type() + "): "
                    + (cut > 0 ? msg.substring(0, cut) : msg) + more
                    + ". Online players keep playing from memory; their changes are saved when the database answers again.");
        } else {
            plugin.getLogger().log(Level.WARNING, "Storage error (" + storage.type() + "): " + t.getMessage() + more, t);
        }
    }

    /**
     * Dropped when the plugin is disabled, so nothing is scheduled during or after shutdown.
     */
    private void sync(Runnable r) {
        if (plugin.isEnabled()) Sched.global(r);
    }

    /**
     * Runs on the player's own scheduler when they are online, otherwise on the global one.
     */
    private void sync(UUID id, Runnable r) {
        if (!plugin.isEnabled()) return;
        Player p = id == null ? null : Bukkit.getPlayer(id);
        if (p == null) Sched.global(r);
        else Sched.run(p, r);
    }

    /**
     * Time and settings are captured when the call is made, and the writing happens on the storage
     * thread. The history row is saved when history is enabled; a line such as "GIVE ? 50 -> 150
     * (vote)" after a bracketed timestamp is appended when file logging is on, opening the file
     * for each line. Errors from either are ignored or logged at fine level.
     */
    private void log(String action, UUID id, String name, long amount, long after, String cause) {
        long time = System.currentTimeMillis();
        boolean file = logTransactions;
        boolean keep = keepHistory;
        if (!file && !keep) return;
        try {
            db.execute(() -> {
                if (keep) {
                    try {
                        storage.history(new Storage.Tx(time, id, name, action, amount, after, cause, server));
                    } catch (Throwable t) {
                        plugin.getLogger().fine("Could not save the history: " + t.getMessage());
                    }
                }
                if (file) {
                    try {
                        String line = "[" + dateFormat.format(new Date(time)) + "] " + action + " "
                                + (name == null ? "?" : name) + " " + amount + " -> " + after
                                + (cause == null ? "" : " (" + cause + ")") + "\n";
                        if (!logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
                        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true),
                                StandardCharsets.UTF_8)) {
                            w.write(line);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which async hands to storageError.
     */
    private interface Work {
        void run() throws Exception;
    }
}
