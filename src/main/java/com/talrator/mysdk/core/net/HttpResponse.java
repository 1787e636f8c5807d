package com.talrator.mysdk.core.net;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

/**
 * Answer of an {@link HttpCaller} request. Status 0 means no answer arrived; the message then holds
 * the exception text.
 */
public class HttpResponse {
    private final int statusCode;
    private final String responseBody;
    private final String message;
    private final Map<String, List<String>> headerFields;

    public HttpResponse(int statusCode, String responseBody, String message, Map<String, List<String>> headerFields) {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.message = message;
        this.headerFields = headerFields;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * For an error status (400 and up) this is the error body, otherwise the status line's text.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Header names are matched without regard to case.
     */
    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpResponse{" +
                "statusCode=" + statusCode +
                ", responseBody='" + responseBody + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
