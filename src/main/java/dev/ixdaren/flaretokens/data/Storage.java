/*
 * Sets out the storage contract for token balances keyed by player UUID. It has a required core of
 * reads and writes, plus optional features whose defaults do nothing or report empty, unlimited or
 * success. Those features are claims, raw rows, meta flags, change feeds, earned-period counters,
 * history, the admin log and purchase limits. Callers can use any backend the same way, but a
 * backend that skips an add-on silently stores nothing for it. Account, Tx and AdminEntry are the
 * immutable rows passed in and out.
 */
package dev.ixdaren.flaretokens.data;

import java.util.List;
import java.util.UUID;

/**
 * The storage contract every backend implements.
 *
 * <p>Two levels: a mandatory core that any backend must provide, and a
 * set of optional add-ons ({@link #history}, {@link #bought}/{@link #reserve})
 * with default implementations that a backend overrides if it supports them.
 */
public interface Storage {

    String type();

    // --- lifecycle ---

    void open() throws Exception;

    void close();

    // --- the core: every backend provides these ---

    /** Null when the player has no record. */
    Long get(UUID uuid) throws Exception;

    boolean create(UUID uuid, String name, long start) throws Exception;

    long add(UUID uuid, String name, long delta, long start) throws Exception;

    long take(UUID uuid, long amount) throws Exception;

    void set(UUID uuid, String name, long value) throws Exception;

    void updateName(UUID uuid, String name) throws Exception;

    /**
     * Built from get alone, so the default Account always has a null name; a backend that stores
     * names can override it.
     */
    default Account account(UUID uuid) throws Exception {
        Long v = get(uuid);
        return v == null ? null : new Account(uuid, null, v);
    }

    Account byName(String name) throws Exception;

    List<Account> top(int limit) throws Exception;

    List<Account> all() throws Exception;

    int count() throws Exception;

    /** Writes out buffered state; no-op by default. */
    default void flush() throws Exception {
    }

    /** Claims a message id; always succeeds by default. */
    default boolean claim(String id) throws Exception {
        return true;
    }

    /** Whether the op with this id was recorded; reads only, unlike claim. */
    boolean applied(String id) throws Exception;

    /** Claimed ids starting with {@code prefix}; empty by default. */
    default java.util.List<String> claims(String prefix) throws Exception {
        return java.util.Collections.emptyList();
    }

    // --- raw rows of one part of the store; empty by default ---

    default java.util.List<String[]> rows(String part) throws Exception {
        // Returns a new mutable list on each call, unlike claims, which returns the shared
        // immutable empty list.
        return new java.util.ArrayList<>();
    }

    default int insertRows(String part, java.util.List<String[]> rows) throws Exception {
        // 0 means no rows were written.
        return 0;
    }

    /** Meta entries whose key starts with {@code prefix}; empty by default. */
    default java.util.Map<String, String> metaPrefix(String prefix) throws Exception {
        return new java.util.HashMap<>();
    }

    /**
     * With the default meta, the read is always null and the write is a no-op, so nothing is
     * stored.
     */
    default void metaIfAbsent(String key, String value) throws Exception {
        if (meta(key) == null) meta(key, value);
    }

    /** Players changed for {@code server}; empty by default. */
    default java.util.List<java.util.UUID> changes(String server) throws Exception {
        return java.util.Collections.emptyList();
    }

    /** True for a store shared between servers. */
    default boolean shared() { return false; }

    // --- variants tagged with the operation that moved the value; they
    // delegate to the plain core methods by default ---

    default long add(UUID uuid, String name, long delta, long start, String op) throws Exception {
        // The op tag is dropped by default. Only a backend that overrides these variants records
        // which operation moved the value.
        return add(uuid, name, delta, start);
    }

    default long take(UUID uuid, long amount, String op) throws Exception {
        return take(uuid, amount);
    }

    default void set(UUID uuid, String name, long value, String op) throws Exception {
        set(uuid, name, value);
    }

    // --- earned-per-period counters for leaderboards; a backend without them
    // ranks nothing ---

    /** Raises the named period counters for {@code uuid} by {@code amount}. */
    default void earned(UUID uuid, long amount, String... periods) throws Exception {
    }

    /** The {@code limit} largest values in one {@code period}, descending. */
    default java.util.List<Account> topEarned(String period, int limit) throws Exception {
        return java.util.Collections.emptyList();
    }

    /** Clears the period counters not named in {@code keep}. */
    default void pruneEarned(java.util.Set<String> keep) throws Exception {
    }

    // --- economy history add-on: one row per move of value ---

    default void history(Tx tx) throws Exception {
    }

    default java.util.List<Tx> history(UUID uuid, int offset, int limit) throws Exception {
        return java.util.Collections.emptyList();
    }

    default long historyCount(UUID uuid) throws Exception {
        // Counts by fetching up to 1,000,000 history rows, so the default result is capped at that
        // number and is 0 when history is not supported.
        return history(uuid, 0, 1_000_000).size();
    }

    /** Deletes history rows older than {@code before}; no-op by default. */
    default void pruneHistory(long before) throws Exception {
    }

    default void adminLog(AdminEntry entry) throws Exception {
    }

    default java.util.List<AdminEntry> adminLog(int offset, int limit) throws Exception {
        return new java.util.ArrayList<>();
    }

    // --- optional: per-period purchase limits. Default is unlimited. ---

    default int bought(String who, String key, String period) throws Exception {
        return 0;
    }

    default boolean reserve(String who, String key, String period, int max) throws Exception {
        // Always grants by default, and bought stays 0, so limits never apply unless a backend
        // overrides both.
        return true;
    }

    default int resetBought(String who) throws Exception {
        return 0;
    }

    default void release(String who, String key, String period) throws Exception {
    }

    // --- optional: shared key/value flags. Default stores nothing. ---

    default String meta(String key) throws Exception {
        return null;
    }

    default void meta(String key, String value) throws Exception {
    }

    // --- value objects ---

    final class Account {
        /**
         * All fields are final and set once. name may be null, as the default account method
         * shows.
         */
        public final UUID uuid;
        public final String name;
        public final long tokens;
        public Account(UUID uuid, String name, long tokens) {
            this.uuid = uuid;
            this.name = name;
            this.tokens = tokens;
        }
    }

    /**
     * One immutable history row, as passed to and returned by the history methods.
     */
    final class Tx {
        public final long time;
        public final UUID uuid;
        public final String name;
        public final String action;
        public final long amount;
        public final long balance;
        public final String cause;
        public final String server;
        public Tx(long time, UUID uuid, String name, String action,
                  long amount, long balance, String cause, String server) {
            this.time = time;
            this.uuid = uuid;
            this.name = name;
            this.action = action;
            this.amount = amount;
            this.balance = balance;
            this.cause = cause;
            this.server = server;
        }
    }

    /** One recorded admin action (who did what to whom). */
    final class AdminEntry {
        public final long time;
        public final String admin;
        public final String action;
        public final String target;
        public final long amount;
        public final String detail;
        public final String server;
        public AdminEntry(long time, String admin, String action, String target,
                          long amount, String detail, String server) {
            this.time = time;
            // Null text is stored as an empty string, so readers of an AdminEntry never need a
            // null check on its string fields.
            this.admin = admin == null ? "" : admin;
            this.action = action == null ? "" : action;
            this.target = target == null ? "" : target;
            this.amount = amount;
            this.detail = detail == null ? "" : detail;
            this.server = server == null ? "" : server;
        }
    }
}
