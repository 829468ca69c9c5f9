/*
 * Integration tests that run FileSyncService, MysqlClient and Settings against a live database at
 * localhost:3306 and check the rows a sync leaves in a table. There are two paths. service() wires
 * a client and a FileSyncService directly, and the test calls scanAndSync by hand. The plug-in
 * tests instead write plugins/MysqlChallangeBridge/config.yml, start the plug-in through
 * Launcher.enable and poll the table for rows. A handler added once to the MysqlChallangeBridge
 * logger copies each message into LOG, which is cleared before every test, so log lines can be
 * asserted. Each config that is written first drops its named table, so a test starts with no
 * table.
 */
package se.dorraren.mysqlchallangebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import se.dorraren.standin.Launcher;

/** Runs against the MariaDB that scripts/mariadb.sh starts, in the working folder target/test-work. */
class MysqlChallangeBridgeTest {
    private static final Logger LOGGER = Logger.getLogger("MysqlChallangeBridge");
    /**
     * A copy-on-write list because records can arrive from the scheduler's async threads while the
     * test thread streams the list.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Relative to the working folder, this is where Launcher.enable puts the plug-in's config
     * (plugins/<name>/config.yml), so writing it here sets the config before enabling.
     */
    private static final Path PLUGIN_CONFIG = Path.of("plugins", "MysqlChallangeBridge", "config.yml");

    static {
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Every written config points its data folder at tmp/data, which tests create, or assert is
     * still absent.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void clearLog() {
        LOG.clear();
    }

    @Test
    void mirrorsMatchingFilesAndRewritesOnlyChangedOnes() throws Exception {
        // The Java literal becomes the YAML single-quoted '.*\.json', which YAML leaves as
        // written, so the regex matches a.json and b.json but not notes.txt.
        FileSyncService service = service(settings("t_mirror", "  filePattern: '.*\\.json'\n"));
        Path data = Files.createDirectories(tmp.resolve("data"));
        Files.writeString(data.resolve("a.json"), "{\"a\":1}");
        Files.writeString(data.resolve("b.json"), "B");
        Files.writeString(data.resolve("notes.txt"), "N");
        service.scanAndSync();
        assertEquals(Map.of("a.json", "{\"a\":1}", "b.json", "B"), rows("t_mirror"));
        // data_hash holds the lowercase hex SHA-256 of the file's bytes, which HexFormat.of() also
        // produces.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("B".getBytes())),
            query("t_mirror", "data_hash").get("b.json"));
        assertTrue(LOG.contains("Synced file: a.json"));

        Files.writeString(data.resolve("a.json"), "{\"a\":22}");
        // A touched file with the same content writes nothing, so its row, deleted here, stays away.
        execute("DELETE FROM t_mirror WHERE file_name = 'b.json'");
        // Pushing the mtime 5 s ahead makes b.json look modified to the next scan even if both
        // scans fall in the same clock tick.
        Files.setLastModifiedTime(data.resolve("b.json"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
        service.scanAndSync();
        assertEquals(Map.of("a.json", "{\"a\":22}"), rows("t_mirror"));
    }

    @Test
    void removesRowsOfDeletedFilesOnlyWhenDeleteMissing() throws Exception {
        // Both rounds use the same table and file, but writeConfig drops t_delete each time, so
        // the false round does not inherit the true round's row.
        for (boolean deleteMissing : new boolean[] {true, false}) {
            FileSyncService service = service(settings("t_delete", "  deleteMissing: " + deleteMissing + "\n"));
            Path file = Files.createDirectories(tmp.resolve("data")).resolve("gone.json");
            Files.writeString(file, "G");
            service.scanAndSync();
            Files.delete(file);
            service.scanAndSync();
            assertEquals(deleteMissing ? Map.of() : Map.of("gone.json", "G"), rows("t_delete"));
        }
    }

    @Test
    void warnsOnceAboutMissingFolderAndCreatesItWhenAsked() throws Exception {
        FileSyncService service = service(settings("t_missing", ""));
        service.scanAndSync();
        service.scanAndSync();
        assertFalse(Files.exists(tmp.resolve("data")));
        // Two scans but exactly one warning, and with createFolderIfMissing unset the folder is
        // still not created.
        assertEquals(1, LOG.stream().filter(line -> line.startsWith("Data folder does not exist yet: ")).count());

        service(settings("t_missing", "  createFolderIfMissing: true\n")).scanAndSync();
        assertTrue(Files.isDirectory(tmp.resolve("data")));
    }

    @Test
    void pollIntervalUnderOneSecondBecomesTwentyTicks() throws Exception {
        // 0 is below one second, so the interval becomes one second, which is 20 ticks at Bukkit's
        // 20 ticks per second.
        assertEquals(20, settings("t_rule", "  pollIntervalSeconds: 0\n").getPollIntervalTicks());
    }

    @Test
    void enablesWithDefaultConfigAndSyncsAtOnce() throws Exception {
        // Deleting the config makes the plug-in copy its bundled one. The test relies on those
        // defaults naming the folder plugins/RandomChallenge/Player Data and the table
        // player_data.
        Files.deleteIfExists(PLUGIN_CONFIG);
        dropTable("player_data");
        Path data = Files.createDirectories(Path.of("plugins", "RandomChallenge", "Player Data"));
        Files.writeString(data.resolve("p1.json"), "P1");
        JavaPlugin plugin = Launcher.enable(getClass().getClassLoader());
        try {
            assertTrue(plugin.isEnabled());
            assertTrue(Files.exists(PLUGIN_CONFIG));
            // The row must appear within awaitRow's roughly 5 s, which shows a scan starts on
            // enable.
            awaitRow("player_data", "p1.json");
        } finally {
            // Disabling in finally stops the plug-in even when an assertion fails, so it does not
            // keep scanning during later tests.
            plugin.setEnabled(false);
        }
    }

    @Test
    void badPatternOrUnreachableMysqlDisablesWithoutScanning() throws Exception {
        // Each case holds extra data lines, extra mysql lines and the expected log prefix; port 1
        // makes the connection fail.
        String[][] cases = {
            {"  filePattern: '['\n", "", "Config error: "},
            {"", "  port: 1\n", "Failed to connect to MySQL: "}};
        for (String[] bad : cases) {
            // createFolderIfMissing is on, so any scan would create tmp/data; the folder still
            // missing at the end shows no scan ran.
            writeConfig(PLUGIN_CONFIG, "t_bad", "  createFolderIfMissing: true\n" + bad[0], bad[1]);
            JavaPlugin plugin = Launcher.enable(getClass().getClassLoader());
            Thread.sleep(500);
            // Launcher.enable only logs an exception, and setEnabled has already set the flag by
            // then, so false here means the plug-in turned itself off.
            assertFalse(plugin.isEnabled());
            assertTrue(LOG.stream().anyMatch(line -> line.startsWith(bad[2])), bad[2]);
            assertFalse(Files.exists(tmp.resolve("data")));
        }
    }

    @Test
    void noScanRunsAfterStop() throws Exception {
        // A 1 s poll fits two periods into the 2 s sleep below.
        writeConfig(PLUGIN_CONFIG, "t_stop", "  pollIntervalSeconds: 1\n", "");
        Path data = Files.createDirectories(tmp.resolve("data"));
        Files.writeString(data.resolve("before.json"), "1");
        JavaPlugin plugin = Launcher.enable(getClass().getClassLoader());
        awaitRow("t_stop", "before.json");
        plugin.getServer().getPluginManager().disablePlugin(plugin);
        Files.writeString(data.resolve("after.json"), "2");
        Thread.sleep(2000);
        // after.json has no row, so disabling stopped the periodic scan before it ran again.
        assertEquals(Map.of("before.json", "1"), rows("t_stop"));
    }

    private void writeConfig(Path file, String table, String dataLines, String mysqlLines) throws Exception {
        dropTable(table);
        Files.createDirectories(file.getParent());
        // The data and mysql lines must be indented two spaces to fall under their section; the
        // folder is single-quoted so YAML reads it as one string.
        Files.writeString(file, "data:\n  folder: '" + tmp.resolve("data") + "'\n" + dataLines
            + "mysql:\n  table: " + table + "\n" + mysqlLines);
    }

    private Settings settings(String table, String dataLines) throws Exception {
        Path file = tmp.resolve("config.yml");
        writeConfig(file, table, dataLines, "");
        try (InputStream in = Files.newInputStream(file)) {
            return Settings.fromConfig(new FileConfiguration(in));
        }
    }

    /**
     * Wires the plug-in's parts without any scheduler, so scans run only when the test calls
     * scanAndSync.
     */
    private static FileSyncService service(Settings settings) throws SQLException {
        MysqlClient client = new MysqlClient(settings.getMysql(), LOGGER);
        client.initialize();
        return new FileSyncService(settings, client, LOGGER);
    }

    private static Connection connect() throws SQLException {
        // These match the MysqlSettings defaults, so a config that only overrides the table points
        // at the database these checks read.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/minecraft", "minecraft", "minecraft");
    }

    private static void execute(String sql) throws SQLException {
        try (Connection connection = connect()) {
            connection.createStatement().execute(sql);
        }
    }

    private static void dropTable(String table) throws SQLException {
        execute("DROP TABLE IF EXISTS " + table);
    }

    private static Map<String, String> rows(String table) throws SQLException {
        return query(table, "data");
    }

    /**
     * Maps each file_name to the given column, and a duplicate file_name keeps the last row read.
     * The table and column are joined into the SQL text.
     */
    private static Map<String, String> query(String table, String column) throws SQLException {
        Map<String, String> rows = new HashMap<>();
        try (Connection connection = connect();
             ResultSet result = connection.createStatement().executeQuery(
                 "SELECT file_name, " + column + " FROM " + table)) {
            while (result.next()) {
                rows.put(result.getString(1), result.getString(2));
            }
        }
        return rows;
    }

    private static void awaitRow(String table, String fileName) throws Exception {
        // Up to 50 checks 100 ms apart, about 5 s; the final assert names the missing file.
        for (int i = 0; i < 50 && !rows(table).containsKey(fileName); i++) {
            Thread.sleep(100);
        }
        assertTrue(rows(table).containsKey(fileName), fileName);
    }
}
