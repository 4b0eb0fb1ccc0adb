package com.galvifen.jdbc.auth;

import com.galvifen.jdbc.config.ApiConfig;

import okhttp3.Request;

/**
 * Interface which can be implemented to apply custom authentication to the request configuration
 */
public interface AuthApplier {
    /**
     * Applies the authentication to the request configuration
     * @param config The API configuration
     * @param requestBuilder The okhttp3 request builder to use
     */
    void apply(ApiConfig config, Request.Builder requestBuilder);
}
