/*
 * Hook that adds authentication to an HTTP request builder.
 */
package com.tordetra.apimapper.client.auth;

import java.net.http.HttpRequest;

public interface RuntimeCredentialProvider {

    void enrich(HttpRequest.Builder requestBuilder);
}
