/*
 * Base screen for recharging: it fetches the pay methods for the current game type, hands them to
 * a subclass, and runs one payment through a PayView variant. Every variant is wired the same way:
 * success goes through handleOrderResult and failure through showPayError, and both report to the
 * SdkConfig pay listener before finishing the screen. The active PayView is kept in payView so
 * that activity results reach it and its order is saved when the activity is recreated. On
 * recreation, onCreate queries that saved order's status instead of resuming the view. Plugin
 * channels first check that the plugin package is installed and matches the app's test or
 * production key, and offer to download an MD5-checked APK when it is missing.
 */
package com.galtavex.sdk.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.KwPayInfo;
import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.ChannelInfo;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.data.OrderQueryResult;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.data.PayConfig;
import com.galtavex.sdk.data.PayMethod;
import com.galtavex.sdk.data.PayMethodList;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.FileUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.view.dialog.ConfirmDialog;
import com.galtavex.sdk.view.pay.AlipayPayView;
import com.galtavex.sdk.view.pay.NativePayView;
import com.galtavex.sdk.view.pay.PayView;
import com.galtavex.sdk.view.pay.PluginPayView;
import com.galtavex.sdk.view.pay.WebPayView;
import com.galtavex.sdk.view.pay.YiJieWebPayView;

import java.io.File;
import java.util.Locale;

abstract class BaseRechargeActivity extends BaseActivity {

  /**
   * Stays null until loadPayMethods succeeds, so callers such as startPluginPay must check for
   * null.
   */
  public PayMethodList getPayPlugin() {
    return payPlugin;
  }

  /**
   * Set only in loadPayMethods' success callback, before onPayPluginLoaded runs, so the subclass
   * hook can already read it through getPayPlugin.
   */
  private PayMethodList payPlugin;

  protected PayMethod payMethod;

  /**
   * The payment flow in progress, replaced by each start*Pay method; onActivityResult and
   * onSaveInstanceState act only while it is non-null.
   */
  protected PayView<OrderRequest> payView;

  protected int selectedPayIndex;

  /***
   @param errCode
   1:用户取消
   2:接口错误
   */
  private void showPayError(int errCode, String msg, boolean force) {
    // A non-forced cancel (code 1) keeps the screen open and only shows a toast, so the user can
    // pick another method. Forced cancels and every other code notify the listener and finish.
    // cancelPay passes force, so back-press gets the listener call, finish and the toast.
    if (errCode != 1 || force) {
      if (SdkConfig.getPayListener() != null) {
        SdkConfig.getPayListener().onPayFail(errCode, msg);
      }
      finish();
    }
    if (errCode == 1) {
      ToastUtils.showToast(ResourceUtils.getString(this, "kw_user_cancel"));
    }
  }

  private void downloadPlugin(final PayConfig plugin) {
    KwLog.logDebug("PayGameActivity", "downloadPlugs|"+plugin);
    // Without a name there is no file name, and without a URL there is nothing to fetch, so the
    // call silently does nothing.
    if (plugin == null || TextUtils.isEmpty(plugin.getName()) || TextUtils.isEmpty(plugin.getDownloadUrl())) {
      return;
    }
    final String fileName = plugin.getName() + ".apk";
    // The file path comes from the plugin name, so a file left by an earlier download is reused
    // here.
    final File apkFile = new File(getExternalFilesDir("download"), fileName);

    // A cached APK is installed only if its MD5 still matches the configured sign; otherwise it is
    // deleted so the download can write a fresh copy.
    if (apkFile.exists()) {
      if (checkPluginSign(plugin, apkFile)) {
        installApk(apkFile);
        return;
      } else {
        apkFile.delete();
      }
    }
    showDialogProgress();
    DownloadRequest request = DownloadRequest.create(AppUtils.resolveCdnUrl(plugin.getDownloadUrl()), apkFile.getAbsolutePath(), new
        DownloadRequest.DownloadCallback() {
          @Override
          public void onProgress(long totalBytes, long currentBytes) {

          }

          @Override
          public void onCompleted(DownloadResult result) {
            KwLog.logDebug("PayGameActivity", "onCompleted");
            hideDialogProgress();
            // The fresh download is checked against the sign again; on a mismatch the file is kept
            // but not installed, and only a toast is shown.
            if (checkPluginSign(plugin, apkFile)) {
              installApk(apkFile);
              return;
            }
            ToastUtils.showToast("插件检测失败");
          }

          @Override
          public void onFailure(DownloadResult result) {
            // A failed download only hides the progress dialog; the user sees no error and the
            // screen stays open.
            KwLog.logDebug("PayGameActivity", "onFailure|"+result);
            hideDialogProgress();
          }
        });
    KwHttpClient.getInstance().add(request);
  }

  private void handleOrderResult(OrderInfo order) {
    // A null order and an order without a number are treated alike: both count as a request error
    // with code 2, which finishes the screen.
    String orderNo = order != null ? order.getOrderNo() : null;
    if (!TextUtils.isEmpty(orderNo)) {//通知成功
      handlePaySuccess(orderNo);
    } else {
      showPayError(2, ResourceUtils.getString(this, "kw_order_no_empty"));
    }
  }

  private void installApk(File file) {
    if (file.exists()) {
      AppUtils.installApk(this, file.getAbsolutePath());
    }
  }

  static boolean checkPluginSign(PayConfig plugin, File f) {
    // With no configured sign the check always fails, so a plugin without a sign can never be
    // installed through downloadPlugin.
    String sign = plugin != null ? plugin.getSign() : null;
    if (TextUtils.isEmpty(sign)) {
      return false;
    }
    String md5 = FileUtils.computeMd5(f);
    // The comparison is exact and case-sensitive, so the sign must use the same hex format
    // FileUtils.computeMd5 returns.
    boolean result = sign != null && sign.equals(md5);
    KwLog.logDebug("BasePayActivity", "check sign result|"+result+"|"+md5+"|"+sign);
    return result;
  }

  protected static boolean isNativeChannel(String channel) {
    return "PayCenterWechatNative".equals(channel)
           || "PayCenterAlipayNative".equals(channel);
  }

  private void handlePaySuccess(String orderNo) {
    if (SdkConfig.getPayListener() != null) {
      SdkConfig.getPayListener().onPaySuccess(orderNo);
    }
    // The local broadcast tells listeners in this process to refresh user data, such as a changed
    // coin balance, before the screen closes.
    Intent intent = new Intent("com.kwsdk.broadcast.update.user");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    finish();
  }

  protected final int getPayIconRes(PayMethod method) {
    String iconName;
    // Unknown channels fall through to the platform-coin icon, the same one KWCoin uses.
    if ("KWAlipayNative".equals(method.getChannel())
        || "PayCenterAlipayNative".equals(method.getChannel())) {
      iconName = "kw_zhifubaozhifu64";
    } else if ("PayCenterWechatNative".equals(method.getChannel())) {
      iconName = "kw_pay_icon_wepay";
    } else if ("KWCoin".equals(method.getChannel())) {
      iconName = "kw_pay_icon_pingtaibi";
    } else if ("YiJieAlipayH5".equals(method.getChannel())) {
      iconName = "kw_zhifubaozhifu64";
    } else if ("YiJieWechatH5".equals(method.getChannel())) {
      iconName = "kw_pay_icon_wepay";
    } else {
      iconName = "kw_pay_icon_pingtaibi";
    }
    return ResourceUtils.getDrawableId(this, iconName);
  }

  protected final int getCheckIconRes(boolean check) {
    String iconName = check ? "kw_ic_sdk_zhifu_gouxuan" : "kw_ic_sdk_zhifu_weigouxuan";
    return ResourceUtils.getDrawableId(this, iconName);
  }

  protected OrderRequest createPayRequestWithInfo(String channel, long amount, long realAmount, KwPayInfo info) {
    OrderRequest request = new OrderRequest();
    request.setAmount(amount);
    request.setRealAmount(realAmount);
    request.setChannel(channel);
    request.setGameType(getGameType());
    // This reads the user id without a null check, so a user must already be stored in UserStore
    // before an order is built.
    request.setUserId(String.valueOf(UserStore.getUser().getUserId()));
    if (info != null) {
      request.setSubject(info.getSubject());
      request.setOrderId(info.getOrderId());
      request.setCallbackUrl(info.getCallbackUrl());
      request.setCallbackInfo(info.getCallbackInfo());
    }
    return request;
  }

  protected OrderRequest createPayRequest(String channel, long amount, String subject) {
    // A plain request has no discount: amount is passed as both amount and realAmount, e.g. 600
    // yields amount 600 and realAmount 600.
    final KwPayInfo payInfo = new KwPayInfo(amount, null, subject);
    return createPayRequestWithInfo(channel, amount, amount, payInfo);
  }

  protected void showPayError(int errCode, String msg) {
    showPayError(errCode, msg, false);
  }

  protected abstract void onPayPluginLoaded(PayMethodList result);

  protected final void startPayView(OrderRequest request) {
    // Each start*Pay method builds a different PayView with the same four overrides, so the order
    // result, errors and the progress dialog are handled the same way whatever the channel.
    payView = new NativePayView(this) {
      @Override
      public void onPaySuccess() {
        handleOrderResult(getOrder());
      }

      @Override
      public void onPayFail(String msgText, int errCode) {
        showPayError(errCode, msgText);
      }

      @Override
      public void showLoading() {
        showDialogProgress();
      }

      @Override
      public void hideLoading() {
        hideDialogProgress();
      }
    };
    payView.pay(request);
  }


  protected final boolean checkPluginInstalled(final PayConfig plugin, String channel) {
    final String pkg = plugin == null ? null : plugin.getPackageName();
    // A false return means payment must not start. This happens when package info is missing or
    // the plugin is not installed; in the second case a dialog offers to download it.
    if (TextUtils.isEmpty(pkg)) {
      ToastUtils.showToast("支付插件信息缺失");
      return false;
    } else if (!AppUtils.isPackageInstalled(AppContext.application, pkg)) {
      // The WeChat-plugin message is the default, and it is replaced only for the Alipay native
      // channel.
      String msg = ResourceUtils.getString(this, "kw_no_install_wechat_plugin");
      if ("PayCenterAlipayNative".equals(channel)) {
        msg = ResourceUtils.getString(this, "kw_no_install_alipay_plugin");
      }
      new ConfirmDialog(this, msg, new ConfirmDialog.ConfirmListener() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onSure() {
          downloadPlugin(plugin);
        }
      }).show();
      return false;
    } else {
      ChannelInfo info = AppUtils.getChannelInfo(pkg, AppContext.application);
      // If the installed plugin's channel info cannot be read, the method still returns true after
      // a toast, so payment proceeds unchecked.
      if (info == null || info.getAppKey() == null) {
        ToastUtils.showToast("查询出错");
        return true;
      }
      boolean pluginTest = SdkConfig.isValidAppKey(info.getAppKey());
      boolean appTest = SdkConfig.isContextAppKeyValid(AppContext.application);
      final String pp = pkg;
      // A plugin built for the other environment (test vs. production) gets a dialog offering to
      // uninstall it, but the method still returns true. The current payment is not blocked.
      if (pluginTest != appTest) {
        String content = String.format(Locale.getDefault(),
            "检测到支付插件为%s环境，游戏为%s环境，是否卸载当前插件重新安装？",
            pluginTest ? "测试" : "生产",
            pluginTest ? "生产" : "测试");
        new ConfirmDialog(this, content, new ConfirmDialog.ConfirmListener() {
          @Override
          public void onCancel() {

          }

          @Override
          public void onSure() {
            AppUtils.uninstallApp(BaseRechargeActivity.this, pp);
          }
        }).show();
      }
      return true;
    }
  }

  protected final void startPluginPay(OrderRequest request) {
    // WeChat Native needs the WeChat app as well as the plugin. If it is missing, the market page
    // is opened and the method returns without failing the screen. If no market app can handle the
    // intent, the exception path only shows a toast.
    if (request.getChannel().equals("PayCenterWechatNative")
        && !AppUtils.isPackageInstalled(AppContext.application, "com.tencent.mm")) {
      try {
        Uri uri = Uri.parse("market://details?id=" + "com.tencent.mm");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
        Toast.makeText(this, "您没有安装应用市场", Toast.LENGTH_SHORT).show();
      }
      return;
    } else if (getPayPlugin() == null || getPayPlugin().getPluginConfig() == null
               || TextUtils.isEmpty(getPayPlugin().getPluginConfig().getPackageName())) {
      showPayError(2, "插件信息缺失");
      return;
    }
    payView = new PluginPayView(this, getPayPlugin().getPluginConfig()) {
      @Override
      public void onPaySuccess() {
        handleOrderResult(getOrder());
      }

      @Override
      public void onPayFail(String msgText, int errCode) {
        showPayError(errCode, msgText);
      }

      @Override
      public void showLoading() {
        showDialogProgress();
      }

      @Override
      public void hideLoading() {
        hideDialogProgress();
      }
    };
    payView.pay(request);
  }

  protected final void startNativePay(OrderRequest request) {
    payView = new AlipayPayView(this) {
      @Override
      public void onPaySuccess() {
        handleOrderResult(getOrder());
      }

      @Override
      public void onPayFail(String msgText, int errCode) {
        showPayError(errCode, msgText);
      }

      @Override
      public void showLoading() {
        showDialogProgress();
      }

      @Override
      public void hideLoading() {
        hideDialogProgress();
      }
    };
    payView.pay(request);
  }

  protected final void startWebPay(OrderRequest request) {
    payView = new YiJieWebPayView(this) {
      @Override
      public void onPaySuccess() {
        handleOrderResult(getOrder());
      }

      @Override
      public void onPayFail(String msgText, int errCode) {
        showPayError(errCode, msgText);
      }

      @Override
      public void showLoading() {
        showDialogProgress();
      }

      @Override
      public void hideLoading() {
        hideDialogProgress();
      }
    };
    payView.pay(request);
  }

  protected final void startH5Pay(OrderRequest request) {
    payView = new WebPayView(this) {
      @Override
      public void onPaySuccess() {
        handleOrderResult(getOrder());
      }

      @Override
      public void onPayFail(String msgText, int errCode) {
        showPayError(errCode, msgText);
      }

      @Override
      public void showLoading() {
        showDialogProgress();
      }

      @Override
      public void hideLoading() {
        hideDialogProgress();
      }
    };
    payView.pay(request);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (payView != null) {
      payView.onActivityResult(requestCode, resultCode, data);
    }
  }

  private long lastClickTime;

  // Allows at most one click per second.
  protected final boolean isClickAllowed() {
    long cur = SystemClock.elapsedRealtime();
    boolean result = cur - lastClickTime > 1000;
    lastClickTime = SystemClock.elapsedRealtime();
    return result;
  }

  @Override
  public void onBackPressed() {
    // Back is treated as a forced user cancel, so the listener always hears onPayFail(1, ...) and
    // the screen finishes.
    cancelPay();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A non-null saved state means the activity was recreated mid-payment. The order saved by
    // onSaveInstanceState is queried instead of resuming the lost PayView.
    if (savedInstanceState != null) {
      final OrderInfo order = savedInstanceState.getParcelable("KEY_ORDER");
      if (order != null) {
        final String orderNo = order.getOrderNo();
        api().orderQuery(orderNo).enqueue(new LoadStatusCallback<OrderQueryResult>(getDialogStatus()) {
          @Override
          protected void onSuccess(OrderQueryResult result) {
            super.onSuccess(result);
            // Only "Paid" counts as success. "Fail" and every other status, such as still pending,
            // are reported as code 2 with different messages, and each path finishes the screen.
            if ("Paid".equals(result.getStatus())) {//通知成功
              handlePaySuccess(orderNo);
            } else {
              showPayError(2, ResourceUtils.getString(BaseRechargeActivity.this,
                  "Fail".equals(result.getStatus()) ? "kw_order_pay_fail" : "kw_order_unpay"));
            }
          }

          @Override
          protected void onError(ResponseEnvelope response) {
            super.onError(response);
            showPayError(2, ResourceUtils.getString(BaseRechargeActivity.this, "kw_request_fail"));
          }

          @Override
          public void onFailure(KwRequestException error) {
            super.onFailure(error);
            showPayError(2, ResourceUtils.getString(BaseRechargeActivity.this, "kw_request_fail"));
          }
        });
      } else {
        // The screen was recreated but no order was saved, so the outcome is unknown and it is
        // reported as a pay failure.
        showPayError(2, ResourceUtils.getString(BaseRechargeActivity.this, "kw_pay_fail"));
      }
    }

    // Pay methods load on every create, including recreation, even when the order query above is
    // about to finish the screen.
    loadPayMethods();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // An order is saved only once the PayView has created one; before that, recreation falls into
    // the kw_pay_fail branch of onCreate.
    if (payView != null && payView.getOrder() != null) {
      outState.putParcelable("KEY_ORDER", payView.getOrder());
    }
  }

  protected final void loadPayMethods() {
    BaseCallback<PayMethodList> callback = new BaseCallback<PayMethodList>() {
      @Override
      protected void onSuccess(PayMethodList result) {
        payPlugin = result;
        onPayPluginLoaded(result);
      }

      @Override
      public void onFailure(KwRequestException error) {
        super.onFailure(error);
        // The progress dialog shown in onStart is hidden on failure and on error here; the success
        // path leaves the dialog to onPayPluginLoaded.
        hideDialogProgress();
      }

      @Override
      public void onStart() {
        super.onStart();
        showDialogProgress();
      }

      @Override
      protected void onError(ResponseEnvelope response) {
        super.onError(response);
        hideDialogProgress();
      }
    };
    api().getPayMethod(getGameType()).enqueue(callback);
  }

  protected final void cancelPay() {
    // Forced, so even the cancel code 1 finishes the screen and reaches the listener.
    showPayError(1, ResourceUtils.getString(BaseRechargeActivity.this, "kw_user_cancel"), true);
  }

  protected final void releasePayView() {
    // Clearing the field after onDestroy keeps onActivityResult and onSaveInstanceState from
    // reaching a destroyed view.
    if (payView != null) {
      payView.onDestroy();
      payView = null;
    }
  }

  /**
   * This value goes into both the pay-method query and each OrderRequest, so a subclass that
   * overrides it changes both at once.
   */
  public String getGameType() {
    return "Game";
  }
}
