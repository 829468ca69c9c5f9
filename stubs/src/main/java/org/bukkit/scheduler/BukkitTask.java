// Stand-in of the Bukkit API for running the plug-in here; only the members it calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
