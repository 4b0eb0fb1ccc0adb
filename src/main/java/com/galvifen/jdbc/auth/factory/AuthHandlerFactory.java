/*
 * Maps an auth type name to a new AuthApplier on every call, ignoring case, so "basic" and "Jwt"
 * match too.
 */
package com.galvifen.jdbc.auth.factory;

import com.galvifen.jdbc.auth.AuthApplier;
import com.galvifen.jdbc.auth.BasicAuth;
import com.galvifen.jdbc.auth.JwtAuth;
import com.galvifen.jdbc.auth.NoAuth;

/**
 * Picks the AuthApplier for config.authType: BASIC, JWT, or none for anything else.
 */
public class AuthHandlerFactory {

    public static AuthApplier forAuthType(final String authType) {
        if ("BASIC".equalsIgnoreCase(authType)) {
            return new BasicAuth();
        }
        if ("JWT".equalsIgnoreCase(authType)) {
            return new JwtAuth();
        }
        // Null, blank and unknown types all land here, because equalsIgnoreCase called on the
        // literal returns false for null.
        return new NoAuth();
    }
}
