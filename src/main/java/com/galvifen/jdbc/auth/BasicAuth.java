/*
 * Adds an HTTP Basic Authorization header built from the configured username, password and scheme
 * prefix.
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import java.util.Base64;

import okhttp3.Request;

public final class BasicAuth implements AuthApplier {
    @Override
    public final void apply(ApiConfig config, Request.Builder requestBuilder) {
        // Basic auth
        String username = config.getUsername();
        String password = config.getPassword();
        // Encodes user:password in Base64, e.g. user a and password b give YTpi, prefixed by the
        // scheme and a space.
        requestBuilder.addHeader("Authorization",
                config.getBasicAuthScheme() + " " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
    }
}
