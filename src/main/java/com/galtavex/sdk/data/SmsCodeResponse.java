package com.galtavex.sdk.data;

public class SmsCodeResponse {
    private int    smsId;
    private String smsCode;
    private int    userId;

    public SmsCodeResponse() {
    }

    public int getSmsId() {
        return smsId;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public int getUserId() {
        return userId;
    }
}
