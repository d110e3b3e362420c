package com.galtavex.kwhttp;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * beforeConnect runs on the configured connection before the request is sent, afterConnect once
 * the response code is known.
 */
public interface ConnectionListener {
    void beforeConnect(Request request, HttpURLConnection conn) throws IOException;

    void afterConnect(Request request, HttpURLConnection conn) throws IOException;
}
