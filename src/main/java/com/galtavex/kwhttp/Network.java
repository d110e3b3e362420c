/*
 * A single method turns a Request into a NetworkResponse, or throws a request or I/O error.
 */
package com.galtavex.kwhttp;

import com.galtavex.kwhttp.error.KwRequestException;

import java.io.IOException;

public interface Network {
    NetworkResponse perform(Request request) throws KwRequestException, IOException;
}
