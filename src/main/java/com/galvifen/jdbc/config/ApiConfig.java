/*
 * Holds the API access settings as mutable fields, with Lombok generating accessors, equals,
 * hashCode, toString and a constructor taking every field in declaration order.
 */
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

    public String name;

    public String url;

    public Boolean requireTail;

    public String method;

    public String postBody;

    /**
     * JwtAuth reads the Authorization entry of this map as its token.
     */
    public Map<String, String> headers;

    public Map<String, String> queryParams;

    public List<String> params;

    public String dataPath;

    public String authType;

    public String tableName;

    public String persistentLocation;

    public String username;

    public String password;

    public String strategy;

    private String connectionTimeOut;

    private String connectionPropertyFilePath;

    public boolean paramsExists;

    /**
     * BasicAuth puts this value before the encoded credentials.
     */
    private String basicAuthScheme;

    public String sessionKey;

    public Map<String, String> characterMapping;

    private String preExecuteScript;

    public String preExecuteScriptPath;

    public List<String> libPaths;

    public String sample;

    public String schema;

    /**
     * Each config built here gets a fresh random UUID session key, whereas the all-arguments
     * constructor takes the key as an argument.
     */
    public ApiConfig() {
        this.sessionKey = UUID.randomUUID().toString();
    }

}
