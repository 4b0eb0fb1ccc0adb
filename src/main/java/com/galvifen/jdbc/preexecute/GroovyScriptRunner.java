/*
 * Runs a configured Groovy pre-execute script that may overwrite settings in the shared ApiConfig.
 * executeScript builds a class loader from the library folders, compiles and instantiates the
 * script, then passes its invokeMethod to PreExecuteMethods, whose declared methods are all called
 * reflectively. A blank script name makes the run a no-op.
 */
package com.galvifen.jdbc.preexecute;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyScriptRunner {

    private static final Logger log = LoggerFactory.getLogger(GroovyScriptRunner.class);
    private final ApiConfig apiConfig;

    public GroovyScriptRunner(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
    }

    public final void executeScript() {
        if (StringUtils.isBlank(apiConfig.getPreExecuteScript())) {
            return;
        }

        // try-with-resources closes the loader only after all script calls have finished.
        try (GroovyClassLoader classLoader = new GroovyClassLoader()) {
            if (apiConfig.getLibPaths() != null && !apiConfig.getLibPaths().isEmpty()) {
                for (String path : apiConfig.getLibPaths()) {
                    File folder = new File(path);
                    if (folder.exists() && folder.isDirectory()) {
                        // Each directory entry is added to the classpath without recursing, so
                        // jars must sit directly in a lib folder.
                        for (File file : folder.listFiles()) {
                            if (file.exists()) classLoader.addURL(file.toURI().toURL());
                        }
                    }
                }
            }

            // For example, path "/opt/scripts" and script "auth.groovy" give
            // "/opt/scripts/auth.groovy".
            File file = new File(String.join(File.separator, apiConfig.getPreExecuteScriptPath(), apiConfig.getPreExecuteScript()));
            if (!file.exists()) throw new DriverException("Pre-execution script file does not exists.");
            String scriptContent = new String(Files.readAllBytes(file.toPath()));
            Class<?> scriptClass = classLoader.parseClass(scriptContent);

            Object groovyObject = scriptClass.getDeclaredConstructor().newInstance();
            Method method = scriptClass.getMethod("invokeMethod", String.class, Object.class);

            runPreExecuteMethods(method, groovyObject);
        } catch (Exception e) {
            // Compilation errors keep their own message; anything else, including the missing-file
            // DriverException above, is rewrapped with a "Reason::" prefix.
            if (e instanceof MultipleCompilationErrorsException) {
                String errorMessage = e.getMessage();
                log.error(errorMessage);
                throw new DriverException(errorMessage);
            }
            log.error("", e);
            throw new DriverException("Exception occurred while executing groovy code. Reason:: " + e.getMessage());
        }
    }

    private final void runPreExecuteMethods(Method method, Object object) {
        PreExecuteMethods preExecuteMethods = new PreExecuteMethods(method, object, apiConfig);

        // getDeclaredMethods has no guaranteed order, so setToken may run before or after
        // setHeaders replaces the headers map. Each bridge catches its own failures, and an
        // exception here stops the remaining calls.
        Method[] allPreExecuteMethods = PreExecuteMethods.class.getDeclaredMethods();
        try {
            for (Method runMethod : allPreExecuteMethods) {
                runMethod.invoke(preExecuteMethods);
            }
        } catch (Exception e) {
            // invocation failures are ignored
        }
    }
}
