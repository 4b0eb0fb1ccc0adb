package com.galvifen.jdbc.util;

/**
 * The connection URL's parameters that ConfigLoader applies to the config, through the
 * ApiConfigBuilder method of the same name, instead of passing them on to the API. The
 * constructor throws, so it is never instantiated.
 */
public final class DriverConstants {
    public static final String AUTH_TYPE = "authType";
    public static final String HEADERS = "headers";

    private DriverConstants(){
        throw new UnsupportedOperationException("Cannot instantiate DriverConstants");
    }
}
