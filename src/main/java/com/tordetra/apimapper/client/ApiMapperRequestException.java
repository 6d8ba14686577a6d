/*
 * Unchecked exception for a failed request, carrying the request method plus one kind of detail
 * chosen by the constructor used: an HTTP status, a JSON-RPC error code, or just a message.
 */
package com.tordetra.apimapper.client;

public final class ApiMapperRequestException extends RuntimeException {

    private final String method;
    /**
     * Boxed, so null can mean that the failure did not come from an HTTP status.
     */
    private final Integer statusCode;
    private final String jsonRpcErrorCode;

    public ApiMapperRequestException(String method, int statusCode) {
        super("MCP request '" + method + "' failed with HTTP " + statusCode + ".");
        this.method = method;
        this.statusCode = statusCode;
        this.jsonRpcErrorCode = null;
    }

    public ApiMapperRequestException(String method, String jsonRpcErrorCode, String errorMessage) {
        super("MCP request '" + method + "' returned JSON-RPC error " + jsonRpcErrorCode + ": " + errorMessage);
        this.method = method;
        this.statusCode = null;
        this.jsonRpcErrorCode = jsonRpcErrorCode;
    }

    public ApiMapperRequestException(String method, String message) {
        super(message);
        this.method = method;
        this.statusCode = null;
        this.jsonRpcErrorCode = null;
    }

    public String method() {
        return method;
    }

    /**
     * Null unless the HTTP-status constructor was used.
     */
    public Integer statusCode() {
        return statusCode;
    }

    /**
     * Null unless the JSON-RPC constructor was used.
     */
    public String jsonRpcErrorCode() {
        return jsonRpcErrorCode;
    }
}
