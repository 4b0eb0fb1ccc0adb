/*
 * Reports SQLite's catalog for the session's connection, which must be a SQLiteConnection or the
 * constructor's cast throws ClassCastException.
 */
package com.galvifen.jdbc;

import java.util.Properties;

import org.sqlite.SQLiteConnection;
import org.sqlite.jdbc4.JDBC4DatabaseMetaData;

/**
 * The metadata of the session's SQLite connection, where the API's TEMP table lives.
 */
public class DatabaseMetaDataImpl extends JDBC4DatabaseMetaData {

    public DatabaseMetaDataImpl(final DatabaseClient client, final Properties clientProperties) {
        super((SQLiteConnection) client.getConnection());
    }
}
