/*
 * Alipay payment flow. placeOrder requests an order, PayView.handleOrderStatus decides whether
 * payment is still needed, and startPay either sends the user to the app store or runs
 * AlipayPayRunnable on a new thread. The runnable's result returns through PayResultHandler on the
 * thread that created it in pay. A success result triggers queryOrderStatus, which polls the
 * server until the order leaves the Create state or the shared retry budget runs out. Subclasses
 * supply the loading and result callbacks. onDestroy hides loading and drops all queued handler
 * work, including pending retries.
 */
package com.galtavex.sdk.view.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.data.OrderQueryResult;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AlipayPayView extends PayView {

    /**
     * Created in pay and carries both the payment result message and the delayed retry queries.
     */
    PayResultHandler resultHandler;

    public AlipayPayView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    @Override
    protected void startPay(OrderInfo orderInfo) {
        final String orderInfoStr = orderInfo.getPayData();

        boolean hasInstalled = AppUtils.isPackageInstalled(AppContext.application, "com.eg.android.AlipayGphone");
        // The store redirect happens only when the device runs API level O_MR1 or higher and the
        // package is not found. On lower levels, payment goes on to PayTask whatever the install
        // check returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !hasInstalled) {
            // 打开应用市场中的支付宝页面
            Activity context = activity;
            // If no app can open the market URI, the exception is caught and a toast says no store
            // is installed. In both cases the payment then fails with code 1 and a second toast
            // asks the user to install Alipay.
            try {
                Uri uri = Uri.parse("market://details?id=" + "com.eg.android.AlipayGphone");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, ResourceUtils.getString(AppContext.application, "kw_no_install_app_store"), Toast.LENGTH_SHORT).show();
            }
            onPayFail(ResourceUtils.getString(AppContext.application, "kw_no_install_alipay"), 1);
            Toast.makeText(activity, ResourceUtils.getString(AppContext.application, "kw_please_install_alipay"), Toast.LENGTH_SHORT).show();
            return;
        }

        AlipayPayRunnable runnable = new AlipayPayRunnable(this, orderInfoStr);

        // 在子线程中发起支付
        Thread payThread = new Thread(runnable);
        payThread.start();
    }

    @Override
    public void pay(Object data) {
        super.pay(data);
        // Handler() binds to the calling thread's Looper and throws if there is none, so pay must
        // run on a Looper thread, normally the main thread.
        resultHandler = new PayResultHandler(this);
    }

    @Override
    protected void placeOrder(Object data) {
        final OrderRequest orderRequest = (OrderRequest) data;
        showLoading();
        // Only success is handled here; errors fall to BaseCallback's own handling.
        getApi().order(orderRequest).enqueue(new BaseCallback() {
            @Override
            protected void onSuccess(Object data) {
                OrderInfo orderInfo = (OrderInfo) data;
                hideLoading();
                // The order is stored before status handling because queryOrderStatus later reads
                // its order number.
                order = orderInfo;
                handleOrderStatus(orderInfo);
            }
        });
    }

    @Override
    public void onDestroy() {
        hideLoading();
        // Clearing the handler also cancels any status query still waiting out its 2-second retry
        // delay.
        if (resultHandler != null) {
            resultHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Each call shows loading and queries the stored order by number; the request is tagged with
     * the activity's class name.
     */
    private void queryOrderStatus() {
        showLoading();
        getApi().orderQuery(order.getOrderNo()).enqueue(activity.getClass().getName(), new BaseCallback() {

            private void retryQuery() {
                // Uses the shared retryCount, which starts at 5. From a fresh count that allows
                // one initial query plus five retries spaced 2 s apart, six queries in all, before
                // failing with code 2.
                if (retryCount > 0) {
                    retryCount--;
                    // 延迟2秒重试查询
                    resultHandler.postDelayed(new Runnable() {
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
                // Create means the order is not settled yet, so it is polled again. Paid ends in
                // success. Every other status, Fail and Timeout included, ends in failure code 2.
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


    public static final class PayResultHandler extends Handler {
        private WeakReference<AlipayPayView> reference;

        private PayResultHandler(AlipayPayView alipayPayView) {
            this.reference = new WeakReference<>(alipayPayView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Map result = (Map) msg.obj;
                    final AlipayPayView view = reference.get();
                    if (view != null) {
                        // A null map leaves aliPayResult null, which is reported as an
                        // empty-result failure with code 2.
                        AlipayResult aliPayResult = null;
                        if (result != null) {
                            aliPayResult = new AlipayResult(result);
                            KwLog.logDebug("launcherAlipayResult() called with: aliPayResult = [" + aliPayResult + "]");
                        }
                        if (aliPayResult == null) {
                            view.onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_result_empty"), 2);
                            return;
                        }

                        // A client-side success is not final: the server is queried to confirm the
                        // order. A cancel fails with code 1 and the memo appended; any other
                        // status fails with code 2.
                        if (aliPayResult.isSuccess()) {
                            view.queryOrderStatus();
                            return;
                        } else if (aliPayResult.isCanceled()) {
                            view.onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail") + aliPayResult.getMemo(), 1);
                            return;
                        }
                        view.onPayFail(ResourceUtils.getString(AppContext.application, "kw_pay_fail") + aliPayResult.getMemo(), 2);
                    }


                    break;
                default:
                    break;
            }
        }
    }
}
