package com.galvifen.jdbc.config;

import java.util.Map;

public class ApiConfigBuilder {
    String name;
    String url;
    String tableName;
    String authType;
    Map<String, String> headers;

    /**
     * Package-private, so only classes in com.galvifen.jdbc.config can create a builder.
     */
    ApiConfigBuilder() {}

    public ApiConfigBuilder authType(final String authType) {
        this.authType = authType;
        return this;
    }

    public ApiConfigBuilder headers(final Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public String toString() {
        // Only name, url, headers, authType and tableName are printed from state; every other field
        // always prints as null, or false for paramsExists.
        return "ApiConfig.ApiConfigBuilder(name=" + name + ", url=" + url + ", requireTail=null, method=null, "
                + "postBody=null, headers=" + headers + ", queryParams=null, params=null, dataPath=null, authType="
                + authType + ", tableName=" + tableName + ", persistentLocation=null, username=null, password=null, "
                + "strategy=null, connectionTimeOut=null, connectionPropertyFilePath=null, paramsExists=false, "
                + "basicAuthScheme=null, sessionKey=null, characterMapping=null, preExecuteScript=null, "
                + "preExecuteScriptPath=null, libPaths=null, sample=null, schema=null)";
    }
}
