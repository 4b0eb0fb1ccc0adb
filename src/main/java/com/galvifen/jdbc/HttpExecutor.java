/*
 * Sends one synchronous HTTP call per page through the shared OkHttpClient held by
 * HttpClientHolder, with each request built by HttpRequestBuilder.
 */
package com.galvifen.jdbc;

import com.galvifen.jdbc.config.ApiConfig;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public final class HttpExecutor {

    private HttpRequestBuilder requestBuilder;
    private OkHttpClient client = HttpClientHolder.INSTANCE.client;

    public HttpExecutor(final ApiConfig config) {
        requestBuilder = new HttpRequestBuilder(config);
    }

    /**
     * A blank nextPageUrl sends the configured request, and any other value is fetched instead.
     * The caller owns the returned Response and must close it.
     */
    public final Response execute(final String nextPageUrl) throws IOException {
        Request request = null;
        if (StringUtils.isBlank(nextPageUrl)) {
            request = requestBuilder.buildRequest();
        } else {
            request = requestBuilder.buildRequestForUrl(nextPageUrl);
        }
        return client.newCall(request).execute();
    }

}
