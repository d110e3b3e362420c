/*
 * Reply-body parse failure; it keeps the cause and never an HttpResponse.
 */
package com.galtavex.kwhttp.error;

public class JsonParseErrorException extends KwRequestException {
    public JsonParseErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
