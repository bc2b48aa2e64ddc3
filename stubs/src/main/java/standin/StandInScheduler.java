// Stand-in for Paper's scheduler (implements org.bukkit.scheduler.BukkitScheduler): sync tasks run on the stand-in
// server's main thread at their tick, async tasks on a cached pool ("Craft Scheduler Thread - N").
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scheduler.BukkitWorker;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threadIds = new AtomicInteger();
    /** Tasks waiting for their tick (sync ones, and async ones with a delay or period). */
    private final List<Task> pending = new CopyOnWriteArrayList<>();
    private final Set<Task> running = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threadIds.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /** The scheduler clock in ticks; only the main thread moves it. */
    private volatile long clock;

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask, BukkitWorker {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean async;
        final long period;
        volatile long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean async, long delay, long period) {
            // Paper throws IllegalPluginAccessException for a disabled plug-in, but this stub
            // throws IllegalStateException, also when the owner is null.
            if (owner == null || !owner.isEnabled()) throw new IllegalStateException("Plugin " + owner + " tried to schedule a task while disabled");
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = clock + Math.max(1, delay);
        }

        @Override public void cancel() {
            cancelled = true;
            pending.remove(this);
            if (body instanceof Future<?> f) f.cancel(false);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private Task later(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        pending.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return later(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return later(plugin, task, true, delay, Math.max(1, period));
    }

    @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        later(plugin, future, false, 0, -1);
        return future;
    }

    @Override public List<BukkitWorker> getActiveWorkers() { return new ArrayList<>(running); }

    @Override public void cancelTasks(Plugin plugin) {
        for (Task t : pending) if (t.owner == plugin) t.cancel();
        for (Task t : running) if (t.owner == plugin) t.cancelled = true;
    }

    private void startAsync(Task t) {
        pool.execute(() -> {
            running.add(t);
            try {
                t.run();
            } finally {
                running.remove(t);
            }
        });
    }

    /**
     * Main thread only: moves the clock forward by ticks and runs every task that is now due; a repeating task runs
     * at most once per call and is next due one period after the new clock.
     */
    void advance(long ticks) {
        long now = clock += ticks;
        for (Task t : pending) {
            if (t.cancelled || t.due > now) continue;
            if (t.period > 0) t.due = now + t.period;
            else pending.remove(t);
            if (t.async) startAsync(t);
            else t.run();
        }
    }

    void shutdown() {
        pending.forEach(Task::cancel);
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
