package com.telvitec.coupler.node.models;

import io.vertx.core.json.JsonObject;

/**
 * A node's error as the flow sees it: the reply fails with its JSON on Stop, and it becomes the
 * current result on Continue.
 */
public class Error {
    private final String errorCode;
    private final String errorMessage;
    private final String details;

    public Error(String errorCode, String errorMessage, String details) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.details = details;
    }

    public JsonObject toJson() {
        return new JsonObject()
                .put("error_code", errorCode)
                .put("error_message", errorMessage)
                .put("details", details);
    }
}
