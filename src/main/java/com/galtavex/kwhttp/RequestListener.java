package com.galtavex.kwhttp;

/**
 * Told on the dispatcher thread just before the request is sent, e.g. to add headers.
 */
public interface RequestListener {
    void onNotify(Request request);
}
