/*
 * Places the order, then polls its status instead of starting a payment client. placeOrder stores
 * the returned order in the shared order field before handleOrderStatus runs, and startPay begins
 * polling with queryOrder. Each failure, error reply or Create status spends one retryCount and
 * schedules another query two seconds later on the main handler. Polling ends on Paid, on any
 * other status, or when no retries are left. onDestroy hides loading and drops pending retries.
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

/**
 * Pays with the user's platform-coin balance: the server takes the coins for the order, so there
 * is no client to launch, only the order status to query.
 */
public abstract class NativePayView extends PayView<OrderRequest> {

    /**
     * Main-looper handler used only for the delayed retries, so onDestroy can clear them all at
     * once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public NativePayView(Activity activity) {
        super(activity);
    }

    @Override
    protected void placeOrder(OrderRequest orderRequest) {
        showLoading();
        getApi().order(orderRequest).enqueue(new BaseCallback() {
            @Override
            protected void onSuccess(Object data) {
                OrderInfo orderInfo = (OrderInfo) data;
                hideLoading();
                // Stored before handleOrderStatus, since queryOrder later reads the order number
                // from this field.
                order = orderInfo;
                handleOrderStatus(orderInfo);
            }
        });
    }

    @Override
    protected void startPay(OrderInfo orderInfo) {
        queryOrder();
    }

    // Queries the order state, retrying every 2 seconds while retries remain
    private void queryOrder() {
        // Runs again on every retry, and loading is hidden only on a final outcome, so it stays up
        // through the whole poll.
        showLoading();
        getApi().orderQuery(order.getOrderNo()).enqueue(activity.getClass().getName(), new BaseCallback() {
            private void retryQuery() {
                // For example, retryCount 3 allows three more queries about two seconds apart, and
                // then the not-found failure is reported.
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
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_find_no_order"), 2);
                }
            }

            @Override
            public void onFailure(KwRequestException e) {
                // The base handling runs first, then the query is retried like any other answer
                // that is not final.
                super.onFailure(e);
                retryQuery();
            }

            @Override
            protected void onError(ResponseEnvelope errorResponse) {
                super.onError(errorResponse);
                retryQuery();
            }

            @Override
            protected void onSuccess(Object data) {
                OrderQueryResult result = (OrderQueryResult) data;
                // Create means not yet paid, so the order is polled again; Paid succeeds, and any
                // other status fails with the pay-fail text.
                if (result.getStatus().equals("Create")) {
                    retryQuery();
                } else if (result.getStatus().equals("Paid")) {
                    hideLoading();
                    onPaySuccess();
                } else {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"), 2);
                }
            }
        });
    }

    /**
     * No outside client is started, so there is no result to handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        hideLoading();
        // A null token removes every pending retry, so no query starts after the view is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
