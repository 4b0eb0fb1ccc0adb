package com.galvifen.jdbc.util;

/**
 * Has no members, and the constructor throws, so it is never instantiated.
 */
public final class DriverConstants {
    private DriverConstants(){
        throw new UnsupportedOperationException("Cannot instantiate DriverConstants");
    }
}
