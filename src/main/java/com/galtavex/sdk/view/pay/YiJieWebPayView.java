/*
 * Runs a web payment from order to result. placeOrder sends the order request, keeps the returned
 * OrderInfo in the inherited order field and hands it to handleOrderStatus, and startPay opens
 * WebPayActivity with the order's web pay params and number. When that activity returns for
 * request code 1000, a cancel or error goes straight to onPayFail, while RESULT_OK starts
 * queryOrder, which polls the server until the order is paid, failed or out of retries. Retries
 * are posted on a main-looper handler that onDestroy clears, so no poll runs after the view is
 * gone.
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

public abstract class YiJieWebPayView extends PayView {

    public YiJieWebPayView(Activity activity) {
        super(activity);
    }

    @Override
    protected final void placeOrder(Object data) {
        OrderRequest orderRequest = (OrderRequest) data;
        showLoading();
        getApi().order(orderRequest).enqueue(new BaseCallback() {
            @Override
            protected void onSuccess(Object datas) {
                hideLoading();
                // Stored before handleOrderStatus runs, so that a later queryOrder can read this
                // order's number from the field.
                order = (OrderInfo) datas;
                handleOrderStatus(order);
            }
        });
    }

    /**
     * Bound to the main looper, so each delayed retry calls queryOrder on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each call, including each retry, shows loading again; every end state hides it.
     */
    private void queryOrder() {
        showLoading();
        getApi().orderQuery(order.getOrderNo()).enqueue(activity.getClass().getName(), new BaseCallback() {
            // Spends one of the inherited retryCount attempts per failed or unfinished query, 2000
            // ms apart. If retryCount starts at 3, three more queries follow over about 6 s before
            // onPayFail gets the kw_find_no_order string and code 2.
            private void retryQuery() {
                if (retryCount > 0) {
                    retryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryOrder();
                        }
                    }, 2000);
                } else {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_find_no_order"),2);
                }
            }

            // A network failure or an error envelope is treated like an unfinished order and
            // retried.
            @Override
            public void onFailure(KwRequestException e) {
                super.onFailure(e);
                retryQuery();
            }

            @Override
            protected void onError(ResponseEnvelope errorResponse) {
                super.onError(errorResponse);
                retryQuery();
            }

            @Override
            protected void onSuccess(Object datas) {
                OrderQueryResult result = (OrderQueryResult) datas;
                // A Create status is polled again and Paid succeeds; Fail, Timeout and any other
                // status all fail with the kw_pay_fail string and code 2.
                if (result.getStatus().equals("Create")) {
                    retryQuery();
                } else if (result.getStatus().equals("Paid")) {
                    hideLoading();
                    onPaySuccess();
                } else if (result.getStatus().equals("Fail")
                        || result.getStatus().equals("Timeout")) {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"),2);
                } else {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"),2);
                }
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                queryOrder();
            } else {
                // Without result data the failure is reported with code 2 and this default
                // message; with data, a missing code extra also falls back to 2.
                int code = 2;
                String msg = "其他错误";
                if (data != null) {
                    code = data.getIntExtra(WebPayActivity.KEY_PAY_RESULT_CODE, 2);
                    msg = data.getStringExtra(WebPayActivity.KEY_PAY_RESULT_MESSAGE);
                }
                onPayFail(msg, code);
            }
        }
    }

    @Override
    protected final void startPay(OrderInfo order) {
        WebPayActivity.start(activity, order.getWebPayParams(), order.getOrderNo());
    }

    @Override
    public final void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideLoading();
    }
}
