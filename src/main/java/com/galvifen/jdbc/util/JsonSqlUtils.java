/*
 * Static helpers that turn names and JSON text into what the driver writes into SQLite: mapping
 * its URL prefix onto the SQLite one, stripping and quoting identifiers, and lenient parsing
 * through the shared mapper. Quoting always normalizes first, so a bracketed or backticked name
 * ends up double-quoted exactly once. The JSON helpers answer null or false on text that does not
 * parse, instead of throwing.
 */
package com.galvifen.jdbc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.jdbc.JsonMapperHolder;

/**
 * Names and JSON text as the driver puts them into SQLite. Every table name passes through
 * normalizeTableName, so the table created, filled, emptied and queried is one table.
 */
public final class JsonSqlUtils {

    private JsonSqlUtils() {
        throw new UnsupportedOperationException("Cannot instantiate JsonSqlUtils");
    }

    /**
     * jdbc:hi_sqlite: URLs are the driver's own name for the SQLite connections it opens.
     */
    public static String toSqliteUrl(final String url) {
        // The pattern is anchored at the start, so only a leading prefix changes:
        // "jdbc:hi_sqlite::memory:" gives "jdbc:sqlite::memory:", and other URLs come back
        // unchanged.
        return url.replaceFirst("^jdbc:hi_sqlite:", "jdbc:sqlite:");
    }

    /**
     * Every character that may not stand in a plain SQL identifier becomes "_", e.g.
     * "api.example.com" gives "api_example_com".
     */
    public static String sanitizeName(final String name) {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static String toTableName(final String name) {
        return normalizeTableName(name);
    }

    /**
     * Drops identifier quotes and outer space, and keeps inner space, so "users u" still
     * carries its alias.
     */
    public static String normalizeTableName(final String name) {
        return unquote(name);
    }

    public static String normalizeColumnName(final String name) {
        return unquote(name);
    }

    public static String quoteTableName(final String name) {
        return quoteIdentifier(normalizeTableName(name));
    }

    public static String quoteIdentifier(final String name) {
        // An inner double quote is doubled, so a"b becomes "a""b" and cannot end the identifier
        // early.
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * True for JSON objects and arrays only; scalars and text that does not parse are not JSON
     * here.
     */
    public static boolean isJson(final String text) {
        final JsonNode node = fromJson(text, JsonNode.class);
        // A bare number such as "1" parses to a scalar node and gives false, while "[]" and "{}"
        // give true.
        return node != null && node.isContainerNode();
    }

    /**
     * Null when the text does not parse into the asked type.
     */
    public static <T> T fromJson(final String text, final Class<T> type) {
        try {
            return JsonMapperHolder.INSTANCE.mapper.readValue(text, type);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String unquote(final String name) {
        // Strips double quotes, backticks and square brackets wherever they appear, then trims,
        // e.g. " [users] " gives "users".
        return name.replaceAll("[\"`\\[\\]]", "").trim();
    }
}
