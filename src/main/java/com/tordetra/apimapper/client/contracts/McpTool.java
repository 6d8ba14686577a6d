package com.tordetra.apimapper.client.contracts;

import com.fasterxml.jackson.databind.JsonNode;

/** A tool offered by the Runtime, as listed by {@code tools/list}. */
public record McpTool(String name, String description, JsonNode inputSchema) {
}
