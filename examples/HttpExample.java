/*
 * Connects through DriverManager to a JSON endpoint, with the config folder given as a connection
 * property and the config file named by the URL's configPath. It runs a prepared filtered query
 * and a plain grouped query and prints each result through print, then lists the tables that the
 * connection's metadata reports. Every JDBC object sits in try-with-resources, so the statements
 * close before the connection, and the result sets they own close with them.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Queries examples/users.json, served by python3 -m http.server, through the driver.
 */
public class HttpExample {

    public static void main(String[] args) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("connection.property.files.path", "examples/config");
        String url = "jdbc:http://127.0.0.1:8000/users.json?configPath=users.json";

        try (Connection connection = DriverManager.getConnection(url, properties)) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, name, region, joined, tags FROM users WHERE active = 1 ORDER BY id")) {
                print(statement.executeQuery());
            }
            try (Statement statement = connection.createStatement()) {
                print(statement.executeQuery("SELECT region, count(*) AS people, avg(score) AS score FROM users GROUP BY region"));
            }
            try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", null)) {
                while (tables.next()) {
                    System.out.println("table: " + tables.getString("TABLE_NAME") + " (" + tables.getString("TABLE_TYPE") + ")");
                }
            }
        }
    }

    /**
     * Prints one line per row as label=value pairs joined by " | ", e.g. "id=1 | name=x". An SQL
     * NULL prints as null, and a blank line ends each result.
     */
    private static void print(ResultSet rows) throws SQLException {
        ResultSetMetaData columns = rows.getMetaData();
        while (rows.next()) {
            StringBuilder line = new StringBuilder();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                line.append(i > 1 ? " | " : "").append(columns.getColumnLabel(i)).append('=').append(rows.getString(i));
            }
            System.out.println(line);
        }
        System.out.println();
    }
}
