/*
 * Unchecked driver failure, built either from a message or from a wrapped cause such as an
 * SQLException.
 */
package com.galvifen.exception;

/**
 * Unchecked failure of the driver, so callers need not declare it.
 */
public class DriverException extends RuntimeException {

    public DriverException(final String message) {
        super(message);
    }

    public DriverException(final Throwable cause) {
        super(cause);
    }
}
