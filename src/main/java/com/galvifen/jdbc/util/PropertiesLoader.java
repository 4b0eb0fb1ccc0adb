/*
 * Loads a classpath resource, found through the current thread's context class loader, into a
 * Properties object, creating one when the caller passes null. A missing resource only logs a
 * warning and returns the properties unchanged. Any exception while reading is rethrown as a
 * DriverException carrying the original message.
 */
package com.galvifen.jdbc.util;

import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import com.galvifen.exception.DriverException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesLoader {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);
    private PropertiesLoader(){}

    public static Properties loadProperties(Properties properties, String propertyFileName){
        try {
            if (Objects.isNull(properties)){
                properties = new Properties();
            }
            try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFileName)) {
                if(is != null) {
                    // Keys read from the file replace same-named keys already in the given object.
                    properties.load(is);
                } else {
                    logger.warn("Could not find property file.");
                }
            }
        } catch (Exception e) {
            throw new DriverException("Error occurred while loading properties file. Reason :"+e.getMessage());
        }
        return properties;
    }
}
