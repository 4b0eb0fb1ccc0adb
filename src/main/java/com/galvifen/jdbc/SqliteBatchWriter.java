/*
 * Turns a schema map into SQLite statements. createTableSql builds a CREATE TEMP TABLE with one
 * column per entry, and prepareBatchInsert builds an INSERT with one placeholder per entry and
 * adds one batch row per JSON document. Values reach the binder as strings from nodeToMap and are
 * converted according to the schema type of their field. The returned statement is not executed
 * here; the caller runs executeBatch and closes it.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.JsonSqlUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqliteBatchWriter {

    private static final Logger log = LoggerFactory.getLogger(SqliteBatchWriter.class);

    /**
     * The empty string is allowed because SchemaGenerator yields it when no JSON type matched.
     */
    private static final Set<String> COLUMN_TYPES = Set.of("BLOB", "INTEGER", "REAL", "TEXT", "JSON", "DATETIME", "");

    /**
     * Matching is case-sensitive, so "text" or "VARCHAR" throws DriverException.
     */
    private static String columnType(final String type) {
        if (type == null || !COLUMN_TYPES.contains(type)) {
            throw new DriverException("Invalid Datatype found : " + type);
        }
        return type;
    }

    public static String createTableSql(final String tableName, final Map<String, String> schema) {
        // A digit anywhere rejects the name, e.g. "orders2".
        if (tableName.matches(".*\\d.*")) {
            throw new DriverException("Table name should not contain numerics.");
        }
        final StringBuilder createTableSql = new StringBuilder();
        // A TEMP table exists only for the connection that created it, and IF NOT EXISTS leaves an
        // existing table untouched.
        final String create = "CREATE TEMP TABLE  IF NOT EXISTS ";
        final String end = " );";
        createTableSql.append(create);
        createTableSql.append(JsonSqlUtils.quoteTableName(tableName));
        createTableSql.append(" (");
        schema.entrySet().forEach(e -> {
            createTableSql.append(JsonSqlUtils.quoteIdentifier(e.getKey()))
                    .append(" ")
                    .append(columnType(e.getValue()))
                    .append(" ,");
        });
        // Each column ends with " ,". Stripping the last comma and adding " );" turns schema {id:
        // INTEGER, name: TEXT} into id INTEGER ,name TEXT followed by " );", with the names quoted
        // by JsonSqlUtils.
        String sql = StringUtils.stripEnd(createTableSql.toString(), ",");
        sql = sql + end;
        return sql;
    }

    public final PreparedStatement prepareBatchInsert(final Connection connection, final String tableName, final JsonNode batch, ApiConfig config) {
        log.debug("Preparing Batch of prepared statement to insert data.");
        // The schema is worked out again from this batch, or taken from config.schema, so the
        // inserted columns follow this batch rather than the table created earlier.
        Map<String, String> schema = SchemaGenerator.generateSchema(batch, config);
        Set<String> schemaFields = schema.keySet();
        // fields keeps the schema's names in schema order and drives both the column list and the
        // binding loop.
        Set<String> fields = new LinkedHashSet<>();
        schemaFields.forEach(f -> {
            if (schema.containsKey(f)) {
                fields.add(f);
            }
        });

        final String insert = "INSERT INTO ";
        final String values = ") VALUES ( ";
        final String end = ");";
        final StringBuilder insertSqlFields = new StringBuilder();
        insertSqlFields.append(insert);
        insertSqlFields.append(JsonSqlUtils.quoteTableName(tableName));
        insertSqlFields.append(" (");
        fields.forEach(f -> {
            if (schema.containsKey(f)) {
                insertSqlFields.append(JsonSqlUtils.quoteIdentifier(f));
                insertSqlFields.append(",");
            }
        });

        String sql = StringUtils.stripEnd(insertSqlFields.toString(), ",");
        StringBuilder insertSql = new StringBuilder(sql);
        insertSql.append(values);
        // One placeholder per schema entry, e.g. three fields give "?, ?, ?", matching the column
        // list built from the same names.
        final String parameters = IntStream.range(0, schema.size())
                .mapToObj(i -> "?")
                .collect(Collectors.joining(", "));
        insertSql.append(parameters);
        insertSql.append(end);
        final String finalInsertSql = insertSql.toString();
        try {
            PreparedStatement preparedStatement = connection.prepareStatement(finalInsertSql);
            // A null batch becomes an empty array, so no rows are added, and a single object
            // becomes a one-row batch.
            ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
            if (batch != null) {
                if (batch.isArray()) {
                    arrayNode = (ArrayNode) batch;
                } else {
                    arrayNode.add(batch);
                }
            }
            final ArrayNode documentArray = arrayNode;
            for (final JsonNode document : documentArray) {
                // Each element must be a JSON object, or the cast fails with ClassCastException.
                final Map<String, String> nodeMap = nodeToMap((ObjectNode) document);
                // Positions are 1-based in schema order, e.g. the second schema field binds to
                // parameter 2, in step with the column list.
                final Map<String, Integer> parameterIndexMap = indexParameters(schemaFields);
                for (final String field : fields) {
                    String value = nodeMap.get(field);
                    // A field that is missing from this document or holds JSON null binds as SQL
                    // NULL.
                    if (value == null) {
                        preparedStatement.setObject(parameterIndexMap.get(field), value);
                    } else {
                        final String fieldType = schema.get(field);
                        switch (fieldType) {
                            case "BLOB":
                                // The bytes come from the string form in the platform default
                                // charset.
                                preparedStatement.setBinaryStream(parameterIndexMap.get(field),
                                        new ByteArrayInputStream(value.getBytes()));
                                break;
                            case "INTEGER":
                                // parseNumber returns an Integer or a Long. Text that is not a
                                // whole number or boolean throws NumberFormatException, e.g. "1.5"
                                // in a row that was not sampled when another row made the field
                                // INTEGER.
                                Number num = parseNumber(value);
                                Integer index = parameterIndexMap.get(field);
                                if (num instanceof Integer) {
                                    preparedStatement.setInt(index, ((Integer) num));
                                } else if (num instanceof Long) {
                                    preparedStatement.setLong(index, ((Long) num));
                                } else {
                                    throw new DriverException("Invalid number type.");
                                }
                                break;
                            case "REAL":
                                // BigDecimal parses the text exactly, so "1.50" keeps both
                                // decimals.
                                preparedStatement.setBigDecimal(parameterIndexMap.get(field), new BigDecimal(value));
                                break;
                            // An untyped field binds as plain text.
                            case "":
                            case "TEXT":
                                preparedStatement.setString(parameterIndexMap.get(field), value);
                                break;
                            case "JSON":
                                // The value is parsed both as an object and as an array. When the
                                // object form is null, the array form is bound instead, as compact
                                // JSON text.
                                ObjectNode objectNode = JsonSqlUtils.fromJson(value, ObjectNode.class);
                                ArrayNode jsonArray = JsonSqlUtils.fromJson(value, ArrayNode.class);
                                String jsonObject = null;
                                if (objectNode != null) {
                                    jsonObject = objectNode.toString();
                                } else {
                                    jsonObject = jsonArray.toString();
                                }
                                preparedStatement.setString(parameterIndexMap.get(field), jsonObject);
                                break;
                            case "DATETIME":
                                // stored as string
                                preparedStatement.setString(parameterIndexMap.get(field), value);
                                break;
                            default:
                                throw new DriverException("Invalid Datatype found : " + fieldType);
                        }
                    }
                }
                // Adds one batch row per document; nothing is sent until the caller runs
                // executeBatch.
                preparedStatement.addBatch();
            }
            log.debug("Prepared Batch, returning prepared statement.");
            return preparedStatement;
        } catch (SQLException e) {
            final String errorMessage = HttpRequestBuilder.cleanErrorMessage(e.getMessage());
            log.error("An error occurred while preparing Batch inserts. Reason : {}", errorMessage);
            throw new DriverException("An error occurred while preparing Batch inserts. Reason : " + errorMessage);
        }

    }

    /**
     * Maps each field to its 1-based parameter position in iteration order, e.g. [id, name] gives
     * id=1 and name=2.
     */
    private static Map<String, Integer> indexParameters(final Set<String> schemaFields) {
        final Map<String, Integer> fieldIndexMap = new HashMap<>();
        int index = 1;
        for (final String field : schemaFields) {
            fieldIndexMap.put(field, index);
            index++;
        }
        return fieldIndexMap;
    }

    private static Number parseNumber(String jsonValue) {
        // "true" and "false" in any case map to 1 and 0. Other text tries Integer, then Long, e.g.
        // "3000000000" exceeds int and becomes a Long. Non-numeric text throws
        // NumberFormatException.
        if (jsonValue.equalsIgnoreCase(Boolean.TRUE.toString()) || jsonValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
            boolean parsed = Boolean.parseBoolean(jsonValue);
            return parsed ? 1 : 0;
        } else {
            try {
                return Integer.valueOf(jsonValue);
            } catch (NumberFormatException e) {
                return Long.valueOf(jsonValue);
            }
        }
    }

    private static Map<String, String> nodeToMap(final ObjectNode json) {
        final Iterator<Map.Entry<String, JsonNode>> fields = json.fields();
        // Every value is kept as a string, and its SQL type is applied later at bind time.
        final Map<String, String> map = new HashMap<>();
        while (fields.hasNext()) {
            final Map.Entry<String, JsonNode> next = fields.next();
            // Values that JsonSqlUtils.isJson accepts keep their JSON text. Others use asText,
            // e.g. the number 5 becomes "5", and a JSON null stays null, so it binds as NULL.
            final String jsonString = next.getValue().toString();
            if (JsonSqlUtils.isJson(jsonString)) {
                map.put(next.getKey(), jsonString);
            } else {
                map.put(next.getKey(), next.getValue().isNull() ? null : next.getValue().asText());
            }
        }
        return map;
    }


}
