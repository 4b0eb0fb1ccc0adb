/*
 * Leaves the request untouched, for configurations that need no authentication header.
 */
package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import okhttp3.Request;

public final class NoAuth implements AuthApplier {
    @Override
    public final void apply(ApiConfig config, Request.Builder requestBuilder) {
        // intentionally left blank
    }
}
