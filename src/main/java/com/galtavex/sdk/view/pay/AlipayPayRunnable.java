/*
 * Runs the blocking PayTask.payV2 call for one order string, intended for a worker thread. It
 * hands the returned map to the view's resultHandler as message 1, and PayResultHandler turns that
 * message into a status query or a failure.
 */
package com.galtavex.sdk.view.pay;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

final class AlipayPayRunnable implements Runnable {
    final String orderString;
    final AlipayPayView payView;

    AlipayPayRunnable(AlipayPayView alipayPayView, String orderString) {
        this.payView = alipayPayView;
        this.orderString = orderString;
    }

    @Override
    public void run() {
        PayTask alipay = new PayTask(payView.activity);
        Map result = alipay.payV2(orderString, true);
        Message msg = payView.resultHandler.obtainMessage(1, result);
        msg.sendToTarget();
    }


}
