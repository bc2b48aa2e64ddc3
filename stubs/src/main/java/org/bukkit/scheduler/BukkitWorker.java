// Stand-in for Paper's org.bukkit.scheduler.BukkitWorker (an async task that is running).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitWorker {
    int getTaskId();
    Plugin getOwner();
    Thread getThread();
}
