package com.tordetra.apimapper.client.contracts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** The {@code result} of an MCP {@code tools/call}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record McpToolCallResult(
        @JsonProperty("content")           List<JsonNode> content,
        @JsonProperty("structuredContent") JsonNode structuredContent,
        @JsonProperty("isError")           Boolean isError
) {}
