// Stand-in of the Bukkit API for running the plug-in here; only the members it calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }
}
