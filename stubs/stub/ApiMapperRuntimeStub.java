/*
 * Stand-in for the ApiMapper Runtime (MCP over Streamable HTTP at /runtime/{tenantId}/{clientId}/mcp) and for
 * its OAuth2 token service (client credentials, OIDC discovery), neither of which can be had here. It lets the
 * client, its example and its tests run on this machine. It is not the product: every answer is computed from
 * the request. Compiled with the tests only; start it with `mvn -q test-compile exec:java@stub`.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiMapperRuntimeStub {

    private static final String JSON = "application/json";
    private static final String EVENT_STREAM = "text/event-stream";
    private static final String TOKEN_PATH = "/oauth2/token";
    private static final String SYSTEM_PROMPT_URI = "apimapper://system-prompt";
    private static final Pattern MCP_PATH = Pattern.compile("/runtime/([^/]+)/([^/]+)/mcp");
    private static final Pattern CORRELATION_ID = Pattern.compile("[A-Za-z0-9\\-_.:/+=@#]{1,128}");
    private static final int PAGE_SIZE = 2;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<ObjectNode> TOOLS = List.of(
            tool("add", "Adds two numbers: a + b.", "number", "a", "b"),
            tool("divide", "Divides two numbers: a / b.", "number", "a", "b"),
            tool("upper", "Turns a text into upper case.", "string", "text"));

    private final int port;
    private final String clientId;
    private final String clientSecret;
    private final long tokenLifetimeSeconds;
    private final String bearerToken;
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * @param port 0 for any free port
     * @param bearerToken one extra token the Runtime accepts besides those it issued; may be {@code null}
     */
    public ApiMapperRuntimeStub(int port, String clientId, String clientSecret, long tokenLifetimeSeconds,
                                String bearerToken) {
        this.port = port;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
        this.bearerToken = bearerToken;
    }

    public static void main(String[] args) throws IOException {
        var stub = new ApiMapperRuntimeStub(
                Integer.getInteger("stub.port", 8080),
                System.getProperty("stub.clientId", "example-client"),
                System.getProperty("stub.clientSecret", "example-secret"),
                Long.getLong("stub.tokenLifetime", 3600),
                System.getProperty("stub.bearerToken"));
        System.out.println("ApiMapper Runtime stand-in listening on " + stub.start() + " (stop with Ctrl+C)");
    }

    /** Starts serving on loopback and returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext(TOKEN_PATH, this::token);
        server.createContext("/runtime/", this::runtime);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        sessions.values().forEach(Session::end);
        server.stop(0);
    }

    /** Number of sessions that are initialized and not ended. */
    public int sessionCount() {
        return sessions.size();
    }

    // ── Token service ────────────────────────────────────────────────────────

    private void discovery(HttpExchange ex) throws IOException {
        var base = "http://" + ex.getRequestHeaders().getFirst("Host");
        respond(ex, 200, JSON, MAPPER.createObjectNode()
                .put("issuer", base)
                .put("token_endpoint", base + TOKEN_PATH).toString());
    }

    private void token(HttpExchange ex) throws IOException {
        var form = new HashMap<String, String>();
        for (var pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            var kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        if (!"POST".equals(ex.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            respond(ex, 401, JSON, "{\"error\":\"invalid_client\"}");
            return;
        }
        var token = UUID.randomUUID().toString();
        tokens.put(token, Instant.now().plusSeconds(tokenLifetimeSeconds));
        respond(ex, 200, JSON, MAPPER.createObjectNode()
                .put("access_token", token)
                .put("token_type", "Bearer")
                .put("expires_in", tokenLifetimeSeconds).toString());
    }

    private boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        var token = authorization.substring("Bearer ".length());
        var expiry = tokens.get(token);
        return token.equals(bearerToken) || (expiry != null && Instant.now().isBefore(expiry));
    }

    // ── Runtime ──────────────────────────────────────────────────────────────

    private void runtime(HttpExchange ex) throws IOException {
        var path = MCP_PATH.matcher(ex.getRequestURI().getPath());
        if (!path.matches()) {
            respond(ex, 404, null, null);
            return;
        }
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            respond(ex, 401, JSON, "{\"error\":\"invalid_token\"}");
            return;
        }
        var correlationId = ex.getRequestHeaders().getFirst("X-Correlation-Id");
        if (correlationId != null && CORRELATION_ID.matcher(correlationId).matches()) {
            ex.getResponseHeaders().set("X-External-Correlation-Id", correlationId);
        }
        var sessionId = ex.getRequestHeaders().getFirst("MCP-Session-Id");
        switch (ex.getRequestMethod()) {
            case "POST" -> post(ex, path.group(1), path.group(2), sessionId);
            case "GET" -> stream(ex, sessionId);
            case "DELETE" -> {
                var session = session(ex, sessionId);
                if (session != null) {
                    sessions.remove(sessionId);
                    session.end();
                    respond(ex, 204, null, null);
                }
            }
            default -> respond(ex, 405, null, null);
        }
    }

    private void post(HttpExchange ex, String tenantId, String client, String sessionId) throws IOException {
        var request = MAPPER.readTree(ex.getRequestBody());
        var method = request.path("method").asText();
        var params = request.path("params");
        if (method.equals("initialize")) {
            var id = UUID.randomUUID().toString();
            sessions.put(id, new Session());
            ex.getResponseHeaders().set("MCP-Session-Id", id);
            var result = MAPPER.createObjectNode().put("protocolVersion", params.path("protocolVersion").asText());
            var capabilities = result.putObject("capabilities");
            capabilities.putObject("tools");
            capabilities.putObject("resources");
            capabilities.putObject("logging");
            result.putObject("serverInfo").put("name", "ApiMapper Runtime stand-in").put("version", "1.0.0");
            respond(ex, 200, JSON, reply(request, result).toString());
            return;
        }
        var session = session(ex, sessionId);
        if (session == null) {
            return;
        }
        if (!request.has("id")) {
            respond(ex, 202, null, null);
            return;
        }
        ObjectNode response;
        try {
            response = reply(request, switch (method) {
                case "tools/list" -> listTools(params);
                case "tools/call" -> callTool(session, params);
                case "resources/read" -> readResource(tenantId, client, params);
                default -> throw new RpcError(-32601, "Method not found: " + method);
            });
        } catch (RpcError e) {
            response = MAPPER.createObjectNode().put("jsonrpc", "2.0").set("id", request.get("id"));
            response.putObject("error").put("code", e.code).put("message", e.getMessage());
        }
        if (method.equals("tools/call")) {
            respond(ex, 200, EVENT_STREAM,
                    "id: " + session.size() + "\ndata:\n\n" + "event: message\ndata: " + response + "\n\n");
        } else {
            respond(ex, 200, JSON, response.toString());
        }
    }

    private static ObjectNode listTools(JsonNode params) {
        var start = params.hasNonNull("cursor") ? Integer.parseInt(params.get("cursor").asText()) : 0;
        var result = MAPPER.createObjectNode();
        var page = result.putArray("tools");
        TOOLS.subList(start, Math.min(start + PAGE_SIZE, TOOLS.size())).forEach(page::add);
        if (start + PAGE_SIZE < TOOLS.size()) {
            result.put("nextCursor", String.valueOf(start + PAGE_SIZE));
        }
        return result;
    }

    private static ObjectNode callTool(Session session, JsonNode params) {
        var name = params.path("name").asText();
        var args = params.path("arguments");
        var log = MAPPER.createObjectNode().put("jsonrpc", "2.0").put("method", "notifications/message");
        log.putObject("params").put("level", "info").putObject("data")
                .put("tool", name).set("arguments", args);
        session.publish(log.toString());

        var a = args.path("a").asDouble();
        var b = args.path("b").asDouble();
        JsonNode value = switch (name) {
            case "add" -> DoubleNode.valueOf(a + b);
            case "divide" -> b == 0 ? null : DoubleNode.valueOf(a / b);
            case "upper" -> TextNode.valueOf(args.path("text").asText().toUpperCase(Locale.ROOT));
            default -> throw new RpcError(-32602, "Unknown tool: " + name);
        };
        var result = MAPPER.createObjectNode();
        result.putArray("content").addObject().put("type", "text")
                .put("text", value == null ? "Cannot divide " + a + " by zero." : value.asText());
        if (value != null) {
            result.putObject("structuredContent").set("result", value);
        }
        return result.put("isError", value == null);
    }

    private static ObjectNode readResource(String tenantId, String client, JsonNode params) {
        var uri = params.path("uri").asText();
        if (!uri.equals(SYSTEM_PROMPT_URI)) {
            throw new RpcError(-32002, "Resource not found: " + uri);
        }
        var names = TOOLS.stream().map(t -> t.get("name").asText()).toList();
        var result = MAPPER.createObjectNode();
        var contents = result.putArray("contents");
        contents.addObject().put("uri", uri).put("mimeType", "text/plain")
                .put("text", "You are the assistant of client " + client + " in tenant " + tenantId + ".");
        contents.addObject().put("uri", uri).put("mimeType", "text/plain")
                .put("text", "Tools you can call: " + String.join(", ", names) + ".");
        return result;
    }

    /** The session's standalone stream: a priming event, the events after Last-Event-ID, then each new one. */
    private void stream(HttpExchange ex, String sessionId) throws IOException {
        var session = session(ex, sessionId);
        if (session == null) {
            return;
        }
        var accept = ex.getRequestHeaders().getFirst("Accept");
        if (accept == null || !accept.contains(EVENT_STREAM)) {
            respond(ex, 406, null, null);
            return;
        }
        var lastEventId = ex.getRequestHeaders().getFirst("Last-Event-ID");
        var next = lastEventId != null ? Integer.parseInt(lastEventId) : session.size();
        if (!session.open()) {
            respond(ex, 409, null, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", EVENT_STREAM);
        ex.sendResponseHeaders(200, 0);
        try (var out = ex.getResponseBody()) {
            write(out, "id: " + next + "\ndata:\n\n");
            String event;
            while ((event = session.await(next)) != null) {
                next++;
                write(out, "id: " + next + "\nevent: message\ndata: " + event + "\n\n");
            }
        } catch (IOException | InterruptedException e) {
            // The caller went away or the stand-in stops.
        } finally {
            session.closeStream();
        }
    }

    private Session session(HttpExchange ex, String sessionId) throws IOException {
        if (sessionId == null) {
            respond(ex, 400, null, null);
            return null;
        }
        var session = sessions.get(sessionId);
        if (session == null) {
            respond(ex, 404, null, null);
        }
        return session;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static ObjectNode tool(String name, String description, String type, String... arguments) {
        var tool = MAPPER.createObjectNode().put("name", name).put("description", description);
        var schema = tool.putObject("inputSchema").put("type", "object");
        var properties = schema.putObject("properties");
        var required = schema.putArray("required");
        for (var argument : arguments) {
            properties.putObject(argument).put("type", type);
            required.add(argument);
        }
        return tool;
    }

    private static ObjectNode reply(JsonNode request, JsonNode result) {
        var response = MAPPER.createObjectNode().put("jsonrpc", "2.0");
        response.set("id", request.get("id"));
        response.set("result", result);
        return response;
    }

    private static void respond(HttpExchange ex, int status, String contentType, String body) throws IOException {
        var bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void write(OutputStream out, String event) throws IOException {
        out.write(event.getBytes(UTF_8));
        out.flush();
    }

    private static final class RpcError extends RuntimeException {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A session's event log (event id n is the n-th message) and its one standalone stream. */
    private static final class Session {
        private final List<String> events = new ArrayList<>();
        private boolean streamOpen;
        private boolean ended;

        synchronized void publish(String message) {
            events.add(message);
            notifyAll();
        }

        synchronized int size() {
            return events.size();
        }

        /** Waits for the event at {@code index}; {@code null} once the session has ended. */
        synchronized String await(int index) throws InterruptedException {
            while (index >= events.size() && !ended) {
                wait();
            }
            return index < events.size() ? events.get(index) : null;
        }

        synchronized boolean open() {
            var free = !streamOpen;
            streamOpen = true;
            return free;
        }

        synchronized void closeStream() {
            streamOpen = false;
        }

        synchronized void end() {
            ended = true;
            notifyAll();
        }
    }
}
