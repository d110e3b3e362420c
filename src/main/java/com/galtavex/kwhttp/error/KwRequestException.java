package com.galtavex.kwhttp.error;

import com.galtavex.kwhttp.HttpResponse;

/**
 * basicResponse is the HTTP response that failed, or null when there was none.
 */
public class KwRequestException extends Exception {
    public final HttpResponse basicResponse;

    public KwRequestException(String message, HttpResponse basicResponse) {
        super(message);
        this.basicResponse = basicResponse;
    }

    public KwRequestException(String message, Throwable cause) {
        super(message, cause);
        this.basicResponse = null;
    }
}
