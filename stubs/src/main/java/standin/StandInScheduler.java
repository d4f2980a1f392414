// Stands in for Paper's scheduler (CraftScheduler and the Folia-style schedulers, which on Paper all run on the main tick): tasks by tick on the main thread, async ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /** Async tasks handed to the pool and not finished yet. */
    private final AtomicInteger inFlight = new AtomicInteger();
    private long tick;

    StandInScheduler(StandInServer server) { this.server = server; }

    /** One task of any of the schedulers: a Runnable (Bukkit) or a Consumer of its Paper view. */
    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final Consumer<ScheduledTask> consumer;
        final boolean sync;
        final long period;
        /** Checked before each run: false makes it run retired instead (an entity that is gone). */
        BooleanSupplier alive = () -> true;
        Runnable retired;
        long nextRun;
        volatile boolean cancelled;
        volatile ScheduledTask.ExecutionState state = ScheduledTask.ExecutionState.IDLE;
        /** The same task as Paper's schedulers hand it out. */
        final ScheduledTask paper = new ScheduledTask() {
            @Override public ExecutionState getExecutionState() { return state; }
            @Override public CancelledState cancel() { return Task.this.stop(); }
        };

        Task(Plugin plugin, Runnable runnable, Consumer<ScheduledTask> consumer, boolean sync, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.consumer = consumer;
            this.sync = sync;
            this.period = period;
        }

        void execute() {
            if (cancelled) return;
            if (!alive.getAsBoolean()) {
                cancelled = true;
                state = ScheduledTask.ExecutionState.CANCELLED;
                if (retired != null) retired.run();
                return;
            }
            state = ScheduledTask.ExecutionState.RUNNING;
            try {
                if (consumer != null) consumer.accept(paper);
                else runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
            } finally {
                state = cancelled ? ScheduledTask.ExecutionState.CANCELLED
                        : period > 0 ? ScheduledTask.ExecutionState.IDLE : ScheduledTask.ExecutionState.FINISHED;
            }
        }

        ScheduledTask.CancelledState stop() {
            if (cancelled) return ScheduledTask.CancelledState.CANCELLED_ALREADY;
            if (state == ScheduledTask.ExecutionState.FINISHED) return ScheduledTask.CancelledState.ALREADY_EXECUTED;
            cancelled = true;
            synchronized (StandInScheduler.this) {
                queue.remove(this);
            }
            if (state == ScheduledTask.ExecutionState.RUNNING) {
                return period > 0 ? ScheduledTask.CancelledState.NEXT_RUNS_CANCELLED : ScheduledTask.CancelledState.RUNNING;
            }
            state = ScheduledTask.ExecutionState.CANCELLED;
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { stop(); }
    }

    private synchronized Task add(Task t, long delay) {
        if (t.plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!t.plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        t.nextRun = tick + Math.max(1L, delay);
        queue.add(t);
        return t;
    }

    /** Runs what is due at this tick: sync tasks here (the main thread), async ones on the pool. */
    void heartbeat(long currentTick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick = currentTick;
            while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) {
                t.execute();
            } else {
                submit(t::execute);
            }
            if (t.period > 0 && !t.cancelled) {
                synchronized (this) {
                    t.nextRun = currentTick + t.period;
                    queue.add(t);
                }
            }
        }
    }

    /** Runs on the pool now, counted as async work (a chat line's event). */
    void async(Runnable r) { submit(r); }

    private void submit(Runnable r) {
        inFlight.incrementAndGet();
        pool.execute(() -> {
            try {
                r.run();
            } finally {
                inFlight.decrementAndGet();
            }
        });
    }

    /** Whether a task that runs once is due by the next tick (what a command line just scheduled). */
    synchronized boolean oneShotDue() {
        for (Task t : queue) {
            if (t.period <= 0 && !t.cancelled && t.nextRun <= tick + 1) return true;
        }
        return false;
    }

    /** Waits until no async task runs, for at most the given time. */
    boolean awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (inFlight.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    void shutdown() {
        synchronized (this) {
            for (Task t : queue) t.cancelled = true;
            queue.clear();
        }
        awaitAsync(2000);
        pool.shutdownNow();
    }

    /** Paper's own entity scheduler: tasks run while the entity is there, else the retired callback. */
    EntityScheduler forEntity(BooleanSupplier valid) {
        return new EntityScheduler() {
            private Task follow(Task t, Runnable retired) {
                t.alive = valid;
                t.retired = retired;
                return t;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                if (!valid.getAsBoolean()) return null;
                return add(follow(new Task(plugin, null, task, true, 0), retired), delay).paper;
            }
        };
    }

    // ---- BukkitScheduler ----

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTaskLaterAsynchronously(plugin, task, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(new Task(plugin, task, null, true, 0), delay); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(new Task(plugin, task, null, false, 0), delay); }
    /**
     * A period of 0 or below becomes 1 here, so a negative period repeats every tick; CraftBukkit
     * raises only a period of 0 to 1 and turns a negative period into a task that runs once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(new Task(plugin, task, null, true, Math.max(1, period)), delay); }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(queue)) {
            if (t.plugin == plugin) t.cancel();
        }
    }

    // ---- GlobalRegionScheduler and RegionScheduler: the main thread ----

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1); }
    /**
     * A delay below 1 is raised to 1 by add, while Paper's global region scheduler throws
     * IllegalArgumentException for a delay of 0 or below.
     */
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return add(new Task(plugin, null, task, true, 0), delay).paper; }
    /**
     * A period or initial delay below 1 is raised to 1 here, where Paper's global region scheduler
     * throws IllegalArgumentException for either.
     */
    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) { return add(new Task(plugin, null, task, true, Math.max(1, period)), delay).paper; }
    @Override public void execute(Plugin plugin, Location location, Runnable run) { runTask(plugin, run); }

    // ---- AsyncScheduler: the pool ----

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, null, task, false, 0);
        submit(t::execute);
        return t.paper;
    }
}
