/*
 * Takes a request and its response and returns the HttpResponse to keep, which may be the same
 * object.
 */
package com.galtavex.kwhttp;

public interface ResponseProcessor {
    HttpResponse process(Request request, HttpResponse response);
}
