/*
 * Wraps a SQLite statement so that each SQL string given to executeQuery or execute is first
 * passed to QueryExecutor, together with the normalized configured name. The SQL that
 * QueryExecutor returns is what runs on the SQLite connection. Before rewriting, execute also
 * clears the session table through a DatabaseClient built from the same config. Closed state is
 * kept in a local flag that close sets.
 */
package com.galvifen.jdbc.statement;

import com.galvifen.jdbc.DatabaseClient;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.execution.QueryExecutor;
import com.galvifen.jdbc.util.JsonSqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConnection;
import org.sqlite.jdbc3.JDBC3Statement;

public final class RewritingStatement extends JDBC3Statement implements Statement {

    private QueryExecutor queryExecutor;

    private ApiConfig config;
    
    private DatabaseClient databaseClient;

    /**
     * Set only after super.close returns, so a close that throws leaves it false. isClosed reports
     * this flag, not the superclass state.
     */
    private boolean closed;
    

    public RewritingStatement(final SQLiteConnection conn, final ApiConfig config) {
        super(conn);
        this.queryExecutor = new QueryExecutor(config);
        this.config = config;
        this.databaseClient = new DatabaseClient(config,false);
    }

    /**
     * The name is read from the config and normalized on each call, so both execute paths use the
     * config's current name.
     */
    private String rewriteQuery(String sql) {
        String tableName = JsonSqlUtils.normalizeTableName(this.config.name);
        return this.queryExecutor.execute(sql,tableName);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
       return super.executeQuery(rewriteQuery(sql));
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // The session table is cleared before every execute call; QueryExecutor empties it again
        // before it inserts, whichever method runs the query.
        this.databaseClient.clearTable();
        return super.execute(rewriteQuery(sql));
    }

    @Override
    public void close() throws SQLException {
        super.close();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
       return false;
    }

    @Override
    public void setPoolable(boolean poolable) {

    }

    @Override
    public boolean isPoolable() {
        return true;
    }

    /**
     * Not supported: the statement stays open when its result sets close, and says so.
     */
    @Override
    public void closeOnCompletion() {

    }

    @Override
    public boolean isCloseOnCompletion() {
        return false;
    }
}
