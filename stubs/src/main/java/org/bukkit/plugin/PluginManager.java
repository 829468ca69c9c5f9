// Stand-in of the Bukkit API for running the plug-in here; only the members it calls.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
