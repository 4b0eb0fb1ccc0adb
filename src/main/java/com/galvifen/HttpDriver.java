package com.galvifen;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.config.ConfigLoader;
import com.galvifen.jdbc.preexecute.GroovyScriptRunner;
import com.galvifen.jdbc.util.JsonSqlUtils;
import com.galvifen.jdbc.util.PropertiesLoader;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;
import org.sqlite.JDBC;

@Slf4j
public class HttpDriver implements Driver {

    private static Driver registeredDriver;

    static {
        register();
    }

    @Override
    public Connection connect(final String url, final Properties info)
            throws SQLException {

        if (!this.acceptsURL(url)) {
            // hi_sqlite URLs fail acceptsURL, so they are checked here before giving up.
            if (url.startsWith("jdbc:hi_sqlite:")) {
                // hi_sqlite URLs are delegated to the SQLite driver
                return new JDBC()
                        .connect(JsonSqlUtils.toSqliteUrl(url), info);
            }
            // Returning null for an unrecognised URL follows the Driver contract, letting
            // DriverManager try other registered drivers.
            return null;
        }

        final Properties driverProperties;
        ApiConfig config;
        try {
            driverProperties =
                    PropertiesLoader.loadProperties(info, "http-driver.properties");
            final URL uri = new URL(url.replace("jdbc:http://", "http://")
                    .replace("jdbc:https://", "https://"));
            config = new ConfigLoader().fromUrl(uri, driverProperties);
            // Run the pre-execution step for this configuration
            new GroovyScriptRunner(config).executeScript();
        } catch (final IOException e) {
            // An IOException from loading properties, building the config or running the script
            // surfaces as the unchecked DriverException.
            throw new DriverException(e);
        }

        // Return the connection
        return new HttpConnection(config, driverProperties);
    }

    @Override
    public boolean acceptsURL(final String url) {
        final List<String> VALID_PREFIX = List.of(
                "jdbc:http://",
                "jdbc:https://"
        );

        return VALID_PREFIX.stream()
                .map(String::toLowerCase)
                .anyMatch(url::startsWith);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        return null;
    }

    public static void register() {
        try {
            final HttpDriver httpDriver = new HttpDriver();
            DriverManager.registerDriver(httpDriver);
            // The instance is kept so deregister removes the same object that was registered.
            registeredDriver = httpDriver;

            log.debug("Registered Driver successfully");
        } catch (final SQLException e) {
            log.error("An error occurred while registering. ", e);
            // On failure the driver is deregistered and the error becomes an unchecked
            // DriverException, which, thrown from the static initializer, stops the class from
            // loading.
            deregister();
            throw new DriverException("Could not register driver due to " + e.getMessage());
        }
    }

    public static void deregister() {
        try {
            DriverManager.deregisterDriver(registeredDriver);

            log.debug("Driver Deregistered successfully.");
        } catch (final SQLException e) {
            // Deregistration errors are only logged, never rethrown.
            log.error("An error occurred while deregistering. ", e);
        }
    }
}
