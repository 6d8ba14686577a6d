/*
 * Obtains OAuth2 client-credentials access tokens and adds them as Authorization Bearer headers.
 * enrich calls getToken, which returns a cached token until expiresAt and otherwise posts a form
 * request under a lock. The token endpoint is either the configured tokenEndpoint or is found once
 * through OIDC discovery on the authority, then cached. Options are plain mutable fields checked
 * in the constructor.
 */
package com.tordetra.apimapper.client.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public final class OAuth2ClientCredentialsProvider implements RuntimeCredentialProvider {

    public static final class Options {

        public String authority;

        public String tokenEndpoint;

        public String clientId;

        public String clientSecret;

        public String scope;

        /**
         * Subtracted from expires_in so that the token is refreshed before the server's expiry.
         * For example, expires_in 3600 with the default 30 keeps the token cached for 3570
         * seconds.
         */
        public int expiryBufferSeconds = 30;
    }

    private final Options opts;
    private final HttpClient http;
    private final ObjectMapper mapper;
    private final ReentrantLock lock = new ReentrantLock();

    private String cachedToken;
    /**
     * Instant.MIN, together with a null token, makes the first call always fetch.
     */
    private Instant expiresAt = Instant.MIN;
    private String resolvedEndpoint;

    public OAuth2ClientCredentialsProvider(Options opts) {
        Objects.requireNonNull(opts, "opts must not be null");
        if (opts.clientId == null || opts.clientId.isBlank()) {
            throw new IllegalArgumentException("clientId must not be blank");
        }
        if (opts.clientSecret == null || opts.clientSecret.isBlank()) {
            throw new IllegalArgumentException("clientSecret must not be blank");
        }
        // At least one source of the endpoint is required. When both are set, tokenEndpoint wins
        // in resolveEndpoint.
        if ((opts.authority == null || opts.authority.isBlank())
                && (opts.tokenEndpoint == null || opts.tokenEndpoint.isBlank())) {
            throw new IllegalArgumentException("Either authority or tokenEndpoint must be set");
        }
        this.opts = opts;
        this.http = HttpClient.newHttpClient();
        this.mapper = new ObjectMapper();
    }

    @Override
    public void enrich(HttpRequest.Builder requestBuilder) {
        requestBuilder.header("Authorization", "Bearer " + getToken());
    }

    private String getToken() {
        // Fast path without the lock. The same check repeats after locking, because another thread
        // may have refreshed the token while this one waited.
        if (cachedToken != null && Instant.now().isBefore(expiresAt)) {
            return cachedToken;
        }
        lock.lock();
        try {
            if (cachedToken != null && Instant.now().isBefore(expiresAt)) {
                return cachedToken;
            }
            String endpoint = resolveEndpoint();
            // Each value is URL-encoded as UTF-8. A null scope is sent as an empty scope
            // parameter.
            String body = "grant_type=client_credentials"
                    + "&client_id=" + encode(opts.clientId)
                    + "&client_secret=" + encode(opts.clientSecret)
                    + "&scope=" + encode(opts.scope != null ? opts.scope : "");
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any non-2xx status fails, and the exception includes the response body.
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                throw new RuntimeException("Token request failed: " + resp.statusCode() + " " + resp.body());
            }
            TokenResponse tr = mapper.readValue(resp.body(), TokenResponse.class);
            cachedToken = tr.accessToken();
            // The expiry is measured from the moment the response is parsed, not from when the
            // request was sent.
            expiresAt = Instant.now().plusSeconds(tr.expiresIn() - opts.expiryBufferSeconds);
            return cachedToken;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Failed to obtain access token", e);
        } finally {
            // Unlocking in finally keeps the lock from staying held after a failed request.
            lock.unlock();
        }
    }

    /**
     * Called only from getToken while the lock is held. After one success, the result is reused
     * for the life of this provider, so discovery runs at most once per success.
     */
    private String resolveEndpoint() throws IOException, InterruptedException {
        if (resolvedEndpoint != null) {
            return resolvedEndpoint;
        }
        if (opts.tokenEndpoint != null && !opts.tokenEndpoint.isBlank()) {
            resolvedEndpoint = opts.tokenEndpoint;
            return resolvedEndpoint;
        }
        // Trailing slashes are dropped so the well-known path is not doubled
        String discoveryUrl = opts.authority.stripTrailing().replaceAll("/+$", "") + "/.well-known/openid-configuration";
        HttpRequest discoveryReq = HttpRequest.newBuilder(URI.create(discoveryUrl)).GET().build();
        HttpResponse<String> disc = http.send(discoveryReq, HttpResponse.BodyHandlers.ofString());
        if (disc.statusCode() < 200 || disc.statusCode() >= 300) {
            throw new RuntimeException("OIDC discovery failed: " + disc.statusCode());
        }
        OidcDiscovery discovery = mapper.readValue(disc.body(), OidcDiscovery.class);
        resolvedEndpoint = discovery.tokenEndpoint();
        return resolvedEndpoint;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }


    /**
     * Unknown fields are ignored, so extra properties in the token response do not break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record TokenResponse(
            @JsonProperty("access_token") String accessToken,
            @JsonProperty("expires_in")   int expiresIn
    ) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record OidcDiscovery(
            @JsonProperty("token_endpoint") String tokenEndpoint
    ) {}
}
