/*
 * Wraps the map returned by PayTask.payV2, copying its resultStatus, result and memo entries into
 * fields. A null map or a missing key leaves that field null, and both status checks then return
 * false.
 */
package com.galtavex.sdk.view.pay;

import android.text.TextUtils;

import java.util.Map;

/**
 * alipay
 */

public final class AlipayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }

        // Keys other than the three listed are ignored; each key is visited once, so each field
        // takes its own key's value.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={"
                + memo + "};result={" + result + "}";
    }

    public final String getMemo() {
        return memo;
    }

    public final boolean isSuccess() {
        // Success means resultStatus equals the literal "9000". Calling equals on the literal
        // keeps a null status from throwing.
        return "9000".equals(resultStatus);
    }

    public final boolean isCanceled() {
        // 6001 用户中途取消
        return "6001".equals(resultStatus);
    }
}
