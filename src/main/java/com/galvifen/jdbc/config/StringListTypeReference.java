/*
 * Type token that lets Jackson convert a node into a List of strings.
 */
package com.galvifen.jdbc.config;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

final class StringListTypeReference extends TypeReference<List<String>> {
}
