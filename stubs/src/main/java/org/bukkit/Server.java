// Stand-in of the Bukkit API for running the plug-in here; only the members it calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Server {
    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
