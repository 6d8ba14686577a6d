/*
 * Adds an Authorization Bearer header whose token is taken from a caller-supplied factory.
 */
package com.tordetra.apimapper.client.auth;

import java.net.http.HttpRequest;
import java.util.Objects;
import java.util.function.Supplier;

public final class DelegatedBearerCredentialProvider implements RuntimeCredentialProvider {

    private final Supplier<String> tokenFactory;

    public DelegatedBearerCredentialProvider(Supplier<String> tokenFactory) {
        this.tokenFactory = Objects.requireNonNull(tokenFactory, "tokenFactory must not be null");
    }

    @Override
    public void enrich(HttpRequest.Builder requestBuilder) {
        // The factory is called on every enrich call, with no caching here.
        requestBuilder.header("Authorization", "Bearer " + tokenFactory.get());
    }
}
