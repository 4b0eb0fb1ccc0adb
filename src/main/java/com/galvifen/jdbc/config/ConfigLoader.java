/*
 * Turns a connection URL and driver properties into an ApiConfig. fromUrl splits the URL's query
 * string. Keys that match a driver constant and a builder method are applied to an
 * ApiConfigBuilder by reflection; the other pairs stay on the request URL. It then reads an
 * optional JSON file, named by configPath, from the config folder, and the file's values fill or
 * extend the config. The username and password properties are applied last, and the two lookup
 * maps are filled by reflection on each fromUrl call before any parameter is applied.
 */
package com.galvifen.jdbc.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.JsonMapperHolder;
import com.galvifen.jdbc.util.DriverConstants;
import com.galvifen.jdbc.util.JsonSqlUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader {

	private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);

	/**
	 * Maps each DriverConstants value to its field name; applyParam only checks that a key has a
	 * non-blank entry here.
	 */
	private final Map<String, String> fieldNamesByKey = new HashMap<>();
	/**
	 * Builder method name to its first parameter type, used to find and call the method named by a
	 * URL key.
	 */
	private final Map<String, Class<?>> setterTypes = new HashMap<>();

	public final ApiConfig fromUrl(URL url, Properties props) {
		StringBuilder builder = new StringBuilder();
		String host;
		// getPort gives -1 when the URL has no explicit port, so the colon and port are added only
		// for a real one.
		if (url.getPort() != -1) {
			host = url.getHost() + ':' + url.getPort();
		} else {
			host = url.getHost();
		}
		builder.append(url.getProtocol()).append("://").append(host).append(url.getPath()).append("?");
		String connectionProperties = url.getQuery();
		ApiConfigBuilder configBuilder = new ApiConfigBuilder();
		// The host names both the table, after sanitizing, and the config until the file gives a
		// name.
		String tableName = JsonSqlUtils.sanitizeName(url.getHost());
		configBuilder.tableName = tableName;
		configBuilder.name = url.getHost();
		String configFileName = "";
		// Both maps must be filled before applyParam runs; repeated calls put the same entries
		// again.
		collectFieldNames();
		collectSetterTypes();
		try {
			if (connectionProperties != null) {
				String[] parts = connectionProperties.split("&");
				for (String kv : parts) {
					if (!kv.isEmpty()) {
						// Limit 2 keeps any '=' inside the value; a pair with no '=' has no second
						// part, so reading it throws and the pair is dropped with only a debug
						// log.
						String[] pair = kv.split("=", 2);
						String key = "";
						try {
							key = URLDecoder.decode(pair[0], "UTF-8");
							String value = URLDecoder.decode(pair[1], "UTF-8");
							// The config file name is matched case-insensitively and is never
							// forwarded on the URL. Other pairs are forwarded as written, still encoded.
							if (key.equalsIgnoreCase("configPath")) {
								configFileName = value;
							} else if (!applyParam(key, value, configBuilder)) {
								builder.append(kv).append("&");
							}
						} catch (IndexOutOfBoundsException e) {
							logger.debug("Value not provided for key : {} ", key);
						}

					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage());
			throw new DriverException("An error occurred " + e.getMessage());
		}
		// drop the trailing '?' or '&'
		configBuilder.url = builder.substring(0, builder.length() - 1);

		ApiConfig config = new ApiConfig(configBuilder.name, configBuilder.url, null, null, null, configBuilder.headers,
				null, null, null, configBuilder.authType, configBuilder.tableName, null, null, null, null, null, null,
				false, null, null, null, null, null, null, null, null);
		// A missing script.location property leaves the path empty rather than null.
		String preExecuteScriptPath = props.getOrDefault("script.location", "").toString();
		config.preExecuteScriptPath = preExecuteScriptPath;
		String name;
		// The name becomes the sanitized table name unless sanitizing leaves it blank.
		if (StringUtils.isNotBlank(name = JsonSqlUtils.sanitizeName(config.tableName))) {
			config.name = name;
		}
		// Each call gets a fresh random session key.
		config.sessionKey = UUID.randomUUID().toString();
		String configFolderPath;
		// The folder comes from the properties first, then an environment variable, then a system
		// property, each used only when the earlier ones are blank; the last may leave it null.
		if (StringUtils.isBlank(configFolderPath = props.getProperty("connection.property.files.path"))
				&& StringUtils.isBlank(configFolderPath = System.getenv("connection.property.files.path"))) {
			configFolderPath = System.getProperty("connection.property.files.path");
		}

		logger.debug("Config Folder Path : {}", configFolderPath);
		config = loadConfigFile(config, configFileName, configFolderPath);
		// The file is loaded before this step, so the username and password properties override
		// the file; a username property u1 beats a file username u2, and with neither the username
		// is the empty string.
		String username = config.username;
		String password = config.password;
		config.setUsername(props.getOrDefault("username", StringUtils.isNotBlank(username) ? username : "").toString());
		config.setPassword(
				props.getOrDefault("password", StringUtils.isNotBlank(password) ? password : "").toString());

		return config;
	}

	/**
	 * Either applies the defaults, when no folder or file name is given or the file does not
	 * exist, or reads the file into the config; the config passed in is the one returned.
	 */
	private final ApiConfig loadConfigFile(ApiConfig config, String configFileName, String configFolderPath) {

		if (StringUtils.isBlank(configFolderPath) || StringUtils.isBlank(configFileName)) {
			logger.debug("Config file (*.json)  not provided");
			applyDefaults(config);
			return config;
		}
		// Both paths are made absolute and normalized before the prefix test, so a name such as
		// ../other.json that climbs out of the folder, or an absolute path elsewhere, raises an
		// exception.
		Path baseDir = Paths.get(configFolderPath).toAbsolutePath().normalize();
		Path resolvedPath = baseDir.resolve(configFileName).normalize();
		if (!resolvedPath.startsWith(baseDir)) {
			throw new DriverException("Config file must be located inside the config folder.");
		}
		File configFile = resolvedPath.toFile();
		if (!configFile.exists()) {
			logger.debug("Could not find the config file at path : {} ", configFile.getAbsolutePath());
			applyDefaults(config);
			return config;
		}
		ObjectMapper mapper = JsonMapperHolder.INSTANCE.mapper;
		try {
			// Any read or parse failure becomes a DriverException carrying the IOException
			// message.
			JsonNode rootNode = mapper.readValue(configFile, JsonNode.class);
			// path gives an empty node for a key the file leaves out, so every key is optional.
			JsonNode headers = rootNode.path("headers");
			if (Objects.isNull(config.headers)) {
				config.headers = new HashMap<String, String>();
			}
			// File headers are added to any already set, a file key replacing an existing entry
			// with the same name.
			headers.fields().forEachRemaining(header -> config.headers.put(header.getKey(), header.getValue().asText()));

			JsonNode params = rootNode.path("params");
			if (Objects.isNull(config.params)) {
				config.params = new ArrayList<String>();
			}
			params.elements().forEachRemaining(arrayElement -> config.params.add(arrayElement.asText()));

			// Params from the file are appended after any existing ones, but paramsExists counts
			// only the file's array, whose size is 0 when the key is absent.
			boolean paramsExists = params.size() > 0;
			config.paramsExists = paramsExists;
			// Each setter runs only when the key exists in the file, so a file username replaces
			// the earlier one until fromUrl applies the properties.
			setIfPresent(config::setAuthType, rootNode, "authType");
			setIfPresent(config::setMethod, rootNode, "method");
			setIfPresent(config::setDataPath, rootNode, "dataPath");
			setIfPresent(config::setUsername, rootNode, "username");
			setIfPresent(config::setPassword, rootNode, "password");
			setIfPresent(config::setPostBody, rootNode, "postBody");
			setIfPresent(config::setBasicAuthScheme, rootNode, "basicAuthScheme");
			setIfPresent(config::setPreExecuteScript, rootNode, "preExecuteScript");

			setIfPresent(config::setSample, rootNode, "sample");
			setIfPresent(config::setSchema, rootNode, "schema");
			// requireTail and its character mapping are read only when requireTail was not set
			// before; a missing requireTail key reads as false.
			if (Objects.isNull(config.requireTail)) {
				Boolean requireTail = rootNode.path("requireTail").asBoolean();
				config.requireTail = requireTail;
				JsonNode characterMapping = rootNode.get("requireTailCharacterMapping");
				Map<String, String> mapping = JsonMapperHolder.INSTANCE.mapper.convertValue(
						characterMapping, new StringMapTypeReference());
				config.characterMapping = mapping;
			}

			String name = rootNode.path("name").asText();
			// A non-blank name in the file replaces the host-derived name.
			config.name = StringUtils.isBlank(name) ? config.name : name;

			// When no strategy is set yet, a blank or in-memory value in any case selects
			// in-memory; any other text, such as disk, selects persistent and then requires
			// persistentLocation.
			if (!StringUtils.isNotBlank(config.strategy)) {
				String strategy = rootNode.path("strategy").asText();
				boolean inMemory = StringUtils.isBlank(strategy) || "in-memory".equalsIgnoreCase(strategy);
				config.strategy = inMemory ? "in-memory" : "persistent";
				if (!inMemory) {
					String persistentLocation = rootNode.path("persistentLocation").asText();
					if (StringUtils.isBlank(persistentLocation)) {
						throw new DriverException("Please provide DB Persistent location.");
					}
					config.persistentLocation = persistentLocation;
				}

			}
			JsonNode queryParams = rootNode.path("queryParams");
			if (Objects.isNull(config.queryParams)) {
				config.queryParams = new HashMap<String, String>();
			}
			// File query parameters are merged into any existing map, a file key replacing an
			// existing entry.
			queryParams.fields().forEachRemaining(queryParam -> config.queryParams.put(queryParam.getKey(), queryParam.getValue().asText()));

			// libPaths replaces the list outright rather than merging; get gives null when the key
			// is absent.
			JsonNode libPathsNode = rootNode.get("libPaths");
			List<String> libPaths = JsonMapperHolder.INSTANCE.mapper.convertValue(libPathsNode,
					new StringListTypeReference());
			config.libPaths = libPaths;
			// A file without a sample or a basic auth scheme gets the same values that the defaults set.
			if (StringUtils.isBlank(config.sample)) {
				config.setSample("10");
			}
			if (StringUtils.isBlank(config.getBasicAuthScheme())) {
				config.setBasicAuthScheme("BASIC");
			}
		} catch (IOException e) {
			throw new DriverException("An error occurred " + e.getMessage());
		}
		return config;
	}

	/**
	 * Sets up the config when no file is read; the queryParams map here keeps entries in the order
	 * they are added.
	 */
	private static void applyDefaults(ApiConfig config) {
		config.requireTail = Boolean.FALSE;
		config.params = new ArrayList<String>();
		config.queryParams = new LinkedHashMap<String, String>();
		config.setBasicAuthScheme("BASIC");
		config.setSample("10");
	}

	/**
	 * A key absent from the file leaves the setter uncalled; a JSON object such as a postBody of
	 * {"a":1} is passed on as its JSON text, and other values go through asText.
	 */
	private static void setIfPresent(Consumer<String> setter, JsonNode rootNode, String field) {
		JsonNode node = rootNode.get(field);
		if (node != null) {
			if (node instanceof ObjectNode) {
				setter.accept(node.toString());
			} else {
				setter.accept(node.asText());
			}
		}
	}

	// Applies a known URL parameter to the builder through its same-named method.
	private final boolean applyParam(String key, String value, ApiConfigBuilder configBuilder) {
		// Returns false when the key matches no constant value or when finding, parsing or
		// invoking fails, so the caller forwards the raw pair on the URL; every exception is
		// swallowed here.
		try {
			String name = fieldNamesByKey.get(key);
			if (StringUtils.isBlank(name)) {
				return false;
			}
			Class<?> fieldType = setterTypes.get(key);
			// The key itself is the builder method's name, and getMethod finds only public
			// methods, so any lookup failure ends in false.
			Method setterMethod = configBuilder.getClass().getMethod(key, fieldType);
			setterMethod.setAccessible(true);
			// Map and List parameters take the decoded value as JSON, for example
			// headers={"k":"v"}; every other parameter type gets the raw string.
			if (fieldType.equals(Map.class) || fieldType.equals(List.class)) {
				Object parsed = JsonMapperHolder.INSTANCE.mapper.readValue(value, fieldType);
				setterMethod.invoke(configBuilder, parsed);
			} else {
				setterMethod.invoke(configBuilder, value);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private final void collectSetterTypes() {
		for (Method method : ApiConfigBuilder.class.getDeclaredMethods()) {
			if (method.getParameterCount() > 0) {
				Class<?> firstParamType = method.getParameterTypes()[0];
				// For overloaded names the type kept is whichever method reflection lists last,
				// and that order is not fixed.
				setterTypes.put(method.getName(), firstParamType);
			}
		}
	}

	// Maps each constant's value to the constant's field name.
	private final void collectFieldNames() {
		// Fields are read as statics with get(null); an access failure ends the whole scan,
		// keeping only the constants read before it, and a constant sharing another's value
		// replaces its entry.
		try {
			for (Field field : DriverConstants.class.getDeclaredFields()) {
				fieldNamesByKey.put(field.get(null).toString(), field.getName());
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
		}

	}
}
