/*
 * Client-side request failure carrying an optional failed HttpResponse.
 */
package com.galtavex.kwhttp.error;

import com.galtavex.kwhttp.HttpResponse;

public class ClientErrorException extends KwRequestException {
    public ClientErrorException(String message) {
        // The cast is needed because a bare null matches both superclass constructors.
        super(message, (HttpResponse) null);
    }

    public ClientErrorException(String message, HttpResponse basicResponse) {
        super(message, basicResponse);
    }
}
