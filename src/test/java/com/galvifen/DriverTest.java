/*
 * Checks the driver's registration, the metadata and lifecycle of its connections, the per-session
 * SQLite cache, and the messages that connect fails with, all against the mock API. Each test
 * queues the answers its connects will fetch before it connects. The cache test calls
 * SQLiteConnections directly and clears its entries afterwards, because that map is static and
 * outlives the test.
 */
package com.galvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.SQLiteConnections;
import com.galvifen.jdbc.config.ApiConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.sqlite.SQLiteConnection;

class DriverTest extends DriverTestSupport {

    @Test
    void driverManagerFindsTheDriverForItsUrls() throws Exception {
        // Passes only when the driver is listed for ServiceLoader, which DriverManager also uses
        // to find drivers.
        assertTrue(ServiceLoader.load(Driver.class).stream().anyMatch(p -> p.type() == HttpDriver.class));
        assertInstanceOf(HttpDriver.class, DriverManager.getDriver("jdbc:http://localhost/users"));
        assertInstanceOf(HttpDriver.class, DriverManager.getDriver("jdbc:https://localhost/users"));
        // A URL with another scheme gets null rather than an exception, so DriverManager can go on
        // to other drivers.
        assertNull(new HttpDriver().connect("jdbc:mysql://localhost/users", new Properties()));
        // The jdbc:hi_sqlite: prefix must resolve to a SQLite connection, since SQLiteConnections
        // opens its databases under it.
        try (Connection sqlite = DriverManager.getConnection("jdbc:hi_sqlite::memory:")) {
            assertInstanceOf(SQLiteConnection.class, sqlite);
        }

        // Registration is JVM-wide, so the driver is registered again before the test ends;
        // otherwise later tests could not get connections.
        HttpDriver.deregister();
        assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:http://localhost/users"));
        HttpDriver.register();
        assertInstanceOf(HttpDriver.class, DriverManager.getDriver("jdbc:http://localhost/users"));
    }

    @Test
    void metaDataListsTheApiTable() throws Exception {
        answer(USERS);
        // The extra name key overrides users, so the table takes its name from the config rather
        // than from the URL path.
        try (Connection connection = connect(config("\"name\":\"people\""));
                ResultSet tables = connection.getMetaData().getTables(null, null, "people", null)) {
            assertEquals(List.of("people"), column(tables, "TABLE_NAME"));
        }
    }

    @Test
    void connectionLifecycle() throws Exception {
        final Path database = dir.resolve("session.db");
        answer(USERS);
        final Connection connection = connect(config(
                "\"strategy\":\"persistent\",\"persistentLocation\":\"" + database + "\""));
        connection.setAutoCommit(false);
        assertFalse(connection.getAutoCommit());
        connection.commit();
        connection.rollback();
        // The test expects the file to exist while the connection is open, to be gone after close,
        // and a second close to throw.
        assertTrue(Files.exists(database));

        connection.close();
        assertTrue(connection.isClosed());
        assertFalse(Files.exists(database));
        assertThrows(DriverException.class, connection::close);
    }

    @Test
    void eachSessionOpensItsOwnDatabase() throws Exception {
        final ApiConfig first = new ApiConfig();
        first.strategy = "persistent";
        first.persistentLocation = dir.resolve("first.db").toString();
        final ApiConfig second = new ApiConfig();
        second.strategy = "persistent";
        second.persistentLocation = dir.resolve("second.db").toString();
        // The cache is keyed by sessionKey, so the second config gets its own database only when
        // its key differs from the first's; reconnect true and reconnect false both go through the
        // cache.
        try (Connection one = SQLiteConnections.getConnection(first, true);
                Connection two = SQLiteConnections.getConnection(second, false)) {
            assertTrue(two.getMetaData().getURL().endsWith("second.db"), two.getMetaData().getURL());
            assertEquals(one, SQLiteConnections.getConnection(first, false));
        } finally {
            // Removing the entries keeps later tests from getting these closed connections out of
            // the static map.
            SQLiteConnections.getConnections().remove(first.sessionKey);
            SQLiteConnections.getConnections().remove(second.sessionKey);
        }
    }

    @Test
    void connectFailsOnBadAnswersAndConfigs() throws Exception {
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(500)
                .setHeader("Content-Type", "application/json").setBody("[]"));
        assertMessage("HTTP Code :: 500", config(""));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/plain").setBody("[]"));
        assertMessage("not of type application/json", config(""));
        answer("");
        assertMessage("Data is empty", config(""));
        answer(USERS);
        // The digits in users2 make the table name invalid.
        assertMessage("should not contain numerics", config("\"name\":\"users2\""));
        answer(USERS);
        // Schema types are checked as written, so lowercase text is rejected, while RequestTest
        // passes INTEGER and TEXT.
        assertMessage("Invalid Datatype found : text", config("\"schema\":{\"id\":\"text\"}"));
        // The connect path refuses a blank persistentLocation, although SQLiteConnections itself
        // would fall back to memory for it.
        assertMessage("Persistent location", config("\"strategy\":\"persistent\",\"persistentLocation\":\"\""));

        final Properties properties = new Properties();
        properties.setProperty("connection.property.files.path", dir.resolve("configs").toString());
        // A configPath that climbs out of the config folder with ../ is refused.
        final DriverException climbing = assertThrows(DriverException.class,
                () -> DriverManager.getConnection(url("../api.json"), properties));
        assertTrue(climbing.getMessage().contains("inside the config folder"), climbing.getMessage());
    }

    /**
     * String.valueOf turns a null message into "null", so the check fails as an assertion instead
     * of throwing NullPointerException.
     */
    private void assertMessage(final String expected, final String configJson) {
        final DriverException failure = assertThrows(DriverException.class, () -> connect(configJson));
        assertTrue(String.valueOf(failure.getMessage()).contains(expected), failure.getMessage());
    }
}
