/*
 * Routes each task to the thread allowed to run it, on either a single-main-thread Bukkit server
 * or Folia's region-threaded server. Folia is detected once at class load, and every method
 * branches on that flag. Player-bound work goes to the player's owning thread and global-state
 * work to the global or main thread. Work already on the right thread runs inline; otherwise it is
 * scheduled through the plugin passed to init. Before init, or once that plugin is disabled, most
 * scheduling calls silently drop the task, and scheduler exceptions are swallowed.
 */
package dev.ixdaren.flaretokens.util;

import dev.ixdaren.flaretokens.feature.Showcase;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on the right thread for Bukkit or Folia. Folia is detected by the presence
 * of its region server class.
 */
public final class Sched {

    /**
     * Fixed at class load. Any Throwable from the lookup, not just a missing class, counts as "not
     * Folia".
     */
    public static final boolean FOLIA = exists("io.papermc.paper.threadedregions.RegionizedServer");

    /**
     * Must be set by init before anything is scheduled; until then off() is true.
     */
    private static Plugin plugin;

    private Sched() {}

    public static void init(Plugin p) { plugin = p; }

    private static boolean exists(String cls) {
        try {
            Class.forName(cls);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when there is no plugin or it is disabled; nothing is scheduled then. */
    private static boolean off() { return plugin == null || !plugin.isEnabled(); }

    /** True if the current thread owns this player (Folia) or is the primary thread. */
    public static boolean owns(Player p) {
        return FOLIA ? FoliaSched.owns(p) : Bukkit.isPrimaryThread();
    }

    /** Runs on the thread that owns this player, directly when it already does. */
    public static void run(Player p, Runnable r) {
        // A null player has no owning thread, so the work is treated as global.
        if (p == null) {
            global(r);
        } else if (owns(p)) {
            r.run();
        } else {
            next(p, r);
        }
    }

    /** Schedules on the thread that owns this player. The runnable is wrapped by {@link Showcase}. */
    public static void next(Player p, Runnable r) {
        // The task is wrapped before the enabled check, but it is still dropped when off() is
        // true.
        Runnable task = Showcase.wrap(p, r);

        // Returns without running or reporting anything; callers cannot tell that the task was
        // dropped.
        if (off()) return;
        try {
            if (p == null) {
                globalNext(task);
            } else if (FOLIA) {
                FoliaSched.run(plugin, p, task);
            } else {
                Bukkit.getScheduler().runTask(plugin, task);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Delayed work on the owning thread. Folia's entity scheduler needs a positive delay. */
    public static void later(Player p, long delayTicks, Runnable r) {
        Runnable task = Showcase.wrap(p, r);

        if (off()) return;
        try {
            if (p == null) {
                globalLater(delayTicks, task);
            } else if (FOLIA) {
                // Folia gets a delay of at least 1, so 0 becomes 1. Bukkit receives the delay
                // unchanged.
                FoliaSched.later(plugin, p, Math.max(1L, delayTicks), task);
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Global-state work; runs directly when already on the global/main thread. */
    public static void global(Runnable r) {
        // On Folia, "already there" means the global region thread; on Bukkit it means the primary
        // thread.
        if (FOLIA ? !FoliaSched.isGlobal() : !Bukkit.isPrimaryThread()) {
            globalNext(r);
        } else {
            r.run();
        }
    }

    public static void globalNext(Runnable r) {
        if (off()) return;
        try {
            if (FOLIA) {
                FoliaSched.global(plugin, r);
            } else {
                Bukkit.getScheduler().runTask(plugin, r);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void globalLater(long delayTicks, Runnable r) {
        if (off()) return;
        try {
            if (FOLIA) {
                FoliaSched.globalLater(plugin, Math.max(1L, delayTicks), r);
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, r, delayTicks);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Acts on a location's owning thread. On Folia that is the region, not the global thread. */
    public static void at(Location loc, Runnable r) {
        // A location with no world has no owning region, so the task is dropped.
        if (off() || loc == null || loc.getWorld() == null) return;
        if (FOLIA) {
            try {
                FoliaSched.at(plugin, loc, r);
            } catch (Throwable ignored) {
            }
        } else {
            // Bukkit has no regions, so location work goes to the main thread.
            global(r);
        }
    }

    /** Repeating self-scheduled task. */
    public static Task timer(long delayTicks, long periodTicks, Runnable r) {
        // Unlike the other schedulers, this does not check off() or catch exceptions, so a
        // scheduling failure reaches the caller.
        if (FOLIA) {
            return FoliaSched.timer(plugin, Math.max(1L, delayTicks),
                    Math.max(1L, periodTicks), r);
        }
        BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, r, delayTicks, periodTicks);
        // The returned Task exposes only cancel, whichever platform created it.
        return t::cancel;
    }

    /** Runs off the server threads. */
    public static void async(Runnable r) {
        if (off()) return;
        try {
            if (FOLIA) {
                FoliaSched.async(plugin, r);
            } else {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * On Folia, completes on {@code p}'s owning thread, so code following a {@code CompletableFuture}
     * runs there as a plain Bukkit call would. Otherwise returns {@code f} unchanged.
     */
    public static <T> CompletableFuture<T> on(Player p, CompletableFuture<T> f) {
        // On Bukkit, or with no player, callbacks keep the thread the source future completes on.
        if (!FOLIA || p == null) return f;

        CompletableFuture<T> out = new CompletableFuture<>();
        // The result or exception is relayed through run. It completes inline if the completing
        // thread already owns the player; otherwise the relay is scheduled and is dropped if the
        // plugin is off.
        f.whenComplete((v, e) -> run(p, () -> {
            if (e != null) {
                out.completeExceptionally(e);
            } else {
                out.complete(v);
            }
        }));
        return out;
    }

    /** Per-player work runs on each player's own thread — on Folia players span regions. */
    public static void eachPlayer(Consumer<Player> work) {
        // Each player is dispatched separately because, on Folia, two players may belong to
        // different region threads.
        for (Player p : Bukkit.getOnlinePlayers()) {
            run(p, () -> work.accept(p));
        }
    }

    /** Console dispatch touches global state, so it belongs on the global/main thread. */
    public static void console(String command) {
        global(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    /**
     * Platform-neutral cancel handle returned by timer.
     */
    public interface Task {
        void cancel();
    }
}
