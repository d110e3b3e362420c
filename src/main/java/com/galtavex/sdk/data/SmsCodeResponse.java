/*
 * Reply of sendSms: a code and an int smsId, the type the later smsId form fields take.
 */
package com.galtavex.sdk.data;

public class SmsCodeResponse {
    private int    smsId;
    private String smsCode;

    public SmsCodeResponse() {
    }

    public int getSmsId() {
        return smsId;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
