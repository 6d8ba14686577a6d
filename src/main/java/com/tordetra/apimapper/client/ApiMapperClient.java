package com.tordetra.apimapper.client;

import com.tordetra.apimapper.client.contracts.McpTool;
import com.tordetra.apimapper.client.contracts.McpToolCallResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON-RPC MCP client for ApiMapper Runtime.
 *
 * Implements the MCP 2025-11-25 Streamable HTTP transport:
 * - POST /mcp for JSON-RPC requests/notifications
 * - GET /mcp for the standalone SSE stream ({@link #listen})
 * - DELETE /mcp for session termination
 * - SSE response handling and resumption via Last-Event-ID
 * - MCP-Session-Id and per-request correlation headers round-tripped
 */
public final class ApiMapperClient implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ApiMapperClient.class);

    private static final String MCP_PROTOCOL_VERSION = "2025-11-25";
    private static final String CORRELATION_ID_HEADER = "X-Correlation-Id";
    private static final String EXTERNAL_CORRELATION_ID_HEADER = "X-External-Correlation-Id";
    private static final String JSONRPC_VERSION = "2.0";

    /** Maximum consecutive transient stream failures before {@link #listen} gives up. */
    private static final int LISTEN_MAX_CONSECUTIVE_FAILURES = 5;

    /** Delay between standalone stream reconnection attempts. */
    private static final long LISTEN_RETRY_DELAY_MILLIS = 1_000;

    private final ApiMapperClientOptions opts;
    private final HttpClient http;
    private final ObjectMapper mapper;
    private final ExecutorService executor;
    private final ReentrantLock initLock = new ReentrantLock();
    private final URI mcpUri;

    private volatile String sessionId;
    private volatile boolean initialized;
    private volatile List<McpTool> cachedTools;
    private volatile String cachedSystemPrompt;
    private volatile boolean systemPromptFetched;

    public ApiMapperClient(ApiMapperClientOptions opts) {
        this.opts = opts;
        this.mapper = new ObjectMapper();
        // The virtual-thread executor also backs HttpClient callbacks, so the blocking join()
        // calls in ensureInitialized and the listen loop park virtual threads.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.http = HttpClient.newBuilder()
                .executor(executor)
                .build();
        // stripTrailing removes whitespace only, not slashes. For example, base "x", tenant "t"
        // and client "c" give "x/runtime/t/c/mcp".
        this.mcpUri = URI.create(opts.baseUrl().stripTrailing()
                + "/runtime/" + opts.tenantId() + "/" + opts.clientId() + "/mcp");
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Fetches the configured system prompt via a single {@code resources/read} call.
     * The result is optionally cached (controlled by {@link ApiMapperClientOptions#cacheSystemPrompt()}).
     *
     * @return text of all returned resource contents joined by {@code "\n\n"}; or
     *         {@code null} if no {@code systemPromptResourceUri} is configured or the
     *         resource produced no content.
     */
    public CompletableFuture<String> getSystemPrompt() {
        if (opts.systemPromptResourceUri() == null) {
            return CompletableFuture.completedFuture(null);
        }

        // A separate flag is needed because null is a valid cached prompt. A cached "no content"
        // must not trigger a refetch.
        if (opts.cacheSystemPrompt() && systemPromptFetched) {
            log.debug("System prompt returned from cache.");
            return CompletableFuture.completedFuture(cachedSystemPrompt);
        }

        log.debug("Fetching system prompt from resource '{}'.", opts.systemPromptResourceUri());
        return send("resources/read", mapper.createObjectNode()
                        .put("uri", opts.systemPromptResourceUri()))
                .thenApply(result -> {
                    // A parse failure still marks the prompt as fetched. With caching on, later
                    // calls return the stored value without retrying.
                    if (result == null) {
                        systemPromptFetched = true;
                        return null;
                    }

                    var sb = new StringBuilder();
                    result.path("contents").forEach(c -> {
                        var text = c.path("text").asText("").strip();
                        if (!text.isEmpty()) {
                            // Blank entries are skipped and the rest are stripped. For example,
                            // texts "  A ", "" and "B" give "A\n\nB".
                            if (!sb.isEmpty()) sb.append("\n\n");
                            sb.append(text);
                        }
                    });

                    // An all-blank result is stored as null, not as an empty string.
                    cachedSystemPrompt = sb.isEmpty() ? null : sb.toString();
                    systemPromptFetched = true;
                    log.info("System prompt fetched ({} chars).",
                            cachedSystemPrompt != null ? cachedSystemPrompt.length() : 0);
                    return cachedSystemPrompt;
                });
    }

    /**
     * Lists all tools with automatic cursor-based pagination.
     * Results are cached after the first successful call when
     * {@link ApiMapperClientOptions#cacheTools()} is enabled.
     */
    public CompletableFuture<List<McpTool>> getTools() {
        if (opts.cacheTools() && cachedTools != null) {
            log.debug("Tool list returned from cache ({} tools).", cachedTools.size());
            return CompletableFuture.completedFuture(cachedTools);
        }

        log.debug("Fetching tool list from Runtime.");
        return fetchAllTools(null, new ArrayList<>(), 0);
    }

    /** Fetches one page of tools into {@code acc} and follows {@code nextCursor} until exhausted. */
    private CompletableFuture<List<McpTool>> fetchAllTools(String cursor, List<McpTool> acc, int page) {
        var params = mapper.createObjectNode();
        if (cursor != null) {
            params.put("cursor", cursor);
        }

        return send("tools/list", params)
                .thenCompose(result -> {
                    if (result == null) {
                        log.warn("tools/list returned no result on page {}.", page);
                        return CompletableFuture.<List<McpTool>>failedFuture(new ApiMapperRequestException("tools/list",
                                "MCP request 'tools/list' returned no result on page " + page + "."));
                    }

                    result.path("tools").forEach(t -> acc.add(new McpTool(
                            t.path("name").asText(),
                            t.has("description") ? t.path("description").asText(null) : null,
                            t.path("inputSchema"))));

                    // A missing or empty nextCursor ends pagination. acc is shared across pages,
                    // so results accumulate in page order.
                    var next = result.path("nextCursor").asText(null);
                    if (next != null && !next.isEmpty()) {
                        return fetchAllTools(next, acc, page + 1);
                    }

                    // Stored even when cacheTools is off. It is read back only when caching is
                    // enabled. List.copyOf gives callers an unmodifiable list.
                    cachedTools = List.copyOf(acc);
                    log.info("Loaded {} tools from Runtime.", cachedTools.size());
                    return CompletableFuture.completedFuture(cachedTools);
                });
    }

    /** Invokes a tool by name with the given arguments map. */
    public CompletableFuture<McpToolCallResult> invokeTool(String toolName, Map<String, Object> arguments) {
        return invokeTool(toolName, arguments, null);
    }

    /**
     * Invokes a tool by name, sending a per-request correlation ID.
     * <p>
     * {@code correlationId} takes precedence over
     * {@link ApiMapperClientOptions#correlationIdProvider() correlationIdProvider};
     * when both are {@code null} or blank, no correlation header is sent.
     */
    public CompletableFuture<McpToolCallResult> invokeTool(String toolName, Map<String, Object> arguments,
                                                           String correlationId) {
        log.debug("Invoking tool '{}'.", toolName);

        var params = mapper.createObjectNode()
                .put("name", toolName);
        if (arguments != null) {
            params.set("arguments", mapper.valueToTree(arguments));
        }

        return send("tools/call", params, correlationId)
                .thenApply(result -> {
                    if (result == null) return null;
                    try {
                        var callResult = mapper.treeToValue(result, McpToolCallResult.class);
                        // isError may be null. Only an explicit TRUE logs a warning.
                        if (Boolean.TRUE.equals(callResult != null ? callResult.isError() : null)) {
                            log.warn("Tool '{}' returned isError=true.", toolName);
                        } else {
                            log.debug("Tool '{}' invoked successfully.", toolName);
                        }
                        return callResult;
                    } catch (Exception e) {
                        log.warn("Failed to deserialize tool '{}' result: {}.", toolName, e.getMessage());
                        return null;
                    }
                });
    }

    /**
     * Resets the MCP session associated with this client.
     * Call after certain error responses to force re-initialization on the next request.
     */
    public void resetSession() {
        sessionId = null;
        initialized = false;
        cachedTools = null;
        cachedSystemPrompt = null;
        systemPromptFetched = false;
        log.info("ApiMapper client session reset.");
    }

    /**
     * Terminates the current MCP session.
     * Failures are logged without throwing.
     */
    public CompletableFuture<Void> closeSession() {
        var sid = sessionId;
        if (sid == null) {
            return CompletableFuture.completedFuture(null);
        }

        log.debug("Closing MCP session '{}'.", sid);
        return CompletableFuture.supplyAsync(() -> {
                    var builder = HttpRequest.newBuilder()
                            .uri(mcpUri)
                            .header("Mcp-Session-Id", sid)
                            .header("MCP-Protocol-Version", MCP_PROTOCOL_VERSION)
                            .DELETE();
                    opts.credentials().enrich(builder);
                    return builder.build();
                }, executor)
                .thenCompose(req -> http.sendAsync(req, HttpResponse.BodyHandlers.discarding()))
                .handle((res, ex) -> {
                    if (ex != null) {
                        log.warn("Failed to close MCP session '{}': {}.", sid, ex.getMessage());
                    } else if (res.statusCode() == 204 || res.statusCode() == 404) {
                        log.debug("MCP session '{}' closed (HTTP {}).", sid, res.statusCode());
                    } else {
                        log.warn("MCP session '{}' close returned unexpected HTTP {}.", sid, res.statusCode());
                    }
                    clearSessionState();
                    return null;
                });
    }

    // ── Standalone SSE stream (GET) ──────────────────────────────────────────

    /**
     * Handle to a standalone {@code GET /mcp} stream, returned by {@link #listen}.
     * Calling {@link #close()} stops the internal loop.
     */
    public interface ListenHandle extends AutoCloseable {

        /** Returns {@code true} if the internal listen loop is currently active. */
        boolean isRunning();

        /** Stops the internal loop. Fire-and-forget: does not block waiting for the task to terminate. */
        @Override
        void close();
    }

    /**
     * Thrown in one of two situations:
     * <ul>
     *   <li><b>Fatal:</b> the Runtime returns HTTP 404 or 409 on the standalone GET stream.
     *       The stream is not retried.</li>
     *   <li><b>Retry exhaustion:</b> too many consecutive transient stream failures (any failure
     *       other than a fatal case) occurred since the last successful connection attempt.</li>
     * </ul>
     * Also used when an SSE response or its resumption produces no usable message frame.
     */
    public static final class McpStreamException extends RuntimeException {
        public McpStreamException(String message) {
            super(message);
        }

        public McpStreamException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Opens the standalone {@code GET /mcp} SSE stream and delivers incoming JSON-RPC
     * messages to {@code onMessage} until the handle is closed.
     * <p>
     * The returned {@link ListenHandle#isRunning() isRunning()} stays {@code true} for
     * the lifetime of the internal loop. On a transient failure the loop reconnects
     * after a short, fixed delay. The loop gives up and reports via {@code onError}
     * in any of these cases:
     * <ul>
     *   <li><b>Initialization failure:</b> the MCP session could not be initialized.</li>
     *   <li><b>Fatal (no retry):</b> HTTP 404 or 409 from the Runtime.</li>
     *   <li><b>Retry exhaustion:</b> more than {@value #LISTEN_MAX_CONSECUTIVE_FAILURES} consecutive
     *       transient failures since the last successful connection attempt.</li>
     * </ul>
     * A successful connection resets the consecutive-failure counter. The loop is stopped
     * by closing the returned handle.
     *
     * @param onMessage invoked for each JSON-RPC message received on the standalone stream
     * @param onError   invoked at most once, with the failure, if the loop gives up; may be {@code null}
     */
    public ListenHandle listen(Consumer<JsonNode> onMessage, Consumer<Throwable> onError) {
        Objects.requireNonNull(onMessage, "onMessage");
        var stopRequested = new AtomicBoolean(false);
        var running = new AtomicBoolean(true);

        var task = executor.submit(() -> runListenLoop(onMessage, onError, stopRequested, running));

        return new ListenHandle() {
            @Override
            public boolean isRunning() {
                return running.get();
            }

            @Override
            public void close() {
                stopRequested.set(true);
                // cancel(true) interrupts the worker, which ends a pending Thread.sleep.
                // stopRequested is still needed because the line loop checks it between lines and
                // between connections.
                task.cancel(true);
            }
        };
    }

    /** Convenience overload that does not produce an error callback. */
    public ListenHandle listen(Consumer<JsonNode> onMessage) {
        return listen(onMessage, null);
    }

    /**
     * Internal loop for the standalone stream: connects, drains one lifetime of the
     * stream, and reconnects; transient failures are retried after a fixed delay.
     * Gives up and reports via {@code onError} either on a fatal condition (404/409)
     * or after more than {@value #LISTEN_MAX_CONSECUTIVE_FAILURES} consecutive failures with no
     * successful connection in between.
     */
    private void runListenLoop(Consumer<JsonNode> onMessage,
                               Consumer<Throwable> onError,
                               AtomicBoolean stopRequested,
                               AtomicBoolean running) {
        // Ensure the session exists before the first GET: if Initialize issued a session
        // id, the standalone stream must carry it. join() runs on this worker thread.
        try {
            // join() wraps a failed initialization in a CompletionException. That wrapper is what
            // onError receives.
            ensureInitialized().join();
        } catch (Exception e) {
            running.set(false);
            if (onError != null) {
                onError.accept(e);
            }
            return;
        }

        // Last-Event-ID reset: null on the very first GET; overwritten by the id of the
        // last frame actually received before each reconnect (if the stream sent one).
        String lastEventId = null;
        var consecutiveFailures = 0;

        while (!stopRequested.get()) {
            try {
                HttpResponse<Stream<String>> res = buildGetRequest(lastEventId)
                        .thenCompose(req -> http.sendAsync(req, HttpResponse.BodyHandlers.ofLines()))
                        .join();

                if (res.statusCode() < 200 || res.statusCode() >= 300) {
                    // The line stream holds the connection open, so it is closed before either the
                    // fatal throw or the transient throw below.
                    res.body().close(); // release the connection before giving up or retrying
                }
                // McpStreamException extends RuntimeException, so the catch for it below must stay
                // ahead of the generic Exception catch. Otherwise 404 and 409 would be counted and
                // retried like transient faults.
                if (res.statusCode() == 404 || res.statusCode() == 409) {
                    // Fatal: give up without touching the failure counter.
                    throw new McpStreamException(
                            "GET /mcp standalone stream failed with HTTP " + res.statusCode() + "; not retrying.");
                }
                if (res.statusCode() < 200 || res.statusCode() >= 300) {
                    throw new RuntimeException(
                            "GET /mcp standalone stream failed with HTTP " + res.statusCode() + ".");
                }

                captureSession(res);
                // The counter resets as soon as a 2xx arrives, before any frame is read. A stream
                // that ends normally reconnects immediately, with no delay and without counting as
                // a failure.
                consecutiveFailures = 0; // a successful connection resets the failure count

                var parser = new SseFrameParser();
                try (Stream<String> lines = res.body()) {
                    var it = lines.iterator();
                    while (!stopRequested.get() && it.hasNext()) {
                        var frame = parser.acceptLine(it.next());
                        if (frame == null) {
                            continue; // incomplete frame, comment, or blank line
                        }
                        if (frame.id() != null) {
                            // The id is recorded from every frame, not only messages, so a priming
                            // frame's id is sent as Last-Event-ID on the next reconnect.
                            lastEventId = frame.id();
                        }
                        if (isMessage(frame)) {
                            try {
                                onMessage.accept(mapper.readTree(frame.data()));
                            } catch (Exception e) {
                                log.warn("Failed to parse standalone MCP stream message: {}.", e.getMessage());
                            }
                        }
                    }
                }
                // The stream closed normally. Loop and reconnect immediately,
                // sending Last-Event-ID if the server provided one.
            } catch (McpStreamException fatal) {
                // Fatal HTTP status: deliver to onError and stop, without retrying.
                running.set(false);
                if (onError != null) {
                    onError.accept(fatal);
                }
                return;
            } catch (Exception transientFault) {
                consecutiveFailures++;
                // With a limit of 5, failures 1 to 5 each sleep 1 second and reconnect. The 6th
                // consecutive failure reports to onError and stops.
                if (consecutiveFailures > LISTEN_MAX_CONSECUTIVE_FAILURES) {
                    running.set(false);
                    if (onError != null) {
                        onError.accept(new McpStreamException(
                                "Standalone MCP stream failed after "
                                        + LISTEN_MAX_CONSECUTIVE_FAILURES + " consecutive attempts.",
                                transientFault));
                    }
                    return;
                }
                log.debug("Standalone MCP stream reconnect attempt {} after transient failure: {}.",
                        consecutiveFailures, transientFault.getMessage());
                // Reconnect after a short, fixed delay.
                try {
                    // An interrupt, for example from ListenHandle.close(), ends the loop without
                    // calling onError.
                    Thread.sleep(LISTEN_RETRY_DELAY_MILLIS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    running.set(false);
                    return;
                }
            }
        }
        running.set(false);
    }

    @Override
    public void close() {
        try {
            // The wait for the DELETE is bounded at 5 seconds. A timeout is logged, and the
            // executor is shut down either way.
            closeSession()
                    .orTimeout(5, TimeUnit.SECONDS)
                    .join();
        } catch (Exception e) {
            log.warn("Error while closing MCP session: {}.", e.getMessage());
        } finally {
            // shutdown() does not interrupt tasks already running, such as a listen loop. Those
            // stop through their own handle.
            executor.shutdown();
        }
    }

    // ── JSON-RPC transport ───────────────────────────────────────────────────

    private CompletableFuture<JsonNode> send(String method, JsonNode params) {
        return send(method, params, null);
    }

    private CompletableFuture<JsonNode> send(String method, JsonNode params, String correlationId) {
        return ensureInitialized()
                .thenCompose(ignored -> sendCore(method, params, false, correlationId));
    }

    private CompletableFuture<Void> ensureInitialized() {
        if (initialized) {
            return CompletableFuture.completedFuture(null);
        }

        // Double-checked under initLock. Concurrent first callers queue on the lock and return at
        // the second check. initialized becomes true only after both the initialize request and
        // the initialized notification complete.
        return CompletableFuture.runAsync(() -> {
            initLock.lock();
            try {
                if (initialized) {
                    return;
                }

                log.debug("Sending MCP initialize handshake.");
                var initParams = mapper.createObjectNode()
                        .put("protocolVersion", MCP_PROTOCOL_VERSION);
                initParams.putObject("capabilities");
                initParams.putObject("clientInfo")
                        .put("name", opts.clientName())
                        .put("version", opts.clientVersion());

                // skipInit is true so a 404 here never reaches the re-initialize branch. That
                // branch calls ensureInitialized, which would wait on initLock from another
                // executor thread while this thread holds the lock and blocks in join(), so
                // neither could proceed.
                var result = sendCore("initialize", initParams, true).join();
                if (result == null) {
                    throw new RuntimeException("MCP initialize failed.");
                }
                // sendNotification logs HTTP errors and completes normally, so only transport
                // exceptions here abort initialization.
                sendNotification("notifications/initialized").join();
                initialized = true;
                log.info("MCP session initialized (session: {}).",
                        sessionId != null ? sessionId : "none");
            } finally {
                initLock.unlock();
            }
        }, executor);
    }

    private CompletableFuture<JsonNode> sendCore(String method, JsonNode params, boolean skipInit) {
        return sendCore(method, params, skipInit, null, false);
    }

    private CompletableFuture<JsonNode> sendCore(String method, JsonNode params, boolean skipInit,
                                                 String correlationId) {
        return sendCore(method, params, skipInit, correlationId, false);
    }

    private CompletableFuture<JsonNode> sendCore(String method, JsonNode params, boolean skipInit,
                                                 String correlationId, boolean isSessionRetry) {
        var envelope = mapper.createObjectNode()
                .put("jsonrpc", JSONRPC_VERSION)
                .put("id", UUID.randomUUID().toString())
                .put("method", method);

        if (params != null) {
            envelope.set("params", params);
        }

        // Resolved once per attempt. A session retry resolves again, so a provider may yield a
        // different id on the retried request.
        var sentCorrelationId = resolveCorrelationId(correlationId);
        // Captured before sending because captureSession may overwrite sessionId when the response
        // arrives. The 404 check needs the id that was actually sent.
        var sessionIdSent = sessionId;

        return buildRequest(envelope, sentCorrelationId)
                .thenCompose(req -> http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                        .thenCompose(res -> {
                            // Runs before the status check, so a session id header on an error
                            // response is still adopted.
                            captureSession(res);
                            warnIfCorrelationIdRejected(res, sentCorrelationId);

                            if (res.statusCode() >= 200 && res.statusCode() < 300) {
                                return parseMcpResponseBody(method, res);
                            }

                            // The retry happens once only. isSessionRetry stops a second 404 from
                            // looping. sessionIdSent was taken before the request, so a 404 to a
                            // request that carried no session id fails straight away.
                            if (res.statusCode() == 404 && !skipInit && !isSessionRetry && sessionIdSent != null) {
                                log.info("MCP session '{}' was rejected as unknown or expired; "
                                        + "re-initializing and retrying '{}' once.", sessionIdSent, method);
                                // This clears only the session id and the initialized flag. Cached
                                // tools and system prompt survive, unlike resetSession().
                                clearSessionState();
                                return ensureInitialized()
                                        .thenCompose(ignored -> sendCore(method, params, false, correlationId, true));
                            }

                            log.warn("MCP request '{}' failed with HTTP {}.", method, res.statusCode());
                            return CompletableFuture.failedFuture(
                                    new ApiMapperRequestException(method, res.statusCode()));
                        }));
    }

    private void clearSessionState() {
        sessionId = null;
        initialized = false;
    }

    private CompletableFuture<JsonNode> parseMcpResponseBody(String method, HttpResponse<String> res) {
        var contentType = res.headers().firstValue("Content-Type").orElse("");
        try {
            if (contentType.toLowerCase(Locale.ROOT).contains("text/event-stream")) {
                return handleSseResponse(method, res.body());
            }
            return CompletableFuture.completedFuture(extractResult(method, mapper.readTree(res.body())));
        } catch (ApiMapperRequestException e) {
            return CompletableFuture.failedFuture(e);
        } catch (Exception e) {
            // Malformed bodies complete with null rather than failing. Callers each decide what
            // null means: tools/list fails, tools/call returns null, initialize throws, and the
            // system prompt is marked fetched.
            log.warn("Failed to parse MCP response for '{}': {}.", method, e.getMessage());
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Parses an SSE response body on a POST, accepting only the FIRST frame that looks
     * like a real message (an {@code event: message} frame carrying data). Trailing frames
     * (e.g. a {@code done} signal, or later messages in the same stream) are ignored —
     * only the first message is used as the result.
     */
    private CompletableFuture<JsonNode> handleSseResponse(String method, String body) {
        // Holds the id of the last priming frame seen before the first message frame. Only that
        // value is used for resumption.
        String capturedLastEventId = null;
        for (SseFrame frame : parseSseFrames(body)) {
            if (isPriming(frame)) {
                capturedLastEventId = frame.id();
                continue;
            }
            if (isMessage(frame)) {
                try {
                    return CompletableFuture.completedFuture(extractResult(method, mapper.readTree(frame.data())));
                } catch (ApiMapperRequestException e) {
                    return CompletableFuture.failedFuture(e);
                } catch (Exception e) {
                    log.warn("Failed to parse SSE message frame for '{}': {}.", method, e.getMessage());
                    return CompletableFuture.completedFuture(null);
                }
            }
        }

        // The body ended without a message frame: resume the stream once with Last-Event-ID.
        if (sessionId != null && capturedLastEventId != null) {
            log.debug("SSE response for '{}' had no message frame; attempting one resumption with Last-Event-ID={}.",
                    method, capturedLastEventId);
            return resumeStream(method, capturedLastEventId);
        }

        return CompletableFuture.failedFuture(new McpStreamException(
                "SSE response for '" + method + "' produced no message frame and no resumption was possible "
                        + "(missing session id or Last-Event-ID)."));
    }

    /**
     * Resumes an SSE response with a single GET carrying {@code Last-Event-ID}. Unlike
     * {@link #listen}, this path does NOT retry: any failure it detects (non-2xx status,
     * unparsable message, or no message frame in the resumed body) surfaces immediately
     * as a {@link McpStreamException}. Only the first returned message frame is consumed.
     */
    private CompletableFuture<JsonNode> resumeStream(String method, String lastEventId) {
        return buildGetRequest(lastEventId)
                .thenCompose(req -> http.sendAsync(req, HttpResponse.BodyHandlers.ofString()))
                .thenCompose(res -> {
                    captureSession(res);
                    if (res.statusCode() < 200 || res.statusCode() >= 300) {
                        return CompletableFuture.failedFuture(new McpStreamException(
                                "MCP resumption GET for '" + method + "' failed with HTTP "
                                        + res.statusCode() + "."));
                    }
                    for (SseFrame frame : parseSseFrames(res.body())) {
                        if (isMessage(frame)) {
                            try {
                                // Any exception here is wrapped, including the
                                // ApiMapperRequestException from extractResult. A JSON-RPC error
                                // in a resumed frame therefore reaches callers as a
                                // McpStreamException with that error as its cause.
                                return CompletableFuture.completedFuture(extractResult(method, mapper.readTree(frame.data())));
                            } catch (Exception e) {
                                return CompletableFuture.failedFuture(new McpStreamException(
                                        "Failed to parse resumed SSE message for '" + method + "': " + e.getMessage(), e));
                            }
                        }
                    }
                    return CompletableFuture.failedFuture(new McpStreamException(
                            "MCP resumption for '" + method + "' produced no message frame."));
                });
    }

    /**
     * Extracts the {@code result} payload from a parsed JSON-RPC message. Throws
     * {@link ApiMapperRequestException} when a non-null {@code error} object is present,
     * preserving the JSON-RPC error code and message — symmetric with the HTTP non-2xx
     * path, so application code has a single error type to catch.
     *
     * @throws ApiMapperRequestException when the JSON-RPC message carries a non-null error
     */
    private JsonNode extractResult(String method, JsonNode root) {
        // hasNonNull treats "error": null as success. Only a non-null error object raises.
        if (root.hasNonNull("error")) {
            var err = root.path("error");
            log.warn("MCP request '{}' returned JSON-RPC error {}: {}.",
                    method, err.path("code").asText(), err.path("message").asText());
            throw new ApiMapperRequestException(
                    method, err.path("code").asText(), err.path("message").asText());
        }
        // A message without "result" yields a missing node, never null. The null checks in callers
        // therefore only see parse failures, which parseMcpResponseBody maps to null.
        return root.path("result");
    }

    private CompletableFuture<Void> sendNotification(String method) {
        var envelope = mapper.createObjectNode()
                .put("jsonrpc", JSONRPC_VERSION)
                .put("method", method);

        return buildRequest(envelope, resolveCorrelationId(null))
                .thenCompose(req -> http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                        .thenApply(res -> {
                            captureSession(res);
                            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                                log.warn("MCP notification '{}' failed with HTTP {}.", method, res.statusCode());
                                return null;
                            }
                            var contentType = res.headers().firstValue("Content-Type").orElse("");
                            // The body is read only for logging. Message frames on a notification
                            // response are never delivered.
                            if (contentType.toLowerCase(Locale.ROOT).contains("text/event-stream") && !res.body().isBlank()) {
                                try {
                                    for (SseFrame frame : parseSseFrames(res.body())) {
                                        if (isMessage(frame)) {
                                            log.debug("MCP notification '{}' received an unexpected SSE message frame; ignoring.", method);
                                        }
                                    }
                                } catch (Exception e) {
                                    log.debug("Failed to parse unexpected SSE body for notification '{}': {}.",
                                            method, e.getMessage());
                                }
                            }
                            return null;
                        }));
    }

    private CompletableFuture<HttpRequest> buildRequest(ObjectNode body, String correlationId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var builder = HttpRequest.newBuilder()
                        .uri(mcpUri)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json, text/event-stream")
                        .header("MCP-Protocol-Version", MCP_PROTOCOL_VERSION)
                        .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
                // Read inside the build task, so the request carries whatever session id is
                // current when it is built.
                if (sessionId != null) {
                    builder.header("MCP-Session-Id", sessionId);
                }
                if (correlationId != null) {
                    builder.header(CORRELATION_ID_HEADER, correlationId);
                }
                opts.credentials().enrich(builder);
                return builder.build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    private CompletableFuture<HttpRequest> buildGetRequest(String lastEventId) {
        return CompletableFuture.supplyAsync(() -> {
            var builder = HttpRequest.newBuilder()
                    .uri(mcpUri)
                    .header("Accept", "text/event-stream")
                    .header("MCP-Protocol-Version", MCP_PROTOCOL_VERSION)
                    .GET();

            if (sessionId != null) {
                builder.header("MCP-Session-Id", sessionId);
            }
            if (lastEventId != null) {
                builder.header("Last-Event-ID", lastEventId);
            }
            opts.credentials().enrich(builder);
            return builder.build();
        }, executor);
    }

    private void captureSession(HttpResponse<?> response) {
        // Any response carrying the header replaces the stored id, including GET responses and
        // non-2xx responses. A response without it leaves the id unchanged.
        response.headers().firstValue("MCP-Session-Id").ifPresent(v -> sessionId = v);
    }

    private String resolveCorrelationId(String explicitCorrelationId) {
        // An explicit id wins over the provider. Blank values from either source mean no header,
        // and non-blank values are stripped.
        if (explicitCorrelationId != null && !explicitCorrelationId.isBlank()) {
            return explicitCorrelationId.strip();
        }
        var provider = opts.correlationIdProvider();
        if (provider == null) {
            return null;
        }
        try {
            var provided = provider.get();
            return (provided != null && !provided.isBlank()) ? provided.strip() : null;
        } catch (RuntimeException e) {
            log.warn("correlationIdProvider threw; continuing without a correlation ID: {}.", e.getMessage());
            return null;
        }
    }

    private void warnIfCorrelationIdRejected(HttpResponse<?> response, String sentCorrelationId) {
        if (sentCorrelationId == null) {
            return;
        }
        var accepted = response.headers().firstValue(EXTERNAL_CORRELATION_ID_HEADER).orElse(null);
        // A missing echo header counts as rejection, as does an echo that differs from what was
        // sent.
        if (!sentCorrelationId.equals(accepted)) {
            log.warn("The Runtime did not accept the supplied correlation ID. "
                    + "It must be at most 128 characters and contain only letters, digits, and - _ . : / + = @ #.");
        }
    }

    // ── SSE parsing helpers ──────────────────────────────────────────────────

    /** A parsed SSE frame; any field may be {@code null}. */
    private record SseFrame(String id, String event, String data) {
    }

    /** Priming (resumption-checkpoint) event: carries an {@code id} but no {@code event}/{@code data}. */
    private static boolean isPriming(SseFrame frame) {
        // A frame with only an id, or an id with empty data, counts as priming. Any event line
        // disqualifies it.
        return frame.id() != null && frame.event() == null && (frame.data() == null || frame.data().isEmpty());
    }

    /** A real JSON-RPC message frame: {@code event: message} carrying non-empty data. */
    private static boolean isMessage(SseFrame frame) {
        // event must be exactly "message". A frame with no event line is not treated as a message.
        return "message".equals(frame.event()) && frame.data() != null && !frame.data().isEmpty();
    }

    /**
     * Splits an SSE body into frames. Frames are separated by a blank line ({@code \r\n\r\n}
     * or {@code \n\n}). Each frame's {@code data:} lines are joined with {@code \n}.
     */
    private static List<SseFrame> parseSseFrames(String body) {
        var parser = new SseFrameParser();
        var frames = new ArrayList<SseFrame>();
        // CRLF is normalized first. The -1 limit keeps trailing empty strings, so a final blank
        // line still terminates the last frame. A body that does not end in a blank line drops its
        // final frame.
        for (var line : body.replace("\r\n", "\n").split("\n", -1)) {
            var frame = parser.acceptLine(line);
            if (frame != null) {
                frames.add(frame);
            }
        }
        return frames;
    }

    private static String stripFieldValue(String line, String field) {
        var rest = line.substring(field.length());
        // Only one leading space is removed. For example, "data:  x" yields " x".
        if (!rest.isEmpty() && rest.charAt(0) == ' ') {
            rest = rest.substring(1);
        }
        return rest;
    }

    /** Incremental SSE frame accumulator shared by the buffered and streaming paths. */
    private static final class SseFrameParser {

        private String id;
        private String event;
        private final List<String> dataLines = new ArrayList<>();
        /** True once the current frame has any non-blank, non-comment line seen before its blank terminator. */
        private boolean sawContent;

        /**
         * Feeds one already line-terminator-normalized line. Returns the completed frame
         * when this line is the blank line that terminates a non-empty frame; returns
         * {@code null} otherwise (partial frames, comments, leading blanks).
         */
        SseFrame acceptLine(String line) {
            if (line.isEmpty()) {
                if (sawContent) {
                    // Several data lines are joined with "\n". A frame with no data lines has null
                    // data, not an empty string.
                    var frame = new SseFrame(id, event, dataLines.isEmpty() ? null : String.join("\n", dataLines));
                    reset();
                    return frame;
                }
                // Blank line before any content — tolerate (e.g. a leading newline).
                reset();
                return null;
            }
            if (line.startsWith(":")) {
                // SSE comment — ignore.
                return null;
            }
            // Unrecognized fields such as retry still count as content. A frame made only of them
            // completes with all fields null.
            sawContent = true;
            if (line.startsWith("id:")) {
                id = stripFieldValue(line, "id:");
            } else if (line.startsWith("event:")) {
                event = stripFieldValue(line, "event:");
            } else if (line.startsWith("data:")) {
                dataLines.add(stripFieldValue(line, "data:"));
            }
            return null;
        }

        private void reset() {
            id = null;
            event = null;
            dataLines.clear();
            sawContent = false;
        }
    }
}
