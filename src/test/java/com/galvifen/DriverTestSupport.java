/*
 * Base class for the driver tests. Each test gets a fresh MockWebServer and temporary folder,
 * writes a config file and connects through DriverManager as an application would. The server
 * serves queued answers strictly in order, so a test enqueues one for the fetch at connect and, as
 * the tests show, one for each query.
 */
package com.galvifen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the API with MockWebServer and connects as a calling program does, with a config
 * folder in a temporary directory.
 */
abstract class DriverTestSupport {

    /**
     * Three users: ids 1 and 3 in region eu and active, id 2 in region us and inactive.
     */
    static final String USERS = "[{\"id\":1,\"name\":\"Ada\",\"region\":\"eu\",\"active\":true},"
            + "{\"id\":2,\"name\":\"Grace\",\"region\":\"us\",\"active\":false},"
            + "{\"id\":3,\"name\":\"Linus\",\"region\":\"eu\",\"active\":true}]";

    MockWebServer server;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    /** Queues one JSON answer per body, in the order the driver asks. */
    void answer(final String... bodies) {
        for (final String body : bodies) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(body));
        }
    }

    /** A config file for the table users, with no params and no tail; later keys override earlier. */
    static String config(final String extra) {
        // An empty extra adds no comma, while "\"name\":\"people\"" leaves the object ending in a
        // second name key that replaces users.
        return "{\"name\":\"users\",\"headers\":{},\"params\":[],\"queryParams\":{},\"requireTail\":false,"
                + "\"strategy\":\"in-memory\"" + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    Connection connect(final String configJson) throws IOException, SQLException {
        return connect(configJson, new Properties());
    }

    Connection connect(final String configJson, final Properties properties) throws IOException, SQLException {
        Files.writeString(dir.resolve("api.json"), configJson);
        // This writes into the caller's Properties, so the folder set here replaces any folder the
        // caller gave.
        properties.setProperty("connection.property.files.path", dir.toString());
        return DriverManager.getConnection(url("api.json"), properties);
    }

    String url(final String configPath) {
        // Further URL parameters can ride on configPath, e.g. url("api.json&authType=BASIC").
        return "jdbc:http://localhost:" + server.getPort() + "/users?configPath=" + configPath;
    }

    RecordedRequest request() throws InterruptedException {
        // Blocks until the next request arrives. Tests call it after connect to consume the
        // connect-time fetch, so the next call sees the query's request.
        return server.takeRequest();
    }

    /**
     * Reads the cursor to its end, so the same result set cannot be listed a second time.
     */
    static List<String> column(final ResultSet rows, final String name) throws SQLException {
        final List<String> values = new ArrayList<>();
        while (rows.next()) {
            values.add(rows.getString(name));
        }
        return values;
    }
}
