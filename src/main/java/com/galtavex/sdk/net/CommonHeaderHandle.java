package com.galtavex.sdk.net;

import android.text.TextUtils;

import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.RequestListener;

import java.util.Map;

/**
 * Copies the common params into the headers of each request as it is sent. The map is read at
 * send time, so a session put in later travels too. An entry without a name or a value can't be
 * a header and is left out.
 */
public final class CommonHeaderHandle implements RequestListener {

    private final Map<String, String> params;

    public CommonHeaderHandle(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void onNotify(Request request) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                request.putHeader(entry.getKey(), entry.getValue());
            }
        }
    }
}
