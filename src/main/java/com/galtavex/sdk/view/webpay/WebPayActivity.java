package com.galtavex.sdk.view.webpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.OrderQueryResult;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;

import java.net.URISyntaxException;

/**
 * 通过WebView进行支付宝和微信的支付
 */

public class WebPayActivity extends BaseActivity {

    /**
     * Result extras the caller reads on RESULT_CANCELED. The codes used here are 1 for user
     * cancellation and 2 for bad parameters or an unconfirmed or failed payment.
     */
    public static final String KEY_PAY_RESULT_CODE = "key_pay_result_code";
    public static final String KEY_PAY_RESULT_MESSAGE = "key_pay_result_message";

    /**
     * Intent extras that carry the page URL and the order number given to start.
     */
    private static final String KEY_YJ_PAY = "key_yj_pay_params";
    private static final String KEY_ORDER_NO = "key_order_no";
    private WebView webView;
    private ProgressBar progressBar;

    private LinearLayout dialogLayout;
    /**
     * Set once a payment app has been opened. From then on, showLoading does nothing and
     * startCountdown starts polling.
     */
    private boolean goPay;

    boolean paused;
    /**
     * True while a poll chain runs, so onResume and the delayed startCountdown cannot start a
     * second one.
     */
    private boolean polling;
    private String payParams;
    private String orderNo;
    /**
     * Retries left in the current poll chain. It is reset to 5 on each app hand-off and shown by
     * the progress bar, whose max is 5.
     */
    private int pollCountdown = 5;
    /**
     * Delayed tasks go through this handler, so onDestroy and a new hand-off can cancel them all
     * with one call.
     */
    @SuppressLint("HandlerLeak") public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * Every failure path ends here: the code and message go back as result extras with
     * RESULT_CANCELED, and the activity closes.
     */
    final void callBackPayFail(int errCode, String errMsg) {
        KwLog.logDebug("WebPayActivity", "callBackPayFail() called with: code = [" + errCode + "], msg = [" + errMsg + "]");
        Intent intent = new Intent();
        intent.putExtra(KEY_PAY_RESULT_CODE, errCode);
        intent.putExtra(KEY_PAY_RESULT_MESSAGE, errMsg);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    public static void start(Activity activity, String payParams, String orderNo) {
        Intent intent = new Intent(activity, WebPayActivity.class);
        intent.putExtra(KEY_YJ_PAY, payParams);
        intent.putExtra(KEY_ORDER_NO, orderNo);
        // The caller's onActivityResult receives request code 1000.
        activity.startActivityForResult(intent, 1000);
    }

    @Override protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_pay_yj_webview");
    }

    @Override
    public void onBackPressed() {
        // Pressing back counts as user cancellation, code 1.
        callBackPayFail(1, "用户取消");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels pending poll retries and delayed startCountdown calls before the WebView is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Skipped while finishing, so a closing activity is not marked as paused.
        if (!WebPayActivity.this.isFinishing()) {
            paused = true;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Coming back from the payment app lands here; startCountdown returns at once if a poll
        // chain is already running.
        startCountdown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showLoading(boolean show) {
        KwLog.logDebug("WebPayActivity", "showLoading() called with: isShow = [" + show + "] mGoPay " + goPay);
        // After the hand-off the WebView is hidden, so page load events no longer toggle the
        // progress dialog.
        if (goPay) {
            return;
        }
        if (show) {
            showProgress("正在请求数据");
        } else {
            hideDialogProgress();
        }
    }

    final void startCountdown() {
        // Stops poll chains from overlapping. The flag is cleared only by a new hand-off in
        // shouldOverrideUrlLoading.
        if (polling) {
            KwLog.logDebug("WebPayActivity", "startCountdown: cancel");
            return;
        }
        showLoading(false);
        // Before any hand-off this only hides the loading dialog; polling starts only after a
        // payment app has been opened.
        if (goPay) {
            dialogLayout.setVisibility(View.VISIBLE);
            startPolling();
        }
    }

    private void startPolling() {
        KwLog.logDebug("WebPayActivity", "startPolling: cancel");
        // polling stays true for the whole chain, including the 2-second waits between queries.
        polling = true;
        api().orderQuery(orderNo).enqueue(getClass().getName(), new BaseCallback() {
            private void retryQuery() {
                // For example, the first retry drops pollCountdown from 5 to 4 and sets progress
                // to 1. After the fifth retry it is 0 and the bar is full, and the next unsettled
                // answer fails with code 2. At most six queries run.
                if (pollCountdown > 0) {
                    pollCountdown--;
                    progressBar.setProgress(5 - pollCountdown);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WebPayActivity.this.startPolling();
                        }
                    }, 2000);
                } else {
                    callBackPayFail(2, ResourceUtils.getString(AppContext.application, "kw_find_no_order"));
                }
            }

            // Request failures and error responses count as unsettled and use up a retry, just
            // like a "Create" status.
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
                // Only "Paid" gives RESULT_OK. "Fail", "Timeout" and any other status end with the
                // same failure message and code 2.
                if (result.getStatus().equals("Create")) {
                    retryQuery();
                } else if (result.getStatus().equals("Paid")) {
                    setResult(RESULT_OK);
                    finish();
                } else if (result.getStatus().equals("Fail")
                        || result.getStatus().equals("Timeout")) {
                    callBackPayFail(2, ResourceUtils.getString(AppContext.application, "kw_pay_fail"));
                } else {
                    callBackPayFail(2, ResourceUtils.getString(AppContext.application, "kw_pay_fail"));
                }
            }
        });
    }

    @Override @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected final void initView() {
        webView = (WebView) findViewByName("webView");
        dialogLayout = (LinearLayout) findViewByName("layDialog");
        progressBar = (ProgressBar) findViewByName("pb");
        progressBar.setMax(5);
        // The submit button closes with RESULT_OK without waiting for a query result; the cancel
        // button reports code 1.
        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        findViewByName("btnCancel").setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                callBackPayFail(1, "用户取消");
            }
        });
        payParams = getIntent().getStringExtra(KEY_YJ_PAY);
        orderNo = getIntent().getStringExtra(KEY_ORDER_NO);
        // Both extras are required. If either is null or empty, the activity closes with code 2
        // before the WebView is set up.
        if (TextUtils.isEmpty(payParams) || TextUtils.isEmpty(orderNo)) {
            callBackPayFail(2, "参数错误");
            return;
        }
        // Remote WebView debugging is turned on only on API 19 and up, when SdkConfig reports a
        // valid app key and the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SdkConfig.isCurrentAppKeyValid()
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.requestFocus();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages are loaded from the network rather than the cache, and DOM storage lets payment
        // pages keep state in the browser.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        // The app cache limit is 8388608 bytes, that is 8 MiB, stored in the app's cache
        // directory.
        settings.setAppCacheMaxSize(8388608);
        String cacheDirPath = webView.getContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(cacheDirPath);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                KwLog.logDebug("WebPayActivity", "Webpay onPageFinished url=" + url);
                super.onPageFinished(webView, url);
                // Each page load toggles the progress dialog: it is shown on start and hidden on
                // finish.
                showLoading(false);
            }

            @Override
            public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                KwLog.logDebug("WebPayActivity", "onPageStarted: " + url);
                showLoading(true);
            }

            @Override
            public final void onReceivedError(WebView webView, int errCode, String description, String failUrl) {
                KwLog.logDebug("WebPayActivity", "Webpay onReceivedError errorCode=" + errCode + description + failUrl);
            }

            @Override
            public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                KwLog.logDebug("WebPayActivity", "Webpay shouldInterceptRequest request=" + url);
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, final String url) {
                KwLog.logDebug("WebPayActivity", "Webpay shouldOverrideUrlLoading url= " + url);
                // Payment app links open through ACTION_VIEW instead of loading in the WebView.
                // Every branch returns true, so the WebView never tries to load the scheme itself.
                if (url.startsWith("alipays://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        webView.getContext().startActivity(intent);
                        KwLog.logDebug("WebPayActivity", "onGoPay: ");
                        // Resetting these flags and the counter starts a fresh 5-retry poll chain
                        // even if an earlier hand-off had one running. Clearing the handler drops
                        // that chain's pending retries.
                        goPay = true;
                        paused = false;
                        // 继续轮询
                        polling = false;
                        handler.removeCallbacksAndMessages(null);
                        pollCountdown = 5;
                        WebPayActivity.this.webView.setVisibility(View.GONE);
                        hideDialogProgress();
                        // The 1-second wait lets the payment app come up before startCountdown
                        // runs; onResume also calls startCountdown when the user returns.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCountdown();
                            }
                        }, 1000);
                        return true;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        // startActivity throws when no app handles the link; the user is told, and
                        // the page stays as it is.
                        Toast.makeText(webView.getContext(), "启动失败，需要安装支付宝", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        webView.getContext().startActivity(intent);
                        KwLog.logDebug("WebPayActivity", "onGoPay: ");
                        // The same hand-off as the Alipay branch, including the fresh poll chain.
                        goPay = true;
                        paused = false;
                        polling = false;
                        handler.removeCallbacksAndMessages(null);
                        pollCountdown = 5;
                        WebPayActivity.this.webView.setVisibility(View.GONE);
                        hideDialogProgress();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCountdown();
                            }
                        }, 1000);
                        return true;
                    } catch (Throwable throwable) {
                        KwLog.logDebug("WebPayActivity", "Webpay shouldOverrideUrlLoading Throwable: " + throwable.getMessage());
                        Toast.makeText(webView.getContext(), "启动失败，需要安装微信", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (url.startsWith("intent:")) {
                    try {
                        // Intent URIs are parsed into an Intent. The BROWSABLE category is added
                        // and the explicit component cleared, so the system resolves it by action
                        // and data. Parse and launch errors are swallowed.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        WebPayActivity.this.startActivity(intent);
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                        return true;
                    }
                } else {
                    // Ordinary http and other URLs load inside the WebView.
                    return false;
                }
            }
        });
        // payParams is used directly as the URL of the payment page.
        webView.loadUrl(payParams);
    }
}
