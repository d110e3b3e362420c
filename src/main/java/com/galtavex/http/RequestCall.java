package com.galtavex.http;

import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.ResponseCallback;

/**
 * A built request, sent when a callback is given. A tag lets KwHttpClient.cancelAll drop the
 * callback later.
 */
public final class RequestCall<T> {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public void enqueue(ResponseCallback<T> callback) {
        enqueue(null, callback);
    }

    public void enqueue(Object tag, ResponseCallback<T> callback) {
        request.setTag(tag);
        request.setCallback(callback);
        callback.onStart();
        KwHttpClient.getInstance().add(request);
    }
}
