/*
 * Runs a payment through a separate plugin app. placeOrder creates the order on the server, and
 * startPay launches the plugin's PayActivity with the order details. The plugin reports back by a
 * broadcast that ResultReceiver picks up; pay registers that receiver, and onDestroy unregisters
 * it and cancels pending retries. A success broadcast is not final: queryOrder asks the server for
 * the order state and retries every 2 seconds while retryCount allows. The client order number
 * that startPay stores in SdkConfig is what ties a broadcast to the current order.
 */
package com.galtavex.sdk.view.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.data.OrderQueryResult;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.data.PayConfig;
import com.galtavex.sdk.data.PayOrderInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;

public abstract class PluginPayView extends PayView {

    /**
     * Set in pay and unregistered in onDestroy; it stays null if pay never ran, and the null check
     * there relies on that.
     */
    private ResultReceiver payResultReceiver;
    /**
     * Created without a looper argument, so it runs delayed query retries on the thread that built
     * this view. onDestroy clears its queue so no query fires after teardown.
     */
    private Handler handler = new Handler();
    /**
     * Supplies the plugin's package name, which startPay uses to build the explicit component.
     */
    private final PayConfig config;

    public PluginPayView(Activity activity, PayConfig config) {
        super(activity);
        this.config = config;
    }

    @Override
    public final void pay(Object data) {
        super.pay(data);
        // Only broadcasts with exactly this action reach ResultReceiver.
        IntentFilter intentFilter = new IntentFilter("com.galtavex.payment.action");
        try {
            payResultReceiver = new ResultReceiver();
            activity.registerReceiver(payResultReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void placeOrder(Object data) {
        OrderRequest orderRequest = (OrderRequest) data;
        showLoading();
        // Only the success path is overridden here. It keeps the created order in the order field,
        // and queryOrder later reads the order number from that field.
        getApi().order(orderRequest).enqueue(new BaseCallback() {
            @Override
            protected void onSuccess(Object datas) {
                hideLoading();
                order = (OrderInfo) datas;
                handleOrderStatus(order);
            }
        });
    }

    // Queries the order state, retrying every 2 seconds while retries remain
    private void queryOrder() {
        showLoading();
        // The request is tagged with the activity class name. Every call shows loading again, and
        // each branch below that stops querying hides it.
        getApi().orderQuery(order.getOrderNo()).enqueue(activity.getClass().getName(), new BaseCallback() {
            private void retryQuery() {
                // Each retry uses up one count. For example, with retryCount at 3 the order is
                // queried at most four times, 2 seconds apart, before failing with code 2.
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
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_query_no_order"), 2);
                }
            }

            // Request failures and error responses also go through retryQuery after the base
            // handling.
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
                // "Create" is treated as not yet settled and is retried, and "Paid" succeeds.
                // "Fail", "Timeout" and any other status all end with the same failure message and
                // code 2.
                if (result.getStatus().equals("Create")) {
                    retryQuery();
                } else if (result.getStatus().equals("Paid")) {
                    hideLoading();
                    onPaySuccess();
                } else if (result.getStatus().equals("Fail")
                        || result.getStatus().equals("Timeout")) {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"), 2);
                } else {
                    hideLoading();
                    onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail"), 2);
                }
            }
        });
    }

    private final class ResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If an extra is missing, the defaults are null, false and error code 2. A broadcast
            // without client_order_no is therefore ignored by the check below.
            String gameKey = intent.getStringExtra("client_order_no");
            boolean result = intent.getBooleanExtra("result", false);
            int errorCode = intent.getIntExtra("errorCode", 2);
            String errMsg = intent.getStringExtra("msg");
            KwLog.logDebug("KwPlugsPay", "onReceive: " + gameKey + " success " + result + " msg " + errMsg + " \n sdk " + SdkConfig.getGameKey());
            //确保是当前
            if (gameKey != null && gameKey.equals(SdkConfig.getGameKey())) {
                if (!result) {
                    KwLog.logDebug("插件支付失败");
                    onPayFail(errMsg, errorCode);
                } else {
                    KwLog.logDebug("插件支付成功");
                    // A success broadcast is checked against the server before onPaySuccess is
                    // called.
                    queryOrder();
                }
            }
        }
    }

    @Override
    protected final void startPay(OrderInfo order) {
        // order.getPayOrderInfo() must be non-null here. PayChannelCallback.dispatchResult fills
        // it only for the PayCenterAlipayNative and PayCenterWechatNative pay types.
        PayOrderInfo payOrderInfo = order.getPayOrderInfo();
        String gameKey = payOrderInfo.getClientOrderNo();
        // Stored before the launch so that ResultReceiver can match the plugin's reply.
        SdkConfig.setGameKey(gameKey);
        String packageName = config.getPackageName();
        ComponentName componentName = new ComponentName(packageName, "com.galtavex.payment.PayActivity");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.putExtra("client_order_no", payOrderInfo.getClientOrderNo());
        intent.putExtra("price", payOrderInfo.getPrice());
        intent.putExtra("pay_type", payOrderInfo.getPayType());
        intent.putExtra("subject", payOrderInfo.getSubject());
        intent.putExtra("notify_url", payOrderInfo.getNotifyUrl());
        intent.putExtra("transfer_app_key", payOrderInfo.getTransferAppKey());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Started without a request code, so no activity result comes back; the outcome arrives
        // only as a broadcast.
        activity.startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public final void onDestroy() {
        KwLog.logDebug("KwPlugsPay", "destroy() called");
        if (payResultReceiver != null) {
            activity.unregisterReceiver(payResultReceiver);
        }
        // Passing null removes every pending retry, so queryOrder cannot run after the view is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        hideLoading();
    }
}
