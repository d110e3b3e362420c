package com.galtavex.sdk.tools.upload;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.RequestFactory;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.KwRequestException;

import java.util.Map;

/**
 * Receives the upload token for the bucket, puts the bytes at the token's uploadUrl and passes the
 * reply of that upload on to the caller's callback; a refused token reply is passed on as it is.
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
    public void onNext(ResponseEnvelope<Object> response) {
        if (!response.isSuccess() || !(response.getResult() instanceof Map)) {
            callback.onNext(response);
            return;
        }
        Object uploadUrl = ((Map) response.getResult()).get("uploadUrl");
        Request request = RequestFactory.createPut(String.valueOf(uploadUrl), data, Object.class);
        request.setCallback(callback);
        KwHttpClient.getInstance().add(request);
    }

    @Override
    public void onFailure(KwRequestException e) {
        callback.onFailure(e);
    }
}
