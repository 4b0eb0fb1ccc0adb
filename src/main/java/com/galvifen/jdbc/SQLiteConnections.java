/*
 * Keeps one SQLite connection per session key for the whole JVM, opening it on the first request
 * for that key and handing back the same object afterwards. On a miss, getConnection calls
 * openConnection, which chooses an in-memory or file database from the config and opens it under
 * the jdbc:hi_sqlite: prefix. The class never removes entries itself; callers do so through the
 * map that getConnections returns.
 */
package com.galvifen.jdbc;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static cache of JDBC connections keyed by config.sessionKey.
 */
public class SQLiteConnections {

    private static final Logger log = LoggerFactory.getLogger(SQLiteConnections.class);
    /**
     * ConcurrentHashMap makes computeIfAbsent atomic per key and rejects a null sessionKey with
     * NullPointerException.
     */
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

    private SQLiteConnections() {
        throw new UnsupportedOperationException("Can not instantiate SQLiteConnection");
    }

    public static final Connection getConnection(final ApiConfig config, boolean reconnect) {
        // A cached connection for the session is returned even when reconnect is true; a session
        // without one gets its own, opened with its own config, in one atomic step.
        return connections.computeIfAbsent(config.sessionKey, key -> openConnection(config));
    }

    private static final Connection openConnection(final ApiConfig currentConfig) {
        try {
            // A named shared-cache in-memory database: connections opened with the same URI see
            // the same data while any of them stays open.
            String databaseType = "file:memdb?mode=memory&cache=shared";
            // The "persistent" strategy uses persistentLocation as the path. A blank path falls
            // back to memory.
            if ("persistent".equalsIgnoreCase(currentConfig.strategy)) {
                databaseType = currentConfig.persistentLocation;
            }
            if (StringUtils.isBlank(databaseType)) {
                databaseType = "file:memdb?mode=memory&cache=shared";
            }
            return DriverManager.getConnection("jdbc:hi_sqlite:" + databaseType);
        } catch (SQLException e) {
            log.error("An error occurred ", e);
            // The exception is unchecked, so it can leave the computeIfAbsent lambda; the map then
            // records nothing, and the next call for that key tries again.
            throw new DriverException(e);
        }
    }

    public static Map<String, Connection> getConnections() {
        return connections;
    }

}
