/*
 * Wraps one JDBC connection for loading API data into a SQLite table. createTable runs DDL,
 * insertData binds and executes a batch through SqliteBatchWriter, clearTable deletes every row of
 * the table named config.name, and resetDatabase deletes the database file under the persistent
 * strategy. Every method uses the connection chosen at construction and the same ApiConfig.
 * Failures in createTable and insertData become DriverException, with the message passed through
 * HttpRequestBuilder.cleanErrorMessage, while clearTable and resetDatabase only log theirs.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.JsonSqlUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class DatabaseClient {

    public static final Logger log = LoggerFactory.getLogger(DatabaseClient.class);
    public ApiConfig config;
    public Connection connection;

    /**
     * The session's cached connection, or a new one when none is cached for config.sessionKey.
     */
    public DatabaseClient(ApiConfig config, boolean reset) {
        this.config = config;
        this.connection = SQLiteConnections.getConnection(config, reset);
    }

    /**
     * Errors here are logged and swallowed, so a failed delete leaves the old rows in place and
     * the caller is not told.
     */
    public final void clearTable() {
        try (Statement statement = connection.createStatement()) {
            final String tableName = config.name;
            String del = "DELETE FROM  " + JsonSqlUtils.quoteTableName(tableName) + ";";
            log.debug(del);
            statement.execute(del);
        } catch (Exception e) {
            final String errorMessage = HttpRequestBuilder.cleanErrorMessage(e.getMessage());
            log.error("An error occurred ", errorMessage);
        }
    }

    /**
     * A null batch is not stopped here and goes on to the writer. The statement built by the
     * writer is executed once for all rows and closed by try-with-resources whether or not
     * execution succeeds.
     */
    public final void insertData(final String tableName, final JsonNode batch) {
        // An answer with no rows has no columns to insert into, and leaves the table empty.
        if (batch != null && batch.isEmpty()) {
            return;
        }
        SqliteBatchWriter writer = new SqliteBatchWriter();
        try (PreparedStatement preparedStatement = writer.prepareBatchInsert(connection, tableName, batch, config);) {
            preparedStatement.executeBatch();
            log.debug("Executing batch.");
        } catch (SQLException e) {
            final String errorMessage = HttpRequestBuilder.cleanErrorMessage(e.getMessage());
            log.error("An error occurred while inserting data. Reason: {}", errorMessage);
            throw new DriverException("An error occurred while inserting data. Reason:  " + errorMessage);
        }
    }

    /**
     * Returns true on success and throws DriverException on any failure, so it never returns
     * false.
     */
    public final boolean createTable(final String createTableSql) {
        log.debug(createTableSql);
        try (Statement statement = connection.createStatement()) {
            statement.execute(createTableSql);
            log.debug("Table created.");
            return true;
        } catch (Exception e) {
            final String errorMessage = HttpRequestBuilder.cleanErrorMessage(e.getMessage());
            log.error("An error occurred while creating Table. Reason : {}", errorMessage);
            throw new DriverException("An error occurred while creating Table. Reason: " + errorMessage);
        }
    }

    public static boolean isClosed(final Connection connection) throws SQLException {
        return connection.isClosed();
    }

    public void resetDatabase() {
        try {
            // Only the persistent strategy has a file to remove, and any other strategy leaves the
            // disk alone. An IOException is logged, not thrown.
            if ("persistent".equalsIgnoreCase(config.strategy)) {
                Path path = Path.of(config.persistentLocation);
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            final String errorMessage = HttpRequestBuilder.cleanErrorMessage(e.getMessage());
            log.error("An error occurred while resetting the db. Reason: {}", errorMessage);
        }
    }

}
