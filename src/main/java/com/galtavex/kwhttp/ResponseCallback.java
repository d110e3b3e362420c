package com.galtavex.kwhttp;

import com.galtavex.kwhttp.error.KwRequestException;

/**
 * onNext and onFailure arrive on the main looper.
 */
public interface ResponseCallback<T> {
    void onStart();

    void onNext(ResponseEnvelope<T> response);

    void onFailure(KwRequestException e);
}
