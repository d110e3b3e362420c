/*
 * Web payment flow. After placeOrder and handleOrderStatus, startPay opens WebPayActivity with the
 * order's pay URL and number, and its result comes back through onActivityResult. RESULT_OK starts
 * polling the server for the order status, with retries delayed through mainHandler. Other results
 * are reported as failures, using the code and message found in the result intent. onDestroy hides
 * loading and cancels pending retries.
 */
package com.galtavex.sdk.view.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.data.OrderQueryResult;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.view.webpay.WebPayActivity;

public abstract class WebPayView extends PayView {

    public WebPayView(Activity activity) {
        super(activity);
    }

    /**
     * Bound explicitly to the main Looper, so retries run on the UI thread and this view can be
     * constructed on any thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private void queryOrderStatus() {
        showLoading();
        getApi().orderQuery(order.getOrderNo()).enqueue(activity.getClass().getName(), new BaseCallback() {

            // Same rule as the Alipay view: from the default budget of 5, up to five retries 2 s
            // apart follow the first query, then the not-found failure with code 2.
            private void retryQuery() {
                if (retryCount > 0) {
                    retryCount--;
                    // 延迟2秒重试查询
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryOrderStatus();
                        }
                    }, 2000);
                } else {
                    hideLoading();
                    // 尝试5次，还是查不到
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_find_no_order"), 2);
                }
            }

            @Override
            protected void onError(ResponseEnvelope response) {
                super.onError(response);
                retryQuery();

            }

            @Override
            public void onFailure(KwRequestException requestException) {
                super.onFailure(requestException);
                retryQuery();
            }

            @Override
            protected void onSuccess(Object data) {
                OrderQueryResult orderQueryResult = (OrderQueryResult) data;
                if (orderQueryResult.getStatus().equals("Create")) {
                    retryQuery();
                } else if (orderQueryResult.getStatus().equals("Paid")) {
                    hideLoading();
                    onPaySuccess();
                } else if (orderQueryResult.getStatus().equals("Fail") || orderQueryResult.getStatus().equals("Timeout")) {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"), 2);
                } else {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"), 2);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1000 is handled; results for other request codes are ignored.
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    queryOrderStatus();
                } else {
                    // Without an intent, the failure uses code 2 and a fixed generic error text.
                    // With an intent, a missing code still defaults to 2, while a missing message
                    // becomes null.
                    int code = 2;
                    String msg = "其他错误";
                    if (data != null) {
                        code = data.getIntExtra(WebPayActivity.KEY_PAY_RESULT_CODE, 2);
                        msg = data.getStringExtra(WebPayActivity.KEY_PAY_RESULT_MESSAGE);
                    }
                    onPayFail(msg, code);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected final void startPay(OrderInfo orderInfo) {
        // Hands the order's pay URL and order number to WebPayActivity, which reports back through
        // onActivityResult.
        WebPayActivity.start(activity, orderInfo.getPayUrl(), orderInfo.getOrderNo());
    }

    @Override
    protected void placeOrder(Object data) {
        OrderRequest orderRequest = (OrderRequest) data;
        showLoading();
        // Only success is overridden; errors fall to BaseCallback's handling, and this request
        // carries no tag.
        getApi().order(orderRequest).enqueue(new BaseCallback() {
            @Override
            protected void onSuccess(Object data) {
                OrderInfo orderInfo = (OrderInfo) data;
                hideLoading();
                order = orderInfo;
                handleOrderStatus(orderInfo);
            }
        });
    }

    @Override
    public void onDestroy() {
        hideLoading();
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

}
