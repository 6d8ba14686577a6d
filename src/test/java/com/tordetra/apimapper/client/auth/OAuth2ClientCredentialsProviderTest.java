/*
 * Tests OAuth2ClientCredentialsProvider against the stub's token service, with the token endpoint
 * found through discovery from the authority. The helper reads the Authorization header that
 * enrich puts on a request builder. This shows whether a token is reused, fetched again near
 * expiry, or refused.
 */
package com.tordetra.apimapper.client.auth;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.ApiMapperRuntimeStub;

import java.net.URI;
import java.net.http.HttpRequest;

import static org.junit.jupiter.api.Assertions.*;

class OAuth2ClientCredentialsProviderTest {

    private ApiMapperRuntimeStub stub;
    private String baseUrl;

    @BeforeEach
    void startStub() throws Exception {
        stub = new ApiMapperRuntimeStub(0, "test-client", "test-secret", 3600, null);
        baseUrl = stub.start();
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    private OAuth2ClientCredentialsProvider.Options discovered(String secret, int expiryBufferSeconds) {
        var opts = new OAuth2ClientCredentialsProvider.Options();
        // The stub's discovery document builds token_endpoint from the request's Host header.
        opts.authority = baseUrl + "/";
        opts.clientId = "test-client";
        opts.clientSecret = secret;
        opts.expiryBufferSeconds = expiryBufferSeconds;
        return opts;
    }

    private static String authorization(RuntimeCredentialProvider provider) {
        var builder = HttpRequest.newBuilder(URI.create("http://localhost/"));
        provider.enrich(builder);
        // orElseThrow fails the test if enrich set no Authorization header.
        return builder.build().headers().firstValue("Authorization").orElseThrow();
    }

    @Test
    void tokenFoundThroughDiscoveryIsReusedWhileValidAndFetchedAgainNearExpiry() {
        var provider = new OAuth2ClientCredentialsProvider(discovered("test-secret", 30));
        var token = authorization(provider);
        // The stub issues random UUIDs, which are 36 characters long.
        assertTrue(token.matches("Bearer [0-9a-f-]{36}"), token);
        // A second call gives the same token, so the valid token was reused.
        assertEquals(token, authorization(provider));

        // A buffer as long as the token's lifetime puts every token at its expiry.
        var nearExpiry = new OAuth2ClientCredentialsProvider(discovered("test-secret", 3600));
        // A buffer of 3600 seconds equals the stub's token lifetime of 3600, so each call fetches
        // a fresh random token.
        assertNotEquals(authorization(nearExpiry), authorization(nearExpiry));
    }

    @Test
    void failedTokenRequestIsAnError() {
        var provider = new OAuth2ClientCredentialsProvider(discovered("wrong-secret", 30));
        var error = assertThrows(RuntimeException.class, () -> authorization(provider));
        // With the wrong secret the stub answers 401 invalid_client, and the provider's exception
        // message names the status.
        assertTrue(error.getMessage().contains("401"), error.getMessage());
    }
}
