/*
 * Exposes an HTTP endpoint's data as a JDBC connection backed by a local SQLite database held by
 * DatabaseClient. Construction fetches one response with HttpExecutor, parses it with
 * ResponseParser, derives a schema and creates a table named from the config name, so the table
 * exists before any statement runs. Prepared statements have their SQL rewritten by QueryExecutor
 * against that table, and most other JDBC calls are forwarded to the client's current connection.
 * Closing removes the session entry from the shared SQLiteConnections registry before closing the
 * connection captured at construction.
 */
package com.galvifen;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.BaseConnection;
import com.galvifen.jdbc.DatabaseMetaDataImpl;
import com.galvifen.jdbc.DatabaseClient;
import com.galvifen.jdbc.HttpExecutor;
import com.galvifen.jdbc.ResponseParser;
import com.galvifen.jdbc.SchemaGenerator;
import com.galvifen.jdbc.SqliteBatchWriter;
import com.galvifen.jdbc.SQLiteConnections;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.execution.QueryExecutor;
import com.galvifen.jdbc.statement.RewritingStatement;
import com.galvifen.jdbc.util.JsonSqlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;
import org.sqlite.SQLiteConnection;

@Slf4j
public class HttpConnection extends BaseConnection {

    private ApiConfig config;
    private DatabaseClient connectionHolder;
    private HttpExecutor requestSender;
    private ResponseParser responseParser;
    private Properties clientProperties;

    /**
     * Captured once in the constructor; close and isClosed use this reference, while the other
     * methods call connectionHolder.getConnection() each time.
     */
    private Connection sqliteConnection;

    public HttpConnection(ApiConfig config, final Properties clientProperties) {
        this.clientProperties = clientProperties;
        this.config = config;
        this.connectionHolder = new DatabaseClient(config, true);
        this.requestSender = new HttpExecutor(config);
        this.responseParser = new ResponseParser(config);

        sqliteConnection = connectionHolder.getConnection();

        try {

            // Fetch the initial response and create the backing table from its schema
            final var response = requestSender.execute(null);
            // The request is sent with a null argument and its result parsed; a null parse result
            // reaches the schema generator as an empty Optional.
            final var parsed = responseParser.parse(response);
            final var schema = SchemaGenerator.generateSchemaFromOptional(Optional.ofNullable(parsed), this.config);

            // The table name comes from JsonSqlUtils.toTableName(config.getName()), the same name
            // prepareStatement passes to QueryExecutor, so the two must stay in step.
            final var createTableSql =
                    SqliteBatchWriter.createTableSql(JsonSqlUtils.toTableName(config.getName()), schema);

            this.connectionHolder.createTable(createTableSql);

        } catch (IOException ex) {
            log.error("Error occurred {}", ex);
            // An IOException from the first fetch is rethrown as the unchecked DriverException, so
            // a failed request means no connection object is returned.
            throw new DriverException(ex);
        }

    }

    @Override
    public DatabaseMetaData getMetaData()
            throws SQLException {
        return new DatabaseMetaDataImpl(connectionHolder, clientProperties);
    }

    @Override
    public String getSchema()
            throws SQLException {
        return connectionHolder.getConnection().getSchema();
    }

    @Override
    public Statement createStatement() {
        // Each call builds a new RewritingStatement; the cast requires the client's connection to
        // be a SQLiteConnection and otherwise throws ClassCastException.
        return new RewritingStatement((SQLiteConnection) connectionHolder.getConnection(), config);
    }

    @Override
    public PreparedStatement prepareStatement(String sql)
            throws SQLException {
        // The database is reset through the client before each preparation; then the SQL is
        // rewritten for the table and the rewritten text is prepared on the client's connection.
        this.connectionHolder.resetDatabase();
        final var queryExecutor = new QueryExecutor(this.config);

        String transformed = queryExecutor.execute(sql, JsonSqlUtils.toTableName(config.getName()));

        return connectionHolder.getConnection().prepareStatement(transformed);
    }


    @Override
    public String nativeSQL(String sql)
            throws SQLException {
        return connectionHolder.getConnection().nativeSQL(sql);
    }


    @Override
    public void setAutoCommit(boolean autoCommit)
            throws SQLException {
        connectionHolder.getConnection().setAutoCommit(autoCommit);
    }


    @Override
    public boolean getAutoCommit()
            throws SQLException {
        return connectionHolder.getConnection().getAutoCommit();
    }


    @Override
    public void commit()
            throws SQLException {
        connectionHolder.getConnection().commit();
    }


    @Override
    public void rollback()
            throws SQLException {
        connectionHolder.getConnection().rollback();
    }


    @Override
    public void close() {
        try {
            log.debug("Closing the connection");
            // The session entry is removed first, so it leaves the registry even when the closed
            // check below throws.
            SQLiteConnections.getConnections().remove(connectionHolder.getConfig().getSessionKey());
            // A second close throws DriverException instead of returning quietly; that exception,
            // like any other here, is wrapped in another DriverException by the catch.
            if (DatabaseClient.isClosed(sqliteConnection)) throw new DriverException("Connection already closed.");
            sqliteConnection.close();
            log.debug("Closed :: {}", sqliteConnection.isClosed());
            // The database is reset only after the connection has been closed.
            this.connectionHolder.resetDatabase();
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }


    @Override
    public boolean isClosed()
            throws SQLException {
        // Checks the connection captured at construction, not whatever the client currently
        // returns.
        return DatabaseClient.isClosed(sqliteConnection);
    }


    @Override
    public void setTransactionIsolation(int level)
            throws SQLException {
        connectionHolder.getConnection().setTransactionIsolation(level);
    }


    @Override
    public int getTransactionIsolation()
            throws SQLException {
        return connectionHolder.getConnection().getTransactionIsolation();
    }


    @Override
    public SQLWarning getWarnings()
            throws SQLException {
        return connectionHolder.getConnection().getWarnings();
    }


    @Override
    public void clearWarnings()
            throws SQLException {
        connectionHolder.getConnection().clearWarnings();
    }


    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
        connectionHolder.getConnection().setNetworkTimeout(executor, milliseconds);
    }


    @Override
    public int getNetworkTimeout()
            throws SQLException {
        return connectionHolder.getConnection().getNetworkTimeout();
    }


    @Override
    public void setReadOnly(boolean readOnly)
            throws SQLException {
        connectionHolder.getConnection().setReadOnly(readOnly);
    }


    @Override
    public boolean isReadOnly()
            throws SQLException {
        return connectionHolder.getConnection().isReadOnly();
    }


    @Override
    public boolean isValid(int timeout)
            throws SQLException {
        return connectionHolder.getConnection().isValid(timeout);
    }


    @Override
    public Properties getClientInfo() {
        // Returns a new empty Properties each time; the properties passed to the constructor are
        // used only when building metadata.
        return new Properties();
    }

}
