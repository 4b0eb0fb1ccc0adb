/*
 * Derives a map from column name to SQLite type, either from a user schema in config.schema or by
 * inspecting sampled JSON rows. Inferred types are INTEGER, REAL, TEXT, DATETIME, JSON, BLOB or an
 * empty string. SqliteBatchWriter uses the map both for CREATE TABLE and to choose how each value
 * is bound. The map keeps first-seen field order, which fixes the column and parameter order
 * downstream.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.DateTimeUtils;
import com.galvifen.jdbc.util.JsonSqlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaGenerator {

    private static final Logger log = LoggerFactory.getLogger(SchemaGenerator.class);

    private SchemaGenerator() {
        // unused
    }

    /**
     * An empty Optional throws DriverException before any schema work.
     */
    public static Map<String, String> generateSchemaFromOptional(final Optional<JsonNode> optionalNode, ApiConfig config) {
        if (optionalNode.isEmpty()) {
            throw new DriverException("Data is empty");
        }
        JsonNode rootNode = optionalNode.get();
        return generateSchema(rootNode, config);
    }

    public static Map<String, String> generateSchema(final JsonNode rootNode, ApiConfig config) {
        String givenSchema = config.schema;
        // A user schema replaces inference entirely, so config.sample is not read.
        if (StringUtils.isNotBlank(givenSchema)) {
            log.debug("Found user defined schema.. skipping dynamic schema generation and ignoring sampling");
            return parseUserSchema(givenSchema);
        }
        final List<JsonNode> sampledNodes = sampleNodes(rootNode, config.sample);
        final Map<String, String> schemaMap = new LinkedHashMap<>();
        // Fields from all sampled rows are merged. A later row overwrites an earlier type but
        // keeps the first position, e.g. {"a":1} then {"a":"x"} leaves a as TEXT.
        for (final JsonNode node : sampledNodes) {
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                // Stays empty when no branch matches, and SqliteBatchWriter binds an empty type as
                // text.
                String datatype = "";
                if (fieldValue.isTextual()) {
                    String text = fieldValue.asText();
                    if (DateTimeUtils.isDateTime(text)) {
                        datatype = "DATETIME";
                    } else {
                        datatype = "TEXT";
                    }
                } else if (fieldValue.isIntegralNumber() || fieldValue.isBoolean()) {
                    datatype = "INTEGER";
                } else if (fieldValue.isFloatingPointNumber()) {
                    datatype = "REAL";
                } else if (JsonSqlUtils.isJson(fieldValue.toString())) {
                    datatype = "JSON";
                } else if (fieldValue.isObject()) {
                    datatype = "BLOB";
                }
                schemaMap.put(fieldName, datatype);
            }
        }
        return schemaMap;
    }


    private static final List<JsonNode> sampleNodes(final JsonNode rootNode, final String sample) {
        // A non-numeric sample throws NumberFormatException. For an array, only the first
        // sampleSize elements are read, e.g. 2 of 5 rows. A size of 0 gives no rows and so an
        // empty schema, and a negative size makes Stream.limit throw.
        final int sampleSize = Integer.parseInt(sample);
        log.debug("Generating Schema with Sample Size : {}", sampleSize);
        List<JsonNode> sampledNodes = new ArrayList<>();
        if (rootNode.isArray()) {
            sampledNodes = StreamSupport.stream(rootNode.spliterator(), false)
                    .limit(sampleSize)
                    .collect(Collectors.toList());
        } else {
            log.debug("Got single object, ignoring sample size");
            sampledNodes.add(rootNode);
        }
        return sampledNodes;
    }

    private static final Map<String, String> parseUserSchema(final String givenSchema) {

        final ObjectMapper objectMapper = JsonMapperHolder.INSTANCE.mapper;
        final LinkedHashMap<String, String> schema = new LinkedHashMap<>();

        try {
            // The schema must be a flat JSON object such as {"id":"INTEGER","name":"TEXT"}. A
            // parse error fails the caller.
            ObjectNode node = objectMapper.readValue(givenSchema, ObjectNode.class);
            node.fields().forEachRemaining(x -> {
                // Each type is read with asText and not checked here; createTableSql rejects
                // unknown names.
                schema.put(x.getKey(), x.getValue().asText());
            });
        } catch (JsonProcessingException e) {
            log.error("Error occurred while processing user defined schema. Reason : ", e);
            throw new DriverException("Error occurred while processing user defined schema. Reason : " + e.getOriginalMessage());
        }
        return schema;

    }

}
