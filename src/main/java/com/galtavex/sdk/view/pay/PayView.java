/*
 * Base payment flow. pay(t) calls placeOrder; the subclass stores the returned OrderInfo in order
 * and passes it to handleOrderStatus. handleOrderStatus finishes already-settled orders at once
 * and otherwise calls startPay. Subclasses provide the platform-specific pay step and the UI
 * callbacks, and decrement retryCount while polling the order status.
 */
package com.galtavex.sdk.view.pay;

import android.app.Activity;
import android.content.Intent;

import com.galtavex.http.ServiceProxy;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;

public abstract class PayView<T> {
    protected OrderInfo order;
    /**
     * Budget for order-status retries, decremented by subclass polling and not reset in this
     * class.
     */
    public int retryCount = 5;


    public PayView(Activity context) {
        this.activity = context;
    }

    protected Activity activity;


    static MainApi getApi() {
        return ServiceProxy.getInstance().createService(MainApi.class);
    }

    public void pay(T t) {
        placeOrder(t);
    }


    protected final void handleOrderStatus(OrderInfo orderInfo) {
        String status = orderInfo.getStatus();
        // Paid leads to success; Fail or Timeout lead to failure code 2. Any other status,
        // including null, goes on to startPay.
        if ("Paid".equals(status)) {
            onPaySuccess();
        } else if ("Fail".equals(status) || "Timeout".equals(status)) {
            onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"), 2);
        } else {
            startPay(orderInfo);
        }
    }

    protected abstract void startPay(OrderInfo orderInfo);

    protected abstract void placeOrder(T t);

    public abstract void onPaySuccess();

    public abstract void onPayFail(String message, int code);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, final Intent data);

    public final OrderInfo getOrder() {
        return order;
    }
}
