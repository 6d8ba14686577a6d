package com.tordetra.apimapper.client.example;

import com.tordetra.apimapper.client.ApiMapperClient;
import com.tordetra.apimapper.client.ApiMapperClientOptions;
import com.tordetra.apimapper.client.auth.OAuth2ClientCredentialsProvider;
import com.tordetra.apimapper.client.contracts.McpToolCallResult;

import java.util.Map;
import java.util.UUID;

/**
 * Runs the client's jobs against a Runtime (by default the stand-in of stubs/ on http://localhost:8080):
 * system prompt, tools, the event stream, two tool calls, and the end of the session.
 */
public final class ApiMapperExample {

    public static void main(String[] args) throws Exception {
        var baseUrl = args.length > 0 ? args[0] : "http://localhost:8080";

        var oauth = new OAuth2ClientCredentialsProvider.Options();
        oauth.authority = baseUrl; // the token endpoint is found through OIDC discovery
        oauth.clientId = "example-client";
        oauth.clientSecret = "example-secret";

        var options = ApiMapperClientOptions.builder()
                .baseUrl(baseUrl)
                .tenantId(UUID.fromString("6f1c2d3e-4b5a-4c7d-8e9f-0a1b2c3d4e5f"))
                .clientId("example")
                .credentials(new OAuth2ClientCredentialsProvider(oauth))
                .systemPromptResourceUri("apimapper://system-prompt")
                .cacheTools(true)
                .cacheSystemPrompt(true)
                .correlationIdProvider(() -> "example-" + UUID.randomUUID())
                .build();

        try (var client = new ApiMapperClient(options)) {
            System.out.println("System prompt:\n" + client.getSystemPrompt().join());

            System.out.println("Tools:");
            client.getTools().join().forEach(t -> System.out.println("  " + t.name() + ": " + t.description()));

            var listen = client.listen(
                    message -> System.out.println("Stream message: " + message),
                    error -> System.out.println("Stream failed: " + error));
            Thread.sleep(500); // let the stream open: it carries what happens after that

            print("add(2, 3)", client.invokeTool("add", Map.of("a", 2, "b", 3)).join());
            print("divide(1, 0)", client.invokeTool("divide", Map.of("a", 1, "b", 0), "example-divide-1").join());

            Thread.sleep(1_000); // let the stream deliver its messages
            listen.close();
        }
    }

    private static void print(String call, McpToolCallResult result) {
        System.out.println(call + " -> " + result.content().get(0).path("text").asText()
                + " (isError=" + result.isError() + ")");
    }
}
