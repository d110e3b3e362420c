/*
 * Carries the status, headers, declared content length and an optional body stream of a response,
 * before any body bytes have been read.
 */
package com.galtavex.kwhttp;

import java.io.InputStream;
import java.util.Map;

public final class NetworkResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final int contentLength;
    private final InputStream stream;

    /**
     * A response without a body: the stream is null.
     */
    public NetworkResponse(int statusCode, Map<String, String> headers) {
        // Length 0 and a null stream mark a bodyless reply, so a reader must check getStream for
        // null before reading.
        this(statusCode, headers, 0, null);
    }

    public NetworkResponse(int statusCode, Map<String, String> headers, int contentLength,
                           InputStream stream) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.contentLength = contentLength;
        this.stream = stream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getContentLength() {
        return contentLength;
    }

    public InputStream getStream() {
        return stream;
    }
}
