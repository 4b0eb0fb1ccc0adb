package com.galvifen.jdbc.config;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Hosts the configuration values for accessing the API
 */
@Data
@AllArgsConstructor
public final class ApiConfig {

    private String name;

    private String url;

    private Boolean requireTail;

    private String method;

    private String postBody;

    /**
     * JwtAuth reads its token from this map's "Authorization" entry.
     */
    private Map<String, String> headers;

    private Map<String, String> queryParams;

    private List<String> params;

    private String dataPath;

    private String authType;

    private String tableName;

    private String persistentLocation;

    private String username;

    private String password;

    private String strategy;

    private String connectionTimeOut;

    private String connectionPropertyFilePath;

    private boolean paramsExists;

    /**
     * BasicAuth puts this value before the encoded credentials in place of a fixed scheme.
     */
    private String basicAuthScheme;

    private String sessionKey;

    private Map<String, String> characterMapping;

    private String preExecuteScript;

    private String preExecuteScriptPath;

    private List<String> libPaths;

    private String sample;

    private String schema;

    public ApiConfig() {
        // Only this no-arg constructor generates a random session key; the all-args constructor
        // takes whatever key it is given.
        this.sessionKey = UUID.randomUUID().toString();
    }

}
