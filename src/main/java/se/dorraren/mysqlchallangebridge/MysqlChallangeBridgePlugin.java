/*
 * Plugin entry point that wires the configuration, the database client and the file sync service
 * together. It runs one scan right away and further scans on a repeating timer, all off the main
 * server thread. Setup stops and disables the plugin if the config cannot be parsed or the first
 * connection fails.
 */
package se.dorraren.mysqlchallangebridge;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class MysqlChallangeBridgePlugin extends JavaPlugin {
    private BukkitTask syncTask;
    private MysqlClient mysqlClient;
    private FileSyncService fileSyncService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        Settings settings;
        try {
            settings = Settings.fromConfig(config);
        } catch (IllegalArgumentException e) {
            getLogger().severe("Config error: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        mysqlClient = new MysqlClient(settings.getMysql(), getLogger());
        try {
            mysqlClient.initialize();
        } catch (Exception e) {
            getLogger().severe("Failed to connect to MySQL: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        fileSyncService = new FileSyncService(settings, mysqlClient, getLogger());
        // This one-off run gives an initial sync at startup, because the timer's first run comes
        // only after one full interval, for example 200 ticks for 10 seconds.
        Bukkit.getScheduler().runTaskAsynchronously(this, fileSyncService::scanAndSync);

        syncTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            this,
            fileSyncService::scanAndSync,
            settings.getPollIntervalTicks(),
            settings.getPollIntervalTicks()
        );
        getLogger().info("MysqlChallangeBridge enabled. Watching: " + settings.getDataFolderPath());
    }

    @Override
    public void onDisable() {
        // Both fields can be null when onEnable returned early. Closing the client makes any scan
        // still running fail its next statement instead of reconnecting.
        if (syncTask != null) {
            syncTask.cancel();
        }
        if (mysqlClient != null) {
            mysqlClient.close();
        }
    }
}
