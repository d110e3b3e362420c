package com.galtavex.kwhttp;

/**
 * HttpStack passes name() to setRequestMethod, so the constants are the HTTP verbs.
 */
public enum RequestMethodType {
    GET, POST, PUT
}
