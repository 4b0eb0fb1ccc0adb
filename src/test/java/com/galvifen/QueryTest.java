package com.galvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryTest extends DriverTestSupport {

    private static final String EU = "[{\"id\":1,\"name\":\"Ada\",\"region\":\"eu\",\"active\":true},"
            + "{\"id\":3,\"name\":\"Linus\",\"region\":\"eu\",\"active\":true}]";

    @Test
    void eachQueryRunsOnTheRowsOfItsOwnRequest() throws Exception {
        answer(USERS, EU, USERS, EU);
        try (Connection connection = connect(config("\"params\":[\"region\"]"))) {
            request();
            ResultSet eu = connection.prepareStatement("SELECT name FROM users WHERE region = eu").executeQuery();
            assertEquals(List.of("Ada", "Linus"), column(eu, "name"));
            assertEquals("/users?region=eu", request().getPath());

            Statement statement = connection.createStatement();
            ResultSet all = statement.executeQuery("SELECT count(*) AS n FROM users");
            assertEquals(List.of("3"), column(all, "n"));

            statement.execute("SELECT count(*) AS n FROM users WHERE region = eu");
            assertEquals(List.of("2"), column(statement.getResultSet(), "n"));
        }
    }
}
