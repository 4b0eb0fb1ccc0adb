/*
 * Enum singleton whose one mapper is built at enum initialization and serves
 * JsonSqlUtils.fromJson.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one ObjectMapper the driver shares.
 */
public enum JsonMapperHolder {
    INSTANCE;

    public final ObjectMapper mapper = new ObjectMapper();
}
