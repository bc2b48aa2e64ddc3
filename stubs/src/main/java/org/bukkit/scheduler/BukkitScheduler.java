// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (only the members Server Doctor calls). Delays and
// periods are in ticks (20 a second).
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    /** Runs the callable on the main thread at the next tick. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
    /** The async tasks running right now. */
    List<BukkitWorker> getActiveWorkers();
    void cancelTasks(Plugin plugin);
}
