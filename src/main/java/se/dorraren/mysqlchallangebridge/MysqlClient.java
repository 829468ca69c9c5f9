/*
 * Owns a single JDBC connection to MySQL and the three SQL statements the sync uses: create table,
 * upsert by file name, and delete by file name. The SQL text is built once in the constructor from
 * the validated table name. Every statement gets the connection through getConnection, which
 * reopens it when it is dead. initialize must run first so that a bad connection fails setup, and
 * close is final: after it, no statement can run.
 */
package se.dorraren.mysqlchallangebridge;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.regex.Pattern;

final class MysqlClient {
    /**
     * The table name is spliced into the SQL text, because identifiers cannot be bound as
     * parameters, so it is limited to letters, digits and underscores.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z0-9_]+$");

    private final MysqlSettings settings;
    private final Logger logger;
    private final String tableName;
    private final String insertSql;
    private final String deleteSql;
    private final String createTableSql;
    private Connection connection;
    private boolean closed;

    MysqlClient(MysqlSettings settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
        this.tableName = sanitizeIdentifier(settings.getTable());
        // There are seven placeholders because the new values appear twice: once for the insert
        // and once for the UPDATE clause, which fires when file_name, the primary key, already
        // exists.
        this.insertSql = "INSERT INTO " + tableName
            + " (file_name, last_modified, data_hash, data) VALUES (?, ?, ?, ?)"
            + " ON DUPLICATE KEY UPDATE last_modified = ?, data_hash = ?, data = ?";
        this.deleteSql = "DELETE FROM " + tableName + " WHERE file_name = ?";
        // Making file_name the primary key is what lets ON DUPLICATE KEY UPDATE replace a row.
        // data_hash holds the 64-character hex digest, and updated_at is maintained by the server.
        this.createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " ("
            + "file_name VARCHAR(255) PRIMARY KEY,"
            + "last_modified BIGINT NOT NULL,"
            + "data_hash CHAR(64) NOT NULL,"
            + "data LONGTEXT NOT NULL,"
            + "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP"
            + ") CHARACTER SET utf8mb4;";
    }

    void initialize() throws SQLException {
        // Connects directly rather than through getConnection, so a failed first connection
        // reaches the caller as an SQLException.
        connect();
        if (settings.isAutoCreateTable()) {
            ensureTable();
        }
    }

    void upsertFile(String fileName, long lastModified, String dataHash, String data) throws SQLException {
        // The try-with-resources closes the statement but leaves the shared connection open.
        try (PreparedStatement statement = getConnection().prepareStatement(insertSql)) {
            statement.setString(1, fileName);
            statement.setLong(2, lastModified);
            statement.setString(3, dataHash);
            statement.setString(4, data);
            statement.setLong(5, lastModified);
            statement.setString(6, dataHash);
            statement.setString(7, data);
            statement.executeUpdate();
        }
    }

    void deleteFile(String fileName) throws SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement(deleteSql)) {
            statement.setString(1, fileName);
            statement.executeUpdate();
        }
    }

    synchronized void close() {
        // Set before closing, so getConnection refuses to reconnect afterwards, even if no
        // connection was ever opened.
        closed = true;
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.warning("Failed to close MySQL connection: " + e.getMessage());
        }
    }

    private void ensureTable() throws SQLException {
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(createTableSql);
        }
    }

    private synchronized Connection getConnection() throws SQLException {
        // The connection is checked before every statement, with a 2-second validity timeout, and
        // reopened if it is dead, unless the client was closed.
        if (closed) {
            throw new SQLException("MySQL client is closed");
        }
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            connect();
        }
        return connection;
    }

    private void connect() throws SQLException {
        try {
            // Loading the driver class registers it with DriverManager. A missing driver becomes
            // an SQLException, so callers handle it like any other connection failure.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException("MySQL driver not found", e);
        }
        connection = DriverManager.getConnection(buildJdbcUrl(), settings.getUsername(), settings.getPassword());
    }

    private String buildJdbcUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("jdbc:mysql://").append(settings.getHost())
            .append(":").append(settings.getPort())
            .append("/").append(settings.getDatabase())
            .append("?useSSL=").append(settings.isUseSSL())
            .append("&allowPublicKeyRetrieval=").append(settings.isAllowPublicKeyRetrieval())
            .append("&serverTimezone=").append(settings.getServerTimezone())
            .append("&useUnicode=true&characterEncoding=utf8");
        return builder.toString();
    }

    private static String sanitizeIdentifier(String value) {
        // Example: " chal_data " is trimmed to "chal_data", while "my-table", null or a blank name
        // throws IllegalArgumentException.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("mysql.table must not be empty");
        }
        String trimmed = value.trim();
        if (!IDENTIFIER.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("mysql.table must match [A-Za-z0-9_]");
        }
        return trimmed;
    }
}
