/*
 * Checks how SQL sent through the driver turns into API requests and SQLite rows: each query
 * fetches again, equalities on configured params become URL parameters, JSON values become typed
 * columns, and a backtick tail extends the URL path. Every test queues one answer for the fetch at
 * connect and one per query, in the order the queries run, and calls request() to read the path a
 * query produced.
 */
package com.galvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryTest extends DriverTestSupport {

    private static final String EU = "[{\"id\":1,\"name\":\"Ada\",\"region\":\"eu\",\"active\":true},"
            + "{\"id\":3,\"name\":\"Linus\",\"region\":\"eu\",\"active\":true}]";

    @Test
    void eachQueryRunsOnTheRowsOfItsOwnRequest() throws Exception {
        // Answers in order: connect gets all rows, the eu query two rows, the unfiltered count
        // three, the eu count two, and region xx an empty array. The counts 2, 3, 2 and 0
        // therefore show that each query sees only its own answer.
        answer(USERS, EU, USERS, EU, "[]");
        try (Connection connection = connect(config("\"params\":[\"region\"]"))) {
            request();
            // The value eu is written without quotes and reaches the URL as region=eu.
            ResultSet eu = connection.prepareStatement("SELECT name FROM users WHERE region = eu").executeQuery();
            assertEquals(List.of("Ada", "Linus"), column(eu, "name"));
            assertEquals("/users?region=eu", request().getPath());

            Statement statement = connection.createStatement();
            ResultSet all = statement.executeQuery("SELECT count(*) AS n FROM users");
            assertEquals(List.of("3"), column(all, "n"));

            statement.execute("SELECT count(*) AS n FROM users WHERE region = eu");
            assertEquals(List.of("2"), column(statement.getResultSet(), "n"));

            all = connection.prepareStatement("SELECT count(*) AS n FROM users WHERE region = xx").executeQuery();
            assertEquals(List.of("0"), column(all, "n"));
        }
    }

    @Test
    void jsonValuesBecomeTypedColumns() throws Exception {
        // 3000000000 exceeds the int range yet still maps to INTEGER; the ISO timestamp maps to
        // DATETIME, and the object and the array map to JSON.
        final String row = "[{\"id\":3000000000,\"score\":9.5,\"name\":\"Ada\",\"active\":true,"
                + "\"joined\":\"2024-01-15T09:30:00Z\",\"address\":{\"city\":\"London\"},\"tags\":[\"a\",\"b\"]}]";
        answer(row, row);
        try (Connection connection = connect(config(""))) {
            final ResultSet rows = connection.prepareStatement("SELECT * FROM users").executeQuery();
            final ResultSetMetaData columns = rows.getMetaData();
            final List<String> types = new java.util.ArrayList<>();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                types.add(columns.getColumnTypeName(i));
            }
            // Column order follows the key order of the JSON object.
            assertEquals(List.of("INTEGER", "REAL", "TEXT", "INTEGER", "DATETIME", "JSON", "JSON"), types);
            rows.next();
            assertEquals(3000000000L, rows.getLong("id"));
            assertEquals(9.5, rows.getDouble("score"));
            assertEquals("Ada", rows.getString("name"));
            assertEquals(1, rows.getInt("active"));
            assertEquals("2024-01-15T09:30:00Z", rows.getString("joined"));
            // Nested values come back as compact JSON text.
            assertEquals("{\"city\":\"London\"}", rows.getString("address"));
            assertEquals("[\"a\",\"b\"]", rows.getString("tags"));
        }
    }

    @Test
    void jsonNullsAreStoredAsNull() throws Exception {
        final String rows = "[{\"id\":1,\"nick\":null,\"age\":30},{\"id\":2,\"nick\":null,\"age\":null}]";
        answer(rows, rows);
        try (Connection connection = connect(config(""))) {
            final ResultSet result = connection.prepareStatement(
                    "SELECT quote(age) || ' ' || quote(nick) AS v FROM users ORDER BY id").executeQuery();
            // quote() puts text in single quotes and shows SQL NULL bare, so age comes back as the
            // text 30 and JSON nulls come back as real NULLs rather than the word null.
            assertEquals(List.of("'30' NULL", "NULL NULL"), column(result, "v"));
        }
    }

    @Test
    void whereEqualitiesOnParamsGoIntoTheUrl() throws Exception {
        answer(USERS, EU, EU, EU);
        try (Connection connection = connect(config("\"params\":[\"region\"]"))) {
            request();
            ResultSet rows = connection.prepareStatement(
                    "SELECT u.name FROM users u WHERE region = eu AND (id = 3 OR name = 'Nobody') AND active = 1").executeQuery();
            assertEquals(List.of("Linus"), column(rows, "name"));
            assertEquals("/users?region=eu", request().getPath());

            rows = connection.createStatement().executeQuery(
                    "SELECT name FROM (SELECT * FROM users WHERE region = eu) WHERE id > 1");
            assertEquals(List.of("Linus"), column(rows, "name"));
            assertEquals("/users?region=eu", request().getPath());

            // An alias written with AS is handled like the bare alias above.
            rows = connection.prepareStatement("SELECT u.name FROM users AS u WHERE region = eu AND id > 1").executeQuery();
            assertEquals(List.of("Linus"), column(rows, "name"));
            assertEquals("/users?region=eu", request().getPath());
        }
    }

    @Test
    void selectsWithoutOneTableRunAsTheyAre() throws Exception {
        answer(USERS, USERS, USERS);
        try (Connection connection = connect(config("\"params\":[\"region\"]"))) {
            // A select with no table, and below it a UNION of two selects, both run on SQLite as
            // written; the spare queued answers vanish with the per-test server.
            assertEquals(List.of("1"), column(connection.prepareStatement("SELECT 1 AS one").executeQuery(), "one"));
            final ResultSet rows = connection.createStatement().executeQuery(
                    "SELECT name FROM users WHERE id = 1 UNION SELECT name FROM users WHERE id = 3 ORDER BY name");
            assertEquals(List.of("Ada", "Linus"), column(rows, "name"));
        }
    }

    @Test
    void backtickTailIsAppendedToTheUrl() throws Exception {
        answer(USERS, EU);
        try (Connection connection = connect(config(
                "\"requireTail\":true,\"requireTailCharacterMapping\":{\"~\":\"/\"}"))) {
            request();
            // With requireTail, the backtick text after the table is mapped through
            // requireTailCharacterMapping, ~ to /, and appended to the path, giving /users/eu.
            final ResultSet rows = connection.prepareStatement("SELECT count(*) AS n FROM users `~eu`").executeQuery();
            assertEquals(List.of("2"), column(rows, "n"));
            assertEquals("/users/eu", request().getPath());
        }
    }
}
