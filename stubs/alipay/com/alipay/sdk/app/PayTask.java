package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's client PayTask (com.alipay.sdk, served by no registry). A billing stand-in:
 * it never pays. payV2 answers as Alipay does when the user cancels (resultStatus "6001"), unless a
 * test has called setNextResultPaid(true), in which case the next call answers paid ("9000").
 */
public class PayTask {
    private static boolean nextResultPaid;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: makes the next payV2 answer paid.
     */
    public static synchronized void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        boolean paid;
        synchronized (PayTask.class) {
            paid = nextResultPaid;
            nextResultPaid = false;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "用户中途取消");
        result.put("result", "");
        return result;
    }
}
