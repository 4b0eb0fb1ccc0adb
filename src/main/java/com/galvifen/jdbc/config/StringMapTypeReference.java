/*
 * Type token that lets Jackson convert a node into a string-to-string map.
 */
package com.galvifen.jdbc.config;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

final class StringMapTypeReference extends TypeReference<Map<String, String>> {
}
