package com.galtavex.kwhttp;

import com.galtavex.kwhttp.error.KwRequestException;

/**
 * The reply envelope {"code": 0, "msg": "...", "data": ...}; code 0 is success. error is set
 * only on a failed request and is not part of the JSON.
 */
public class ResponseEnvelope<T> {
    private int code;
    private String msg;
    private T data;
    private transient KwRequestException error;

    public ResponseEnvelope(int code, String msg, T data, KwRequestException error) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.error = error;
    }

    public static ResponseEnvelope error(int code, String msg, KwRequestException e) {
        return new ResponseEnvelope<>(code, msg, null, e);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public T getResult() {
        return data;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public KwRequestException getError() {
        return error;
    }
}
