/*
 * Bridges to LuckPerms entirely through reflection, so the plugin runs whether or not LuckPerms is
 * present. load asks LuckPerms to fetch unloaded users in the background and calls a callback
 * once, after all fetches finish or a fallback timer fires, whichever comes first. fill then
 * replaces three luckperms placeholders from the cached user, resolving the reflective handles on
 * first use and keeping them in static fields. Any failure inside fill marks the hook broken until
 * reset clears the cached lookups.
 */
package dev.ixdaren.flaretokens.hook;

import dev.ixdaren.flaretokens.FlareTokens;
import dev.ixdaren.flaretokens.util.Sched;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * LuckPerms support via the public API, reflective so LuckPerms stays an optional dependency.
 */
public final class LuckPermsHook {

    /**
     * UUIDs with a fetch already in flight; add returning false stops a second load call from
     * starting a duplicate fetch, and each entry is removed when its future completes, whether it
     * succeeded or failed.
     */
    private static final Set<UUID> LOADING = ConcurrentHashMap.newKeySet();

    /**
     * Only these exact tokens are replaced; any other %luckperms_ name passes through fill
     * untouched.
     */
    private static final String[] KEYS = {"%luckperms_prefix%", "%luckperms_suffix%",
            "%luckperms_primary_group_name%"};

    private LuckPermsHook() {
    }

    /**
     * Reflective handles filled lazily by fill; getUser is assigned only after the other lookups
     * succeed, so a null getUser means the handles still need resolving.
     */
    private static Object manager;
    private static Method getUser, cachedData, metaData, prefix, suffix, primaryGroup;
    private static Object groups;
    private static Method getGroup, friendlyName;
    /**
     * Set when fill hits any failure; while true, fill returns text unchanged until reset clears
     * it.
     */
    private static boolean broken;

    /**
     * A LuckPerms that is loaded but disabled counts as not installed.
     */
    public static boolean installed() {
        final Plugin lp = Bukkit.getPluginManager().getPlugin("LuckPerms");
        return lp != null && lp.isEnabled();
    }

    /**
     * Loads the LuckPerms users async; done runs once they are all in the cache (or after a
     * timeout) - false when nothing needed loading or the lookup failed, so the caller may proceed
     * at once.
     */
    public static boolean load(Collection<UUID> ids, Runnable done) {
        if (ids == null || ids.isEmpty() || !installed()) {
            return false;
        }
        try {
            final Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            final Class<?> api = Class.forName("net.luckperms.api.LuckPerms");
            final Class<?> users = Class.forName("net.luckperms.api.model.user.UserManager");
            final Object lp = provider.getMethod("get").invoke(null);
            final Object manager = api.getMethod("getUserManager").invoke(lp);
            final Method isLoaded = users.getMethod("isLoaded", UUID.class);
            final Method loadUser = users.getMethod("loadUser", UUID.class);

            final List<CompletableFuture<?>> waits = new ArrayList<>();
            for (final UUID id : ids) {
                // A user is fetched only when LuckPerms has not loaded it and no earlier call is
                // fetching it: with ids A, B and C, where B is loaded and C is already in LOADING,
                // only A gets a future.
                if (id != null && !(boolean) isLoaded.invoke(manager, id) && LOADING.add(id)) {
                    final CompletableFuture<?> f = (CompletableFuture<?>) loadUser.invoke(manager, id);
                    waits.add(f.whenComplete((u, e) -> LOADING.remove(id)));
                }
            }
            // Nothing new to wait for, so the caller proceeds at once; this is also the result
            // when every unloaded id is already being fetched by another call.
            if (waits.isEmpty()) {
                return false;
            }

            final FlareTokens plugin = FlareTokens.get();
            // done can be reached from both the completion path and the timer; the flag lets only
            // the first run it, and neither runs it once the plugin is disabled.
            final AtomicBoolean ran = new AtomicBoolean();
            final Runnable once = () -> {
                if (ran.compareAndSet(false, true) && plugin.isEnabled()) {
                    done.run();
                }
            };
            // Hands back through Sched.globalNext instead of running done on whichever thread
            // completed the last future.
            CompletableFuture.allOf(waits.toArray(new CompletableFuture[0])).whenComplete((v, e) -> {
                if (plugin.isEnabled()) {
                    Sched.globalNext(once);
                }
            });
            // Fallback so done still runs if a fetch never completes.
            Sched.globalLater(60L, once);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Resolves the %luckperms_*% placeholders from the cached LuckPerms user; they are cleared when
     * the user is not loaded.
     */
    public static String fill(UUID id, String text) {
        // Cheap checks come first, so text without placeholders never reaches reflection.
        if (id == null || text == null || text.indexOf("%luckperms_") < 0 || broken
                || !installed()) {
            return text;
        }
        // The broad prefix alone is not enough; at least one exact key must appear, so text
        // holding only %luckperms_meta_x% returns unchanged here.
        boolean any = false;
        for (final String k : KEYS) {
            any |= text.contains(k);
        }
        if (!any) {
            return text;
        }
        try {
            // Resolves all handles once and keeps them in the static fields for later calls.
            if (getUser == null) {
                final Class<?> api = Class.forName("net.luckperms.api.LuckPerms");
                final Class<?> users = Class.forName("net.luckperms.api.model.user.UserManager");
                final Class<?> user = Class.forName("net.luckperms.api.model.user.User");
                final Class<?> cached = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
                final Class<?> meta = Class.forName("net.luckperms.api.cacheddata.CachedMetaData");
                final Object lp = Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
                manager = api.getMethod("getUserManager").invoke(lp);
                cachedData = user.getMethod("getCachedData");
                metaData = cached.getMethod("getMetaData");
                prefix = meta.getMethod("getPrefix");
                suffix = meta.getMethod("getSuffix");
                primaryGroup = user.getMethod("getPrimaryGroup");
                // Group lookups are optional: if they cannot be resolved, getGroup is null and
                // groupName returns the raw primary group name.
                try {
                    final Class<?> groupManager = Class.forName("net.luckperms.api.model.group.GroupManager");
                    groups = api.getMethod("getGroupManager").invoke(lp);
                    getGroup = groupManager.getMethod("getGroup", String.class);
                    friendlyName = Class.forName("net.luckperms.api.model.PermissionHolder")
                            .getMethod("getFriendlyName");
                } catch (final Throwable ignored) {
                    getGroup = null;
                }
                getUser = users.getMethod("getUser", UUID.class);
            }
            // getUser reads only LuckPerms' loaded users, so a user not brought in by load yields
            // null.
            final Object user = getUser.invoke(manager, id);
            if (user != null) {
                final Object meta = metaData.invoke(cachedData.invoke(user));
                // A null prefix or suffix becomes an empty string through text, so
                // "%luckperms_prefix%Steve" with no prefix gives "Steve".
                text = text.replace(KEYS[0], text(prefix.invoke(meta)));
                text = text.replace(KEYS[1], text(suffix.invoke(meta)));
                // The group name is resolved only when its key is present, since groupName may
                // make an extra API call.
                if (text.contains(KEYS[2])) {
                    text = text.replace(KEYS[2], groupName(text(primaryGroup.invoke(user))));
                }
            } else {
                // Unloaded users have every key blanked rather than shown raw.
                for (final String k : KEYS) {
                    text = text.replace(k, "");
                }
            }
        } catch (final Throwable e) {
            // Disables fill for all later calls; the text returned keeps whatever replacements
            // finished before the failure.
            broken = true;
        }
        return text;
    }

    /**
     * The group's display name where it has one, otherwise the given group name.
     */
    private static String groupName(String name) {
        // An empty name or missing group support skips the lookup; every failure path returns the
        // name unchanged.
        if (name.isEmpty() || getGroup == null) {
            return name;
        }
        try {
            final Object group = getGroup.invoke(groups, name);
            if (group == null) {
                return name;
            }
            final Object friendly = friendlyName.invoke(group);
            return friendly == null ? name : friendly.toString();
        } catch (final Throwable e) {
            return name;
        }
    }

    /**
     * Maps null to an empty string so missing meta blanks a placeholder instead of printing null.
     */
    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Drops the cached API lookups so the next fill resolves them again.
     */
    public static void reset() {
        manager = null;
        getUser = null;
        broken = false;
    }
}
