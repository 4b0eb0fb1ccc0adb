/*
 * Enum singleton: INSTANCE and its client are created once, when the enum initializes.
 */
package com.galvifen.jdbc;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient the driver shares, so all requests use its connection pool.
 */
public enum HttpClientHolder {
    INSTANCE;

    public final OkHttpClient client = new OkHttpClient();
}
