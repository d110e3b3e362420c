package com.galtavex.sdk.net;

import com.galtavex.kwhttp.HttpResponse;
import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.ResponseProcessor;

/**
 * Runs on each raw reply before the request parses it. Replies come as plain JSON envelopes, so
 * it hands the reply on as it is.
 */
public final class ResponseParser implements ResponseProcessor {

    @Override
    public HttpResponse process(Request request, HttpResponse response) {
        return response;
    }
}
