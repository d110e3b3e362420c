package com.galtavex.sdk;

public interface KwPayListener {
    void onPaySuccess(String orderNo);

    /**
     * @param code 1: user cancel, 2: interface or other error, 100: SDK not initialised
     */
    void onPayFail(int code, String message);
}
