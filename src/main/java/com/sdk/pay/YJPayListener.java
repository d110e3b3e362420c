package com.sdk.pay;

public interface YJPayListener {
    void paySuccess(String orderNo);

    /**
     * @param code 1: user cancel, 2: interface or other error, 100: SDK not initialised
     */
    void payFail(int code, String msg);
}
