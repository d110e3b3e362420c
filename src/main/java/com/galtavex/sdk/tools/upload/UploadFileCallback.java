package com.galtavex.sdk.tools.upload;

import com.galtavex.kwhttp.HttpResponse2;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.KwRequestException;

/**
 * Receives the upload token for the bucket and passes the reply on to the caller's callback.
 */
final class UploadFileCallback implements ResponseCallback<Object> {
    private final String           bucket;
    private final byte[]           data;
    private final ResponseCallback callback;

    UploadFileCallback(String bucket, byte[] data, ResponseCallback callback) {
        this.bucket = bucket;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        callback.onStart();
    }

    @Override
    public void onNext(HttpResponse2<Object> response) {
        callback.onNext(response);
    }

    @Override
    public void onFailure(KwRequestException e) {
        callback.onFailure(e);
    }
}
