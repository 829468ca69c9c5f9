/*
 * Holds the MySQL connection and table settings as immutable values. fromConfig reads them once
 * from the mysql section of a configuration, and any key that is absent falls back to a built-in
 * default. Callers then only read them through the getters.
 */
package se.dorraren.mysqlchallangebridge;

import org.bukkit.configuration.file.FileConfiguration;

final class MysqlSettings {
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final String table;
    /**
     * The three boolean settings take only real YAML booleans: a quoted 'true' is not a Boolean,
     * so getBoolean returns the default instead.
     */
    private final boolean useSSL;
    private final boolean allowPublicKeyRetrieval;
    private final String serverTimezone;
    private final boolean autoCreateTable;

    /**
     * Private, so fromConfig is the only way to build one; values are stored as given, with no
     * null or range checks.
     */
    private MysqlSettings(String host,
                          int port,
                          String database,
                          String username,
                          String password,
                          String table,
                          boolean useSSL,
                          boolean allowPublicKeyRetrieval,
                          String serverTimezone,
                          boolean autoCreateTable) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.table = table;
        this.useSSL = useSSL;
        this.allowPublicKeyRetrieval = allowPublicKeyRetrieval;
        this.serverTimezone = serverTimezone;
        this.autoCreateTable = autoCreateTable;
    }

    /**
     * Every key sits under mysql., for example mysql.port. With no mysql section at all, every
     * default applies: localhost:3306, database, user and password minecraft, and table
     * player_data. A port written as a quoted string is not a Number, so getInt also falls back to
     * 3306.
     */
    static MysqlSettings fromConfig(FileConfiguration config) {
        // The table name is checked by MysqlClient, where it is joined into the SQL text.
        return new MysqlSettings(
            config.getString("mysql.host", "localhost"),
            config.getInt("mysql.port", 3306),
            config.getString("mysql.database", "minecraft"),
            config.getString("mysql.username", "minecraft"),
            config.getString("mysql.password", "minecraft"),
            config.getString("mysql.table", "player_data"),
            config.getBoolean("mysql.useSSL", false),
            config.getBoolean("mysql.allowPublicKeyRetrieval", true),
            config.getString("mysql.serverTimezone", "UTC"),
            config.getBoolean("mysql.autoCreateTable", true)
        );
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getDatabase() {
        return database;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getTable() {
        return table;
    }

    boolean isUseSSL() {
        return useSSL;
    }

    boolean isAllowPublicKeyRetrieval() {
        return allowPublicKeyRetrieval;
    }

    String getServerTimezone() {
        return serverTimezone;
    }

    boolean isAutoCreateTable() {
        return autoCreateTable;
    }
}
