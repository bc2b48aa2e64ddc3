// Stand-in for Paper's org.bukkit.scheduler.BukkitWorker (an async task that is running).
package org.bukkit.scheduler;

public interface BukkitWorker {
}
