/*
 * Checks an HTTP response and reads its JSON body into a Jackson tree, returning either the whole
 * document or the node under config.dataPath. The status and content-type checks throw
 * DriverException rather than returning false, so a bad response never yields a tree.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.JsonSqlUtils;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseParser {

    private static final Logger log = LoggerFactory.getLogger(ResponseParser.class);

    private final ApiConfig config;

    public ResponseParser(final ApiConfig config) {
        this.config = config;
    }


    /**
     * SneakyThrows lets the IOException from reading the body escape without a throws clause.
     */
    @SneakyThrows
    public final JsonNode parse(final Response resp) {
        // The body can be read only once, so it is read before the checks. The content type stays
        // available afterwards.
        String bodyStr = resp.body().string();
        JsonNode finalNode = null;
        if (validateResponse(resp)) {
            final JsonNode rootNode = JsonSqlUtils.fromJson(bodyStr, JsonNode.class);
            if (StringUtils.isNotBlank(config.dataPath)) {
                finalNode = extractNode(rootNode, config.dataPath);
            } else {
                finalNode = rootNode;
            }
        }
        return finalNode;
    }

    /**
     * Status is checked first, so a failed request reports its code even when its body is not
     * JSON.
     */
    private final boolean validateResponse(final Response resp) {
        return checkStatus(resp.code(), resp.message()) && checkContentType(resp.body());
    }

    /**
     * Only 200 passes, so for example 201 or 204 throws with the status message.
     */
    private static boolean checkStatus(final int code, final String message) {
        if (code == 200) {
            return true;
        }
        log.error("Request failed with HTTP Code :: {}. Reason {}", code, message);
        throw new DriverException("Request failed with HTTP Code :: " + code + ". Reason :: " + message);
    }

    private static boolean checkContentType(final ResponseBody body) {
        final MediaType contentType = body.contentType();
        // A substring match lets "application/json; charset=utf-8" pass, and no content type fails.
        final boolean jsonContentType = StringUtils.lowerCase(String.valueOf(contentType)).contains("application/json");
        if (!jsonContentType) {
            throw new DriverException("The http response is not of type application/json.");
        }
        return jsonContentType;
    }

    private static JsonNode extractNode(final JsonNode rootNode, final String dataPath) {
        JsonNode node = rootNode;
        // dataPath is dot-separated field names, e.g. "data.items" reads
        // root.get("data").get("items"). A missing field on the way gives null, as a missing last one does.
        for (final String s : dataPath.split("\\.")) {
            node = node == null ? null : node.get(s);
        }
        return node;
    }

}
