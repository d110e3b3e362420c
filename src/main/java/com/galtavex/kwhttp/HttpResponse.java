/*
 * Status, headers and body are set once in the constructor; the getters return the stored map and
 * array themselves, so a change made through them is seen by every reader.
 */
package com.galtavex.kwhttp;

import java.util.Map;

/**
 * Raw HTTP result: what the processors receive and parseResponse reads.
 */
public final class HttpResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final byte[] body;

    public HttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
