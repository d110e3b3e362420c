/*
 * Server-side request failure built from a message plus either the failed HttpResponse or an
 * underlying cause, never both.
 */
package com.galtavex.kwhttp.error;

import com.galtavex.kwhttp.HttpResponse;

public class ServerErrorException extends KwRequestException {
    public ServerErrorException(String message) {
        // The cast selects the HttpResponse constructor, since a bare null would be ambiguous.
        super(message, (HttpResponse) null);
    }

    public ServerErrorException(String message, HttpResponse basicResponse) {
        super(message, basicResponse);
    }

    public ServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
