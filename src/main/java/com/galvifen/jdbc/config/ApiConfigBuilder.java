package com.galvifen.jdbc.config;

import java.util.List;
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
        return "ApiConfig.ApiConfigBuilder(name=" + name + ", url=" + url + ", requireTail=" + (Boolean) null + ", method="
                + (String) null + ", postBody=" + (String) null + ", headers=" + headers + ", queryParams="
                + (Map) null + ", params=" + (List) null + ", dataPath=" + (String) null + ", authType=" + authType
                + ", tableName=" + tableName + ", persistentLocation=" + (String) null + ", username=" + (String) null
                + ", password=" + (String) null + ", strategy=" + (String) null + ", connectionTimeOut=" + (String) null
                + ", connectionPropertyFilePath=" + (String) null + ", paramsExists=" + false + ", basicAuthScheme="
                + (String) null + ", sessionKey=" + (String) null + ", characterMapping=" + (Map) null
                + ", preExecuteScript=" + (String) null + ", preExecuteScriptPath=" + (String) null + ", libPaths="
                + (List) null + ", sample=" + (String) null + ", schema=" + (String) null + ")";
    }
}
