package com.galvifen.jdbc.config;

import java.util.List;
import java.util.Map;

public class ApiConfigBuilder {
    String name;
    String url;
    String tableName;

    /**
     * Package-private, so only classes in com.galvifen.jdbc.config can create a builder.
     */
    ApiConfigBuilder() {}

    @Override
    public String toString() {
        // Only name, url and tableName are printed from state; every other field always prints as
        // null, or false for paramsExists.
        return "ApiConfig.ApiConfigBuilder(name=" + name + ", url=" + url + ", requireTail=" + (Boolean) null + ", method="
                + (String) null + ", postBody=" + (String) null + ", headers=" + (Map) null + ", queryParams="
                + (Map) null + ", params=" + (List) null + ", dataPath=" + (String) null + ", authType=" + (String) null
                + ", tableName=" + tableName + ", persistentLocation=" + (String) null + ", username=" + (String) null
                + ", password=" + (String) null + ", strategy=" + (String) null + ", connectionTimeOut=" + (String) null
                + ", connectionPropertyFilePath=" + (String) null + ", paramsExists=" + false + ", basicAuthScheme="
                + (String) null + ", sessionKey=" + (String) null + ", characterMapping=" + (Map) null
                + ", preExecuteScript=" + (String) null + ", preExecuteScriptPath=" + (String) null + ", libPaths="
                + (List) null + ", sample=" + (String) null + ", schema=" + (String) null + ")";
    }
}
