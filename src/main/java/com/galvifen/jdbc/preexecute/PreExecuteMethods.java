/*
 * Copies values from a compiled pre-execute script into ApiConfig. Each bridge method asks the
 * script, through the stored invokeMethod handle, for the method of the same name, casts the
 * result and applies it with the matching setter. A failure is logged at debug and leaves that
 * setting unchanged. Because GroovyScriptRunner invokes every declared method with no arguments,
 * any method added here must take none and becomes one more step of that run.
 */
package com.galvifen.jdbc.preexecute;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.galvifen.jdbc.config.ApiConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges a compiled pre-execute script into ApiConfig. Each public method calls the script's
 * invokeMethod with its own name and a null argument, then copies the result into apiConfig.
 */
public class PreExecuteMethods {
    private static final Logger log = LoggerFactory.getLogger(PreExecuteMethods.class);

    /**
     * Holds the script's invokeMethod, the script instance it is called on, and the config that is
     * changed in place.
     */
    public final Method method;
    public final Object object;
    public final ApiConfig apiConfig;

    public PreExecuteMethods(Method method, Object object, ApiConfig apiConfig) {
        this.method = method;
        this.object = object;
        this.apiConfig = apiConfig;

    }

    public final void setToken() {
        try {
            // Varargs turns "setToken" and null into the name and args of invokeMethod. If the
            // script lacks setToken, Groovy raises a missing-method error wrapped in an
            // InvocationTargetException, which is caught below.
            String token = (String) method.invoke(object, "setToken", null);
            // The token is added to the existing headers map rather than replacing it, so a later
            // setHeaders call drops it.
            apiConfig.getHeaders().put("Authorization", token);
        } catch (Exception e) {
            // getCause gives the script's own exception for invocation failures, but is null for a
            // ClassCastException thrown by the cast.
            log.debug("setToken :: Could not set token  due to {}", e.getCause());
        }
    }

    public final void setPostBody() {
        try {
            String postBody = (String) method.invoke(object, "setPostBody", null);
            // A script returning null still reaches the setter, so postBody becomes null rather
            // than being skipped.
            apiConfig.setPostBody(postBody);
        } catch (Exception e) {
            log.debug("setPostBody :: Could not set postBody due to {}", e.getCause());
        }
    }

    public final void setUserName() {
        try {
            String user = (String) method.invoke(object, "setUserName", null);
            apiConfig.setUsername(user);
        } catch (Exception e) {
            log.debug("setUserName :: Could not set username due to {}", e.getCause());
        }
    }

    public final void setPassword() {
        try {
            String password = (String) method.invoke(object, "setPassword", null);
            apiConfig.setPassword(password);
        } catch (Exception e) {
            log.debug("setPassword :: Could not set password due to {}", e.getCause());
        }
    }

    public final void setStrategy() {
        try {
            String strategy = (String) method.invoke(object, "setStrategy", null);
            apiConfig.setStrategy(strategy);
        } catch (Exception e) {
            log.debug("setStrategy :: Could not set strategy due to {}", e.getCause());
        }
    }

    public final void setTableName() {
        try {
            String tableName = (String) method.invoke(object, "setTableName", null);
            apiConfig.setTableName(tableName);
            // The same value is written to both tableName and name.
            apiConfig.setName(tableName);
        } catch (Exception e) {
            log.debug("setTableName :: Could not set tableName due to {}", e.getCause());
        }
    }

    public final void setHeaders() {
        try {
            // The cast checks only that the result is a Map; key and value types are not verified
            // here.
            Map<String, String> headers = (Map<String, String>) method.invoke(object, "setHeaders", null);
            apiConfig.setHeaders(headers);
        } catch (Exception e) {
            log.debug("setHeaders :: Could not set headers due to {}", e.getCause());
        }
    }

    public final void setQueryParams() {
        try {
            Map<String, String> queryParams = (Map<String, String>) method.invoke(object, "setQueryParams", null);
            apiConfig.setQueryParams(queryParams);
        } catch (Exception e) {
            log.debug("setQueryParams :: Could not set queryParams  due to {}", e.getCause());
        }
    }

    public final void setParams() {
        try {
            List params = (List) method.invoke(object, "setParams", null);
            apiConfig.setParams(params);
        } catch (Exception e) {
            log.debug("setParams :: Could not set params due to {}", e.getCause());
        }
    }

    public final void setDataPath() {
        try {
            String dataPath = (String) method.invoke(object, "setDataPath", null);
            apiConfig.setDataPath(dataPath);
        } catch (Exception e) {
            log.debug("setDataPath :: Could not set dataPath due to {}", e.getCause());
        }
    }


    public final void setMethod() {
        try {
            String methodName = (String) method.invoke(object, "setMethod", null);
            apiConfig.setMethod(methodName);
        } catch (Exception e) {
            log.debug("setMethod :: Could not set method due to {}", e.getCause());
        }
    }

    public final void setRequireTail() {
        try {
            // Boolean.valueOf gives true only for "true" in any case, so "yes" or a null result
            // sets requireTail to false. A Groovy Boolean result fails the String cast and leaves
            // requireTail unchanged.
            Boolean requireTail = Boolean.valueOf((String) method.invoke(object, "setRequireTail", null));
            apiConfig.setRequireTail(requireTail);
        } catch (Exception e) {
            log.debug("setRequireTail :: Could not set requireTail due to {}", e.getCause());
        }

    }

    public final void setSchema() {
        try {
            String schema = (String) method.invoke(object, "setSchema", null);
            apiConfig.setSchema(schema);
        } catch (Exception e) {
            log.debug("setSchema :: Could not set schema due to {}", e.getCause());
        }
    }


    public final void setSample() {
        try {
            String sample = (String) method.invoke(object, "setSample", null);
            apiConfig.setSample(sample);
        } catch (Exception e) {
            log.debug("setSample :: Could not set sample due to {}", e.getCause());
        }
    }
}
