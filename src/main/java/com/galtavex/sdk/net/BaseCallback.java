package com.galtavex.sdk.net;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.tools.ToastUtils;

/**
 * Splits a reply: a success envelope goes to onSuccess with its data, an error envelope to
 * onError, a transport failure to onFailure. The base onError and onFailure show the server's
 * message or the network error to the user.
 */
public abstract class BaseCallback<T> implements ResponseCallback<T> {

    @Override
    public void onStart() {
    }

    @Override
    public void onNext(ResponseEnvelope<T> response) {
        if (response.isSuccess()) {
            onSuccess(response.getResult());
        } else {
            onError(response);
        }
    }

    protected abstract void onSuccess(T data);

    protected void onError(ResponseEnvelope<T> response) {
        ToastUtils.showToast(response.getMessage());
    }

    @Override
    public void onFailure(KwRequestException e) {
        ToastUtils.showToast(e.getMessage());
    }
}
