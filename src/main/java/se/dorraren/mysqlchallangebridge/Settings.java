/*
 * Reads the plugin config once into an immutable value object. It applies a default for each
 * absent key and validates or clamps the values the rest of the plugin depends on. An invalid file
 * pattern is reported as an IllegalArgumentException, which the plugin's enable step catches
 * before disabling itself.
 */
package se.dorraren.mysqlchallangebridge;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.file.FileConfiguration;

final class Settings {
    private final Path dataFolderPath;
    private final Pattern filePattern;
    private final long pollIntervalTicks;
    private final boolean deleteMissing;
    private final boolean logChanges;
    private final boolean createFolderIfMissing;
    private final MysqlSettings mysql;

    private Settings(Path dataFolderPath,
                     Pattern filePattern,
                     long pollIntervalTicks,
                     boolean deleteMissing,
                     boolean logChanges,
                     boolean createFolderIfMissing,
                     MysqlSettings mysql) {
        this.dataFolderPath = dataFolderPath;
        this.filePattern = filePattern;
        this.pollIntervalTicks = pollIntervalTicks;
        this.deleteMissing = deleteMissing;
        this.logChanges = logChanges;
        this.createFolderIfMissing = createFolderIfMissing;
        this.mysql = mysql;
    }

    static Settings fromConfig(FileConfiguration config) {
        String folder = config.getString("data.folder", "plugins/RandomChallenge/Player Data");
        // A relative folder is resolved against the process working directory, not against the
        // plugin's own folder.
        Path dataFolderPath = Paths.get(folder).toAbsolutePath();

        // The pattern must match the whole file name, because the sync calls matches(); the
        // default .* accepts every file.
        String patternText = config.getString("data.filePattern", ".*");
        Pattern filePattern;
        try {
            filePattern = Pattern.compile(patternText);
        } catch (PatternSyntaxException e) {
            // Rethrown as IllegalArgumentException so the plugin's single catch reports it as a
            // config error.
            throw new IllegalArgumentException("Invalid data.filePattern: " + e.getDescription());
        }

        int seconds = config.getInt("data.pollIntervalSeconds", 10);
        // Zero or negative values are raised to 1 second, which keeps the timer period positive.
        if (seconds < 1) {
            seconds = 1;
        }
        // Converts at 20 ticks per second: 10 seconds gives 200 ticks and a clamped 1 gives 20.
        // The long multiply avoids int overflow for very large values.
        long pollIntervalTicks = seconds * 20L;

        boolean deleteMissing = config.getBoolean("data.deleteMissing", false);
        boolean logChanges = config.getBoolean("data.logChanges", true);
        boolean createFolderIfMissing = config.getBoolean("data.createFolderIfMissing", false);

        MysqlSettings mysql = MysqlSettings.fromConfig(config);

        return new Settings(
            dataFolderPath,
            filePattern,
            pollIntervalTicks,
            deleteMissing,
            logChanges,
            createFolderIfMissing,
            mysql
        );
    }

    Path getDataFolderPath() {
        return dataFolderPath;
    }

    Pattern getFilePattern() {
        return filePattern;
    }

    long getPollIntervalTicks() {
        return pollIntervalTicks;
    }

    boolean isDeleteMissing() {
        return deleteMissing;
    }

    boolean isLogChanges() {
        return logChanges;
    }

    boolean isCreateFolderIfMissing() {
        return createFolderIfMissing;
    }

    MysqlSettings getMysql() {
        return mysql;
    }
}
