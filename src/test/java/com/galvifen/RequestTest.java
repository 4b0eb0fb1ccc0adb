/*
 * Checks what the config file, the URL parameters and the connection properties put into the HTTP
 * request, and what the answer becomes as a table. Most tests connect, read the connect-time
 * request and then query; the authorization helper connects once and returns the Authorization
 * header of that first request.
 */
package com.galvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvifen.exception.DriverException;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.Test;

class RequestTest extends DriverTestSupport {

    @Test
    void configFileReachesTheRequest() throws Exception {
        // dataPath data.items points into the wrapped answer to find the row array.
        answer("{\"data\":{\"items\":" + USERS + "}}", "{\"data\":{\"items\":" + USERS + "}}");
        // Lowercase post still sends POST, queryParams join the URL, and the schema limits the
        // table to its two listed columns out of four fields.
        try (Connection connection = connect(config("\"name\":\"people\",\"headers\":{\"X-Api-Key\":\"k1\"},"
                + "\"queryParams\":{\"limit\":\"5\"},\"method\":\"post\",\"postBody\":\"{\\\"q\\\":1}\","
                + "\"dataPath\":\"data.items\",\"schema\":{\"id\":\"INTEGER\",\"name\":\"TEXT\"}"))) {
            final RecordedRequest request = request();
            assertEquals("POST", request.getMethod());
            assertEquals("/users?limit=5", request.getPath());
            assertEquals("k1", request.getHeader("X-Api-Key"));
            assertEquals("{\"q\":1}", request.getBody().readUtf8());

            final ResultSet rows = connection.prepareStatement("SELECT * FROM people ORDER BY id").executeQuery();
            assertEquals(2, rows.getMetaData().getColumnCount());
            assertEquals(List.of("Ada", "Grace", "Linus"), column(rows, "name"));
        }
    }

    @Test
    void aConfigFileMayLeaveOutItsKeys() throws Exception {
        answer(USERS, USERS);
        // A config with only auth keys: the table is named after the URL host, localhost, and the
        // scheme word sent is BASIC in capitals.
        try (Connection connection = connect("{\"authType\":\"BASIC\",\"username\":\"ann\",\"password\":\"pw\"}")) {
            assertEquals("BASIC " + Base64.getEncoder().encodeToString("ann:pw".getBytes()), request().getHeader("Authorization"));
            final ResultSet rows = connection.createStatement().executeQuery("SELECT count(*) AS n FROM localhost");
            assertEquals(List.of("3"), column(rows, "n"));
        }
    }

    @Test
    void urlParametersSetTheConfigOrGoOnAsWritten() throws Exception {
        answer(USERS, USERS);
        Files.writeString(dir.resolve("api.json"), config("\"params\":[\"region\"],\"username\":\"ann\""));
        final Properties properties = new Properties();
        properties.setProperty("connection.property.files.path", dir.toString());
        // authType and headers, the latter a URL-encoded JSON object, set config keys; q and x are
        // not config keys and pass on to the request exactly as written, encoding included.
        try (Connection connection = DriverManager.getConnection(url("api.json&authType=BASIC"
                + "&headers=%7B%22X-Api-Key%22%3A%22k1%22%7D&q=a%26b&x=1=2"), properties)) {
            final RecordedRequest request = request();
            assertEquals("/users?q=a%26b&x=1=2", request.getPath());
            // No password is configured, so the encoded pair is the file's username followed by a
            // bare colon.
            assertEquals("BASIC " + Base64.getEncoder().encodeToString("ann:".getBytes()), request.getHeader("Authorization"));
            assertEquals("k1", request.getHeader("X-Api-Key"));

            connection.prepareStatement("SELECT name FROM users WHERE region = eu").executeQuery();
            // A query's param equality is appended after the passed-through parameters.
            assertEquals("/users?q=a%26b&x=1=2&region=eu", request().getPath());
        }
    }

    @Test
    void sampleLimitsTheRowsThatMakeTheSchema() throws Exception {
        final String rows = "[{\"id\":1},{\"id\":2,\"late\":\"x\"}]";
        answer(rows, rows);
        // With sample 1 only the first row shapes the schema, so the field that first appears in
        // the second row has no column, and preparing a select of it throws.
        try (Connection connection = connect(config("\"sample\":\"1\""))) {
            assertThrows(SQLException.class, () -> connection.prepareStatement("SELECT late FROM users"));
        }
    }

    @Test
    void authHeaders() throws Exception {
        final String basic = "\"authType\":\"BASIC\",\"basicAuthScheme\":\"Basic\",\"username\":\"ann\",\"password\":\"pw\"";
        // basicAuthScheme sets the scheme word, and username and password from the connection
        // properties win over the file's.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes()), authorization(basic, new Properties()));
        final Properties properties = new Properties();
        properties.setProperty("username", "bob");
        properties.setProperty("password", "secret");
        assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes()), authorization(basic, properties));

        // JWT adds Bearer to a bare token and leaves an existing Bearer prefix alone; without
        // authType the Authorization header is not sent at all.
        assertEquals("Bearer t1", authorization("\"authType\":\"JWT\",\"headers\":{\"Authorization\":\"t1\"}", new Properties()));
        assertEquals("Bearer t2", authorization("\"authType\":\"JWT\",\"headers\":{\"Authorization\":\"Bearer t2\"}", new Properties()));
        assertNull(authorization("\"headers\":{\"Authorization\":\"t3\"}", new Properties()));
    }

    @Test
    void preExecuteScriptAnswersTheToken() throws Exception {
        // A Groovy file in the script.location folder; the value that setToken returns becomes the
        // bearer token.
        Files.writeString(dir.resolve("pre.groovy"), "def setToken() { 'from-script' }");
        final Properties properties = new Properties();
        properties.setProperty("script.location", dir.toString());
        assertEquals("Bearer from-script",
                authorization("\"authType\":\"JWT\",\"preExecuteScript\":\"pre.groovy\"", properties));

        final Properties missing = new Properties();
        missing.setProperty("script.location", dir.toString());
        // A preExecuteScript that does not exist in the folder makes connect throw
        // DriverException.
        assertThrows(DriverException.class, () -> connect(config("\"preExecuteScript\":\"none.groovy\""), missing));
    }

    /**
     * Queues one answer, connects with the given extra config and properties, and returns the
     * Authorization header of the connect-time request.
     */
    private String authorization(final String extra, final Properties properties) throws Exception {
        answer(USERS);
        try (Connection connection = connect(config(extra), properties)) {
            return request().getHeader("Authorization");
        }
    }
}
