/*
 * Turns ApiConfig into an OkHttp Request. It picks the URL, adds the configured query parameters
 * and headers, sets the method and JSON body, and applies authentication last. cleanErrorMessage
 * is a separate static helper that the JDBC classes use to trim SQLite error messages.
 */
package com.galvifen.jdbc;

import com.galvifen.jdbc.auth.AuthApplier;
import com.galvifen.jdbc.auth.factory.AuthHandlerFactory;
import com.galvifen.jdbc.config.ApiConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestBuilder {

    private ApiConfig config;

    public HttpRequestBuilder(final ApiConfig config) {
        this.config = config;
    }

    public final Request buildRequest() {
        return buildRequestForUrl(null);
    }

    public final Request buildRequestForUrl(final String nextPageUrl) {

        // A non-blank page URL wins over config.url, so later pages use the server's link as
        // given.
        String url = StringUtils.isBlank(nextPageUrl) ? config.url : nextPageUrl;

        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();

        // configured query parameters are only added when the URL carries none of its own
        if (httpUrl.encodedQuery() == null) {
            addQueryParams(httpUrlBuilder);
        }

        Request.Builder requestBuilder = new Request.Builder().url(httpUrlBuilder.build());

        // The method defaults to GET and is upper-cased, e.g. a configured "post" is sent as
        // "POST".
        String method = StringUtils.upperCase(StringUtils.isNotBlank(config.method) ? config.method : "GET");

        requestBuilder.setMethod$okhttp(method);

        addHeaders(requestBuilder);

        if ("POST".equalsIgnoreCase(method)) {
            requestBuilder.post(RequestBody.create(MediaType.parse("application/json"), config.postBody));
        }

        // Auth runs after addHeaders, which skips any configured Authorization header, so only the
        // applier chosen by config.authType sets it.
        AuthApplier applier = AuthHandlerFactory.forAuthType(config.authType);
        applier.apply(config, requestBuilder);


        return requestBuilder.build();
    }

    /**
     * Null lists or maps count as empty. Bare names from params come first with empty values, then
     * queryParams, e.g. params ["a"] and {"b":"1"} give ?a=&b=1.
     */
    private void addQueryParams(final HttpUrl.Builder requestBuilder) {

        final List<String> params = Optional.ofNullable(config.params).orElse(Collections.emptyList());
        params.forEach(p -> requestBuilder.addQueryParameter(p, ""));

        final Map<String, String> queryParams = Optional.ofNullable(config.queryParams).orElse(Collections.emptyMap());
        queryParams.entrySet().forEach(e -> requestBuilder.addQueryParameter(e.getKey(), e.getValue()));

    }

    private void addHeaders(final Request.Builder requestBuilder) {
        final Map<String, String> headers = Optional.ofNullable(config.headers).orElse(Collections.emptyMap());
        headers.entrySet().forEach(e -> {
            String key = e.getKey();
            if (!key.equalsIgnoreCase("Authorization")) {
                requestBuilder.addHeader(key, e.getValue());
            }
        });
    }

    public static String cleanErrorMessage(String errorMessage) {
        // drops the "[SQLITE_ERROR] " prefix, keeping only the reason
        if (errorMessage != null && errorMessage.contains("[SQLITE_ERROR]")) {
            // The marker is 14 characters, so adding 15 also drops the space after it, along with
            // any text before the marker. A null message passes through unchanged.
            errorMessage = errorMessage.substring(errorMessage.indexOf("[SQLITE_ERROR") + 15, errorMessage.length());
        }
        return errorMessage;
    }

}
