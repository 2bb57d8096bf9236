/*
 * Unchecked exception that carries an HTTP status code, an error message string and an optional
 * request id.
 */
package com.telvitec.coupler.platform.exception;

import io.vertx.core.json.JsonObject;

import java.net.HttpURLConnection;
import java.util.Optional;

public class CouplerException extends RuntimeException {
    private final int statusCode;
    private final String errorMessage;
    private final Optional<String> requestId;

    private static final CouplerException INTERNAL_SERVER_ERROR = new CouplerException(HttpURLConnection.HTTP_INTERNAL_ERROR,
            new JsonObject().put("error", "Internal Server Error").toString());

    /**
     * The message is not passed to RuntimeException, so getMessage() returns null; read it through
     * getErrorMessage(). requestId stays empty.
     */
    public CouplerException(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.requestId = Optional.empty();
    }

    /**
     * Status is fixed at 500; Optional.of throws NullPointerException if requestId is null.
     */
    public CouplerException(String requestId, String errorMessage) {
        this.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        this.errorMessage = errorMessage;
        this.requestId = Optional.of(requestId);
    }

    /**
     * Optional.of throws NullPointerException here too when requestId is null.
     */
    public CouplerException(int statusCode, String errorMessage, String requestId) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.requestId = Optional.of(requestId);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Optional<String> getRequestId() {
        return requestId;
    }
}
