/*
 * Tests ApiMapperClient against a fresh ApiMapperRuntimeStub, which is started on a free port
 * before each test and stopped after it. Each test builds a client from options() and changes one
 * setting. The first group checks the result of each public operation. The second checks caching,
 * how failures are reported, session recovery and stream handling. Two tests use a minimal
 * HttpServer in place of the stub, to produce answers the stub never sends.
 */
package com.tordetra.apimapper.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.tordetra.apimapper.client.auth.DelegatedBearerCredentialProvider;
import com.tordetra.apimapper.client.auth.OAuth2ClientCredentialsProvider;
import com.tordetra.apimapper.client.contracts.McpTool;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.ApiMapperRuntimeStub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class ApiMapperClientTest {

    private static final UUID TENANT = UUID.fromString("0b7e4a52-3f1d-4c9a-9e21-5d8f6a7b1c30");
    /**
     * The stub accepts this as its extra bearer token, so delegated credentials that return it
     * pass authorization without any token request.
     */
    private static final String TOKEN = "delegated-token";

    private ApiMapperRuntimeStub stub;
    private String baseUrl;

    @BeforeEach
    void startStub() throws Exception {
        // Port 0 lets the system pick a free port; 3600 is the lifetime in seconds of the tokens
        // the stub issues to test-client.
        stub = new ApiMapperRuntimeStub(0, "test-client", "test-secret", 3600, TOKEN);
        baseUrl = stub.start();
    }

    @AfterEach
    void stopStub() {
        // Ends every stub session first, so that open stream handlers return, then stops the
        // server.
        stub.stop();
    }

    /**
     * Returns the builder rather than built options, so that a test can change one setting before
     * calling build.
     */
    private ApiMapperClientOptions.Builder options() {
        return ApiMapperClientOptions.builder()
                .baseUrl(baseUrl)
                .tenantId(TENANT)
                .clientId("billing")
                .credentials(new DelegatedBearerCredentialProvider(() -> TOKEN))
                .systemPromptResourceUri("apimapper://system-prompt");
    }

    private static Throwable failure(CompletableFuture<?> future) {
        // join wraps the future's failure in a CompletionException; the cause is what the client
        // failed with. The test fails if join returns normally.
        return assertThrows(CompletionException.class, future::join).getCause();
    }

    // ── One test a job ───────────────────────────────────────────────────────

    @Test
    void configureRequiresCredentialsAndTargetsTheTenantsClientEndpoint() {
        assertThrows(NullPointerException.class, () -> options().credentials(null).build());

        try (var client = new ApiMapperClient(options().build())) {
            // The stub builds this sentence from the client and tenant segments of the request
            // path, so the prefix shows the request reached /runtime/{TENANT}/billing/mcp.
            assertTrue(client.getSystemPrompt().join().startsWith(
                    "You are the assistant of client billing in tenant " + TENANT + "."));
        }
    }

    @Test
    void systemPromptJoinsAllContentsAndIsNullWithoutUri() {
        try (var client = new ApiMapperClient(options().build());
             var noPrompt = new ApiMapperClient(options().systemPromptResourceUri(null).build())) {
            // The stub returns two contents, and the client's result holds them separated by a
            // blank line.
            assertEquals("You are the assistant of client billing in tenant " + TENANT + ".\n\n"
                    + "Tools you can call: add, divide, upper.", client.getSystemPrompt().join());
            // Without a URI the prompt completes with null instead of failing.
            assertNull(noPrompt.getSystemPrompt().join());
        }
    }

    @Test
    void getToolsFollowsEveryPage() {
        try (var client = new ApiMapperClient(options().build())) {
            var tools = client.getTools().join();
            // The stub pages two tools at a time. Page one holds add and divide with nextCursor
            // "2", and page two holds upper with no cursor, so all three names appear only if the
            // cursor is followed.
            assertEquals(List.of("add", "divide", "upper"), tools.stream().map(McpTool::name).toList());
            assertEquals("Turns a text into upper case.", tools.get(2).description());
            // inputSchema stays a JSON tree; the stub's tool() gives upper's text argument the
            // type string.
            assertEquals("string", tools.get(2).inputSchema().path("properties").path("text").path("type").asText());
        }
    }

    @Test
    void invokeToolReadsTheResultAndPrefersTheExplicitCorrelationId() {
        var provided = new AtomicInteger();
        try (var client = new ApiMapperClient(options()
                .correlationIdProvider(() -> "provided-" + provided.incrementAndGet()).build())) {
            var sum = client.invokeTool("add", Map.of("a", 2, "b", 3)).join();
            // The stub adds 2 and 3 as doubles, so the text is "5.0", not "5".
            assertEquals("5.0", sum.content().get(0).path("text").asText());
            assertEquals(5.0, sum.structuredContent().path("result").asDouble());
            // isError is a Boolean, so comparing with Boolean.FALSE also fails on null.
            assertEquals(Boolean.FALSE, sum.isError());

            var before = provided.get();
            // Dividing by zero gives an isError result from the stub, not a JSON-RPC error.
            var quotient = client.invokeTool("divide", Map.of("a", 1, "b", 0), "explicit-1").join();
            assertEquals(Boolean.TRUE, quotient.isError());
            // The counter is unchanged, so the explicit id was used and the provider was not
            // asked.
            assertEquals(before, provided.get());
        }
    }

    @Test
    void listenDeliversTheStreamsMessagesUntilClosed() throws Exception {
        // The queue lets the test wait, with a timeout, for messages that arrive on the stream's
        // thread.
        var messages = new LinkedBlockingQueue<JsonNode>();
        try (var client = new ApiMapperClient(options().build());
             var handle = client.listen(messages::add)) {
            JsonNode message = null;
            // The stream carries only what happens after it opens: call until it has.
            for (var i = 0; i < 50 && message == null; i++) {
                // Each call makes the stub log a notifications/message. A stream opened without
                // Last-Event-ID starts at the log's current size and misses the earlier ones.
                client.invokeTool("upper", Map.of("text", "hi")).join();
                message = messages.poll(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull(message);
            assertEquals("notifications/message", message.path("method").asText());
            assertEquals("upper", message.path("params").path("data").path("tool").asText());
            // Receiving a message does not stop the handle; it runs until it is closed.
            assertTrue(handle.isRunning());
        }
    }

    @Test
    void sessionIsKeptAndEndedByCloseSessionAndClose() {
        // Not in try-with-resources, because the effect of close() is asserted at the end.
        var client = new ApiMapperClient(options().build());
        client.getTools().join();
        client.getSystemPrompt().join();
        // Both calls share one session: the first call initializes it and the second reuses it.
        assertEquals(1, stub.sessionCount());

        client.closeSession().join();
        // closeSession sends DELETE, which removes the session from the stub's map.
        assertEquals(0, stub.sessionCount());

        client.getTools().join();
        // The next call after closeSession initializes a new session.
        assertEquals(1, stub.sessionCount());
        client.close();
        assertEquals(0, stub.sessionCount());
    }

    @Test
    void delegatedTokenSignsEveryRequest() {
        var asked = new AtomicInteger();
        try (var client = new ApiMapperClient(options()
                .credentials(new DelegatedBearerCredentialProvider(() -> {
                    asked.incrementAndGet();
                    return TOKEN;
                })).build())) {
            client.getTools().join();
            // initialize, notifications/initialized, two tools/list pages
            assertEquals(4, asked.get());
        }
    }

    @Test
    void oauth2ClientCredentialsSignRequests() {
        var oauth = new OAuth2ClientCredentialsProvider.Options();
        // Giving the endpoint directly skips discovery; the stub issues tokens only for
        // test-client with test-secret.
        oauth.tokenEndpoint = baseUrl + "/oauth2/token";
        oauth.clientId = "test-client";
        oauth.clientSecret = "test-secret";
        try (var client = new ApiMapperClient(options().credentials(new OAuth2ClientCredentialsProvider(oauth)).build())) {
            // The stub answers 401 to tokens it did not issue, so three tools mean the issued
            // token was accepted on every page.
            assertEquals(3, client.getTools().join().size());
        }
    }

    // ── The rules the jobs rest on ───────────────────────────────────────────

    @Test
    void cachesServeRepeatedCallsWhenEnabledAndResetSessionClearsThem() {
        try (var cached = new ApiMapperClient(options().cacheTools(true).cacheSystemPrompt(true).build());
             var uncached = new ApiMapperClient(options().build())) {
            var tools = cached.getTools().join();
            var prompt = cached.getSystemPrompt().join();
            // assertSame requires the very same object, which only a cache can return.
            assertSame(tools, cached.getTools().join());
            assertSame(prompt, cached.getSystemPrompt().join());

            cached.resetSession();
            // resetSession drops both cached values, so the next calls fetch again.
            assertNotSame(tools, cached.getTools().join());
            assertNotSame(prompt, cached.getSystemPrompt().join());

            // Without the cache flags, every call fetches a new list.
            assertNotSame(uncached.getTools().join(), uncached.getTools().join());
        }
    }

    @Test
    void failuresCarryTheJsonRpcCodeOrTheHttpStatus() {
        try (var client = new ApiMapperClient(options().build());
             var otherUri = new ApiMapperClient(options().systemPromptResourceUri("apimapper://nothing").build());
             var badToken = new ApiMapperClient(options()
                     .credentials(new DelegatedBearerCredentialProvider(() -> "wrong")).build())) {
            // The stub raises -32602 for an unknown tool. The exception carries the method name
            // and the code as a string.
            var unknownTool = (ApiMapperRequestException) failure(client.invokeTool("nope", Map.of()));
            assertEquals("tools/call", unknownTool.method());
            assertEquals("-32602", unknownTool.jsonRpcErrorCode());

            var unknownResource = (ApiMapperRequestException) failure(otherUri.getSystemPrompt());
            // Any resource URI other than the system prompt gives -32002 from the stub.
            assertEquals("-32002", unknownResource.jsonRpcErrorCode());

            var unauthorized = (ApiMapperRequestException) failure(badToken.getTools());
            assertEquals("initialize", unauthorized.method());
            // "wrong" is neither issued nor the extra token, so the very first request,
            // initialize, gets 401. The exception carries the HTTP status and the method name.
            assertEquals(401, unauthorized.statusCode());
        }
    }

    @Test
    void sessionUnknownToTheRuntimeIsInitializedAgainAndTheCallRetried() throws Exception {
        try (var client = new ApiMapperClient(options().build())) {
            // Opens a session on the first stub.
            client.getTools().join();

            stub.stop();
            // The new stub reuses the port but starts with an empty session map, so it answers the
            // client's old session id with 404.
            stub = new ApiMapperRuntimeStub(URI.create(baseUrl).getPort(), "test-client", "test-secret", 3600, TOKEN);
            stub.start();

            assertEquals(Boolean.FALSE, client.invokeTool("add", Map.of("a", 1, "b", 1)).join().isError());
            // The call succeeds and the new stub has exactly one session, so the client
            // initialized once and repeated the call.
            assertEquals(1, stub.sessionCount());
        }
    }

    @Test
    void secondStreamOnOneSessionIsReportedToOnError() throws Exception {
        // Completed by whichever listener reports an error first.
        var error = new CompletableFuture<Throwable>();
        try (var client = new ApiMapperClient(options().build());
             var first = client.listen(m -> { }, error::complete);
             var second = client.listen(m -> { }, error::complete)) {
            var reported = error.get(5, TimeUnit.SECONDS);
            assertInstanceOf(ApiMapperClient.McpStreamException.class, reported);
            assertTrue(reported.getMessage().contains("HTTP 409"), reported.getMessage());
        }
    }

    @Test
    void streamAnsweredWithAnErrorStatusLetsGoOfItsConnection() throws Exception {
        var released = new CompletableFuture<Void>();
        // Each exchange runs on its own virtual thread, so the slow GET does not hold up the
        // client's other requests.
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", ex -> {
            var request = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (request.contains("\"initialize\"")) {
                // Initialize is answered without an MCP-Session-Id header.
                var answer = "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":{}}".getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            } else if (ex.getRequestMethod().equals("GET")) {
                // A 500 whose body goes on until the client lets go of the connection.
                ex.sendResponseHeaders(500, 0);
                try {
                    // About three seconds of writes at most. If the client never lets go, released
                    // stays incomplete and the get below times out.
                    for (var i = 0; i < 60; i++) {
                        ex.getResponseBody().write("unavailable\n".getBytes(UTF_8));
                        ex.getResponseBody().flush();
                        Thread.sleep(50);
                    }
                } catch (IOException e) {
                    // The write fails once the client has closed the connection.
                    released.complete(null);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // Length -1 sends no body; this answers the client's other requests, such as
                // notifications.
                ex.sendResponseHeaders(202, -1);
            }
            ex.close();
        });
        server.start();
        try (var client = new ApiMapperClient(options()
                .baseUrl("http://localhost:" + server.getAddress().getPort()).build());
             var handle = client.listen(m -> { })) {
            // Passes only if the client drops the 500 response's connection within three seconds,
            // while the handle is still open.
            released.get(3, TimeUnit.SECONDS);
        } finally {
            // Stopped in finally so the port is freed even when the test fails.
            server.stop(0);
        }
    }

    /** The event-stream branches the stand-in never takes, against the smallest server that takes them. */
    @Test
    void eventStreamAnswerResumesAfterAPrimingEventAndFailsWithoutAMessageOrAWayToResume() throws Exception {
        // Records the Last-Event-ID header of each GET, that is, each resumption.
        var resumedWith = new ArrayList<String>();
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            var request = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            var contentType = "text/event-stream";
            String answer;
            if (ex.getRequestMethod().equals("GET")) {
                resumedWith.add(ex.getRequestHeaders().getFirst("Last-Event-ID"));
                // The resumed stream carries the awaited result, a message with isError false.
                answer = "event: message\ndata: {\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":{\"isError\":false}}\n\n";
            } else if (request.contains("\"initialize\"")) {
                contentType = "application/json";
                answer = "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":{}}";
            } else if (!request.contains("\"id\"")) {
                // Requests without an id, which are notifications, get a 202 with no body.
                answer = null;
            } else if (request.contains("\"resume\"")) {
                // A priming event has id 7 and empty data, and then the body ends with no message,
                // so the client has to resume with a GET.
                answer = "id: 7\ndata:\n\n";
            } else {
                // No message the client can read and no event id to resume from.
                answer = "data: not a message\n\n";
            }
            ex.getResponseHeaders().set("MCP-Session-Id", "s1");
            ex.getResponseHeaders().set("Content-Type", contentType);
            // All answers are ASCII, so the character count equals the byte count.
            ex.sendResponseHeaders(answer == null ? 202 : 200, answer == null ? -1 : answer.length());
            try (var out = ex.getResponseBody()) {
                out.write(answer == null ? new byte[0] : answer.getBytes(UTF_8));
            }
        });
        server.start();
        try (var client = new ApiMapperClient(options()
                .baseUrl("http://localhost:" + server.getAddress().getPort()).build())) {
            assertEquals(Boolean.FALSE, client.invokeTool("resume", Map.of()).join().isError());
            // Exactly one GET, and it carried the priming event's id "7".
            assertEquals(List.of("7"), resumedWith);

            // The broken answer ends with no message and no way to resume, so the call fails with
            // McpStreamException.
            assertInstanceOf(ApiMapperClient.McpStreamException.class, failure(client.invokeTool("broken", Map.of())));
        } finally {
            server.stop(0);
        }
    }
}
