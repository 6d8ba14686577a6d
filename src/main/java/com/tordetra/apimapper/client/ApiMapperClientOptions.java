/*
 * Immutable client settings, built through the nested Builder, whose build() hands the builder to
 * a private constructor that copies every field. The constructor throws NullPointerException
 * naming baseUrl, tenantId, clientId or credentials when any of them is null. The remaining fields
 * may stay null, except where the builder gives defaults: clientName and clientVersion start with
 * fixed strings, and the two cache flags start false. Each accessor returns the stored value
 * unchanged.
 */
package com.tordetra.apimapper.client;

import com.tordetra.apimapper.client.auth.RuntimeCredentialProvider;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

public final class ApiMapperClientOptions {

    private final String baseUrl;
    private final UUID tenantId;
    private final String clientId;
    private final RuntimeCredentialProvider credentials;
    private final String systemPromptResourceUri;
    private final String clientName;
    private final String clientVersion;
    private final boolean cacheTools;
    private final boolean cacheSystemPrompt;
    private final Supplier<String> correlationIdProvider;

    /**
     * Validation runs only here, at build time, so the builder setters accept null without
     * complaint. Because values are copied into final fields, changing the builder afterwards does
     * not alter options already built.
     */
    private ApiMapperClientOptions(Builder b) {
        this.baseUrl = Objects.requireNonNull(b.baseUrl, "baseUrl");
        this.tenantId = Objects.requireNonNull(b.tenantId, "tenantId");
        this.clientId = Objects.requireNonNull(b.clientId, "clientId");
        this.credentials = Objects.requireNonNull(b.credentials, "credentials");
        // Optional: stays null unless the builder set it.
        this.systemPromptResourceUri = b.systemPromptResourceUri;
        this.clientName = b.clientName;
        this.clientVersion = b.clientVersion;
        this.cacheTools = b.cacheTools;
        this.cacheSystemPrompt = b.cacheSystemPrompt;
        this.correlationIdProvider = b.correlationIdProvider;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public UUID tenantId() {
        return tenantId;
    }

    public String clientId() {
        return clientId;
    }

    public RuntimeCredentialProvider credentials() {
        return credentials;
    }

    /**
     * Null when no resource URI was configured.
     */
    public String systemPromptResourceUri() {
        return systemPromptResourceUri;
    }

    public String clientName() {
        return clientName;
    }

    public String clientVersion() {
        return clientVersion;
    }

    public boolean cacheTools() {
        return cacheTools;
    }

    public boolean cacheSystemPrompt() {
        return cacheSystemPrompt;
    }

    /**
     * Null unless a provider was set on the builder.
     */
    public Supplier<String> correlationIdProvider() {
        return correlationIdProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String baseUrl;
        private UUID tenantId;
        private String clientId;
        private RuntimeCredentialProvider credentials;
        private String systemPromptResourceUri;
        /**
         * These defaults apply unless overwritten. An explicit null is passed through, since the
         * constructor checks neither field.
         */
        private String clientName = "ApiMapper.Client";
        private String clientVersion = "1.0.0";
        /**
         * Both cache flags default to false as plain boolean fields.
         */
        private boolean cacheTools;
        private boolean cacheSystemPrompt;
        private Supplier<String> correlationIdProvider;

        public Builder baseUrl(String v) {
            this.baseUrl = v;
            return this;
        }

        public Builder tenantId(UUID v) {
            this.tenantId = v;
            return this;
        }

        public Builder clientId(String v) {
            this.clientId = v;
            return this;
        }

        public Builder credentials(RuntimeCredentialProvider v) {
            this.credentials = v;
            return this;
        }

        public Builder systemPromptResourceUri(String v) {
            this.systemPromptResourceUri = v;
            return this;
        }

        public Builder clientName(String v) {
            this.clientName = v;
            return this;
        }

        public Builder clientVersion(String v) {
            this.clientVersion = v;
            return this;
        }

        public Builder cacheTools(boolean v) {
            this.cacheTools = v;
            return this;
        }

        public Builder cacheSystemPrompt(boolean v) {
            this.cacheSystemPrompt = v;
            return this;
        }

        public Builder correlationIdProvider(Supplier<String> v) {
            this.correlationIdProvider = v;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current state, and throws if a
         * required field is missing.
         */
        public ApiMapperClientOptions build() {
            return new ApiMapperClientOptions(this);
        }
    }
}
