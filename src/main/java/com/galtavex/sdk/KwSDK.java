/*
 * Static entry point the host game calls for SDK actions: init, login and logout, float view
 * control, exit, role submission, anti-addiction and gift code queries, payment, recharge and
 * real-name binding. Many actions first test SdkConfig.isInitialized() and then
 * UserStore.isLoggedIn(), reporting a refusal through the caller's listener when there is one and
 * otherwise as a toast. Login and payment store their listener in SdkConfig and start an activity
 * that reports the outcome later. Logout, role submission and the two queries instead enqueue a
 * MainApi request built by ServiceProxy and answer from its BaseCallback. Shared state lives in
 * SdkConfig, UserStore and the FloatViewManager singleton.
 */
package com.galtavex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.data.AntiAddictionInfo;
import com.galtavex.sdk.data.RoleInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.VisibilityUtils;
import com.galtavex.sdk.view.AccountSelectorActivity;
import com.galtavex.sdk.view.BindRealNameDialogActivity;
import com.galtavex.sdk.view.LoginDialogActivity;
import com.galtavex.sdk.view.PayGameActivity;
import com.galtavex.sdk.view.PayRechargeActivity;
import com.galtavex.sdk.view.UserCenterActivity;
import com.galtavex.sdk.view.dialog.ConfirmDialog;
import com.galtavex.sdk.widget.floatview.FloatViewManager;

public class KwSDK {

    /**
     * Tag for the start and end debug lines every public method writes when KwLog logging is on.
     */
    private static final String TAG = "KWSDK_ENTER";

    /**
     * 是否开启debug模式
     */
    public static boolean isDebug() {
        // The answer comes only from SdkConfig.isContextAppKeyValid applied to the stored
        // AppContext.application; no other flag here feeds it.
        return SdkConfig.isContextAppKeyValid(AppContext.application);
    }

    public static Application getApplication() {
        // Returns the static AppContext.application; every ResourceUtils string lookup in this
        // class passes this value as its context.
        return AppContext.application;
    }

    /**
     * 初始化sdk
     *
     * @param context 应用上下文|Activity
     */
    public static void init(final Context context) {
        // This method only forwards to SdkConfig.init. The other methods here test
        // SdkConfig.isInitialized() before acting. Each log line sits inside isLogEnable() so the
        // message string is not concatenated when logging is off.
        if (isLogEnable()) {
            log(TAG, "init() start called with: context = [" + context + "]");
        }
        // 配置app相关参数
        SdkConfig.init(context);
        if (isLogEnable()) {
            log(TAG, "init() end called with: context = [" + context + "]");
        }
    }


    /**
     * 展示用户中心
     */
    public static void goUserCenter(final Activity activity) {
        if (isLogEnable()) {
            log(TAG, "goUserCenter() start called with: activity = [" + activity + "]");
        }
        // When uninitialized, this shows a toast and returns before the end log line.
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            return;
        }
        // Unlike the other gates in this class, this one goes through isLogin(), which also needs
        // SdkConfig.isSdkEnabled() to be false, so a stored user alone is not enough to open the
        // user center.
        if (isLogin()) {
            UserCenterActivity.start(activity);
        } else {
            //用户未登录
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_unlogin"));
        }
        // Reached after either branch, but not after the uninitialized early return.
        if (isLogEnable()) {
            log(TAG, "goUserCenter() end called with: activity = [" + activity + "]");
        }
    }

    /**
     * @param activity 当前Activity
     *                 触发登录方法
     */
    public static void login(final Activity activity, final KwLoginListener listener) {
        if (isLogEnable()) {
            log(TAG, "login() start called with: activity = [" + activity + "]" + ",  KWLog.inListener = [" + listener + "]");
        }
        // The listener is called here without a null test, and no screen opens.
        if (!SdkConfig.isInitialized()) {
            listener.onFail(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            return;
        }
        // The listener is stored before any screen starts because the login screens report their
        // result later through SdkConfig rather than through this call.
        SdkConfig.setLoginListener(listener);
        // A stored user goes straight to the account selector, with that user and the flag true.
        // Without one, the login dialog opens.
        if (UserStore.isLoggedIn()) {
            AccountSelectorActivity.start(activity, UserStore.getUser(), true);
        } else {
            LoginDialogActivity.start(activity);
        }
        if (isLogEnable()) {
            log(TAG, "login() end called with: activity = [" + activity + "]" + ",  KWLog.inListener = [" + listener + "]");
        }
    }

    /**
     * 退出登录
     */
    public static void loginOut(final Activity activity, final KwMessageListener kwMessageListener) {
        if (isLogEnable()) {
            log(TAG, "loginOut() start called with: activity = [" + activity + "], kwMessageListener = [" + kwMessageListener + "]");
        }
        // The listener is optional here: every call on it below is guarded by a null test.
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            if (kwMessageListener != null) {
                kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            }
            return;
        }
        // Not logged in gives a toast only. The listener is not told, so a caller waiting on it
        // gets no answer.
        if (!UserStore.isLoggedIn()) {
            //用户未登录
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            return;
        }
        // The server logout runs only after the user confirms. The local user is cleared only in
        // onSuccess, so a failed request leaves the user logged in on this device.
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, ResourceUtils.getString(getApplication(), "kw_logout_account"), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onSure() {
                ServiceProxy.getInstance().createService(MainApi.class).logout()
                        .enqueue(new BaseCallback<Object>() {
                            @Override
                            protected void onSuccess(Object obj) {
                                UserStore.clearUser();
                                if (kwMessageListener != null) {
                                    kwMessageListener.onSuccess();
                                }
                            }

                            @Override
                            protected void onError(ResponseEnvelope<Object> response) {
                                // The base handling runs first, and then the listener receives the
                                // server's own message.
                                super.onError(response);
                                if (kwMessageListener != null) {
                                    kwMessageListener.onFail(response.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(KwRequestException exception) {
                                super.onFailure(exception);
                                if (kwMessageListener != null) {
                                    // Transport failures report the fixed network-error string
                                    // rather than the exception text.
                                    kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_net_error"));
                                }
                            }
                        });
            }

            @Override
            public void onCancel() {
                if (kwMessageListener != null) {
                    kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_user_cancel"));
                }
            }
        });
        // show() returns at once, so the end log line below runs before the user answers.
        confirmDialog.show();
        if (isLogEnable()) {
            log(TAG, "loginOut() end called with: activity = [" + activity + "], kwMessageListener = [" + kwMessageListener + "]");
        }
    }

    public static void loginOutNoDialog(Activity activity, final KwMessageListener kwMessageListener) {
        if (isLogEnable()) {
            log(TAG, "loginOutNoDialog() start called with: activity = [" + activity + "], kwMessageListener = [" + kwMessageListener + "]");
        }
        // Skips the init check, the login check and the dialog of loginOut. Every callback calls
        // the listener without a null test, so a non-null listener is needed for this path.
        ServiceProxy.getInstance().createService(MainApi.class).logout().enqueue(new BaseCallback<Object>() {
            @Override
            protected void onSuccess(final Object obj) {
                UserStore.clearUser();
                kwMessageListener.onSuccess();
            }

            @Override
            protected void onError(ResponseEnvelope<Object> response) {
                super.onError(response);
                kwMessageListener.onFail(response.getMessage());
            }

            @Override
            public void onFailure(KwRequestException exception) {
                super.onFailure(exception);
                kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_net_error"));
            }
        });
        if (isLogEnable()) {
            log(TAG, "loginOutNoDialog() end called with: activity = [" + activity + "], kwMessageListener = [" + kwMessageListener + "]");
        }
    }

    public static void hideFloatView(Activity activity) {
        if (isLogEnable()) {
            log(TAG, "hideFloatView() start called with: activity = [" + activity + "]");
        }
        // The forced-close flag is set whether or not the view is showing. hide() is called only
        // when it is showing.
        SdkConfig.setFloatViewForceClosed(true);
        if (FloatViewManager.getInstance().isShowing()) {
            FloatViewManager.getInstance().hide();
        }
        if (isLogEnable()) {
            log(TAG, "hideFloatView() end called with: activity = [" + activity + "]");
        }
    }

    public static void showFloatView(Activity activity) {
        if (isLogEnable()) {
            log(TAG, "showFloatView() start called with: activity = [" + activity + "]");
        }
        // Clears the forced-close flag, then shows the view only if it is not already visible.
        // isPortrait(activity) picks the portrait or the landscape variant.
        SdkConfig.setFloatViewForceClosed(false);
        if (!FloatViewManager.getInstance().isShowing()) {
            if (FloatViewManager.getInstance().isPortrait(activity)) {
                FloatViewManager.getInstance().showPortrait(activity);
            } else {
                FloatViewManager.getInstance().showLandscape(activity);
            }
        }
        if (isLogEnable()) {
            log(TAG, "showFloatView() end called with: activity = [" + activity + "]");
        }
    }

    /**
     * 是否展示退出窗口
     */
    public static boolean isShowExitDialog() {
        if (isLogEnable()) {
            log(TAG, "isShowExitDialog() start called");
        }
        // The result is whatever VisibilityUtils reports for the SWITCH_SHOW_EXIT_DIALOG key.
        boolean showExitDialog = VisibilityUtils.isFeatureEnabled("SWITCH_SHOW_EXIT_DIALOG");
        if (isLogEnable()) {
            log(TAG, "isShowExitDialog() end called");
        }
        return showExitDialog;
    }

    /**
     * 释放sdk
     */
    public static void exit(final Activity activity) {
        if (isLogEnable()) {
            log(TAG, "exit() start called with: activity = [" + activity + "]");
        }
        // Resets two SdkConfig flags: enabled becomes true and forced-close becomes false. Neither
        // depends on the init or login state, and neither is checked against it here.
        SdkConfig.setEnabled(true);
        SdkConfig.setFloatViewForceClosed(false);
        // The instance returned here is not used. The following static destroy() tears down the
        // float view manager.
        FloatViewManager.getInstance();
        FloatViewManager.destroy();
        if (isLogEnable()) {
            log(TAG, "exit() end called with: activity = [" + activity + "]");
        }
    }

    public static void exit(final Activity activity, final KwMessageListener kwMessageListener) {
        if (isLogEnable()) {
            log(TAG, "exit() start called with: activity = [" + activity + "], kwMessageListener = [" + kwMessageListener + "]");
        }
        // A null listener exits at once, with no confirmation dialog.
        if (kwMessageListener == null) {
            exit(activity);
            return;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, ResourceUtils.getString(getApplication(), "kw_logout_game"), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onSure() {
                // The exit work runs before success is reported, so by the time the listener hears
                // it, the float view manager has been destroyed.
                exit(activity);
                if (kwMessageListener != null) {
                    kwMessageListener.onSuccess();
                }
            }

            @Override
            public void onCancel() {
                // Declining the dialog leaves the SDK state untouched and reports the user-cancel
                // string.
                if (kwMessageListener != null) {
                    kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_user_cancel"));
                }
            }
        });
        confirmDialog.show();
        if (isLogEnable()) {
            log(TAG, "exit() end called with: activity = [" + activity + "], kwMessageListener = [" + kwMessageListener + "]");
        }
    }

    /**
     * 用于返回当前状态
     *
     * @return 返回用户{@link KwUserInfo}, 若SDK未初始化, 返回为null
     */
    public static KwUserInfo getUserInfo() {
        if (isLogEnable()) {
            log(TAG, "getUserInfo() start called");
        }
        // Before init, the caller gets null together with a toast, and the end log line is
        // skipped.
        if (!SdkConfig.isInitialized()) {
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            return null;
        } else {
            if (isLogEnable()) {
                log(TAG, "getUserInfo() end called");
            }
            // The returned object is assembled by UserStore.buildUserInfo; there is no login check
            // on this path.
            return UserStore.buildUserInfo();
        }
    }

    /**
     * 获取当前sdk版本
     */
    public static String getSDKVersion(Context context) {
        // Thin delegation to AppUtils. No init check, so the result does not depend on init having
        // run.
        return AppUtils.getSdkVersion(context);
    }

    /**
     * 获取appKey
     * @return appKey
     */
    public static String getAppKey(Context context) {
        // Delegates to AppUtils, with no init or login check.
        return AppUtils.getAppKey(context);
    }

    /**
     * 获取appId
     * @return appId
     */
    public static long getAppId(Context context) {
        // Delegates to AppUtils and returns its long id as is.
        return AppUtils.getAppId(context);
    }


    /**
     * 提交游戏角色信息接口
     */
    public static void submitRoleInfo(Activity activity, final KwRoleInfo info, final KwMessageListener kwMessageListener) {
        if (isLogEnable()) {
            log(TAG, "submitRoleInfo() start called with: activity = [" + activity + "], uploadRoleInfo = [" + info + "], kwMessageListener = [" + kwMessageListener + "]");
        }
        // Each refusal reaches the listener only when one was given; otherwise it is silent, with
        // no toast.
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            if (kwMessageListener != null) {
                kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            }
            return;
        }
        if (!UserStore.isLoggedIn()) {
            //用户未登录
            if (kwMessageListener != null) {
                kwMessageListener.onFail(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            }
            return;
        }
        // The call accepts a null info. setCurrentRoleId runs only on a non-null object, and null
        // is still passed to submitRole.
        if (info != null) {
            info.setCurrentRoleId();
        }
        ServiceProxy.getInstance().createService(MainApi.class).submitRole(info)
                .enqueue(new BaseCallback<RoleInfo>() {
                    @Override
                    public void onSuccess(RoleInfo roleInfo) {
                        // The server's RoleInfo reply is stored together with the current user, so
                        // later reads from UserStore see the role the server returned.
                        UserStore.saveUserWithServer(UserStore.getUser(), roleInfo);
                        if (kwMessageListener != null) {
                            kwMessageListener.onSuccess();
                        }
                    }

                    @Override
                    protected void onError(ResponseEnvelope<RoleInfo> response) {
                        super.onError(response);
                        if (kwMessageListener != null) {
                            kwMessageListener.onFail(response.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(KwRequestException exception) {
                        super.onFailure(exception);
                        if (kwMessageListener != null) {
                            // Unlike the logout paths, a transport failure passes the exception's
                            // own message to the listener.
                            kwMessageListener.onFail(exception.getMessage());
                        }
                    }

                });
        if (isLogEnable()) {
            log(TAG, "submitRoleInfo() end called with: activity = [" + activity + "], uploadRoleInfo = [" + info + "], kwMessageListener = [" + kwMessageListener + "]");
        }
    }

    /**
     * 是否已登录
     *
     * @return boolean 是否已经登录
     */
    public static boolean isLogin() {
        if (isLogEnable()) {
            log(TAG, "isLogin() start called");
        }
        // Before init this is false, and the end log line is skipped.
        if (!SdkConfig.isInitialized()) {
            return false;
        } else {
            // Both conditions must hold. For example, a stored user together with
            // SdkConfig.isSdkEnabled() returning true gives false.
            boolean loggedIn = UserStore.isLoggedIn() && !SdkConfig.isSdkEnabled();
            if (isLogEnable()) {
                log(TAG, "isLogin() end called");
            }
            return loggedIn;
        }
    }

    /**
     * 防沉迷info
     *
     * @param listener 监听
     */
    public static void antiAddictionQuery(final Activity activity, final KwStatesListener listener) {
        if (isLogEnable()) {
            log(TAG, "antiAddictionQuery() start called with: activity = [" + activity + "], listener = [" + listener + "]");
        }
        // A null listener returns silently, since every result of this method is delivered through
        // it.
        if (listener == null) {
            return;
        }
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            listener.onFail(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            return;
        }
        if (!UserStore.isLoggedIn()) {
            //用户未登录
            listener.onFail(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            return;
        }
        // The login check above comes first, so this request is only sent for a stored user.
        ServiceProxy.getInstance().createService(MainApi.class).getAntiAddiction().enqueue(
                new BaseCallback<AntiAddictionInfo>() {
                    @Override
                    protected void onSuccess(AntiAddictionInfo antiAddictionInfo) {
                        // Only the state value from the reply is forwarded; the rest of
                        // AntiAddictionInfo is dropped.
                        listener.onSuccess(antiAddictionInfo.getState());
                    }

                    @Override
                    protected void onError(ResponseEnvelope<AntiAddictionInfo> response) {
                        super.onError(response);
                        // The server's message is discarded and replaced by the fixed
                        // data-exception string.
                        listener.onFail(ResourceUtils.getString(getApplication(), "kw_data_exception"));
                    }

                    @Override
                    public void onFailure(KwRequestException exception) {
                        // This override does not call super.onFailure, unlike the logout and role
                        // callbacks, so only the network-error string is produced.
                        listener.onFail(ResourceUtils.getString(getApplication(), "kw_net_error"));
                    }
                });
        if (isLogEnable()) {
            log(TAG, "antiAddictionQuery() end called with: activity = [" + activity + "], listener = [" + listener + "]");
        }
    }

    /**
     * 支付
     *
     * @param kwPayInfo 支付信息
     */
    public static void pay(Activity activity, KwPayInfo kwPayInfo, KwPayListener listener) {
        if (isLogEnable()) {
            log(TAG, "pay() start called with: activity = [" + activity + "], kwPayInfo = [" + kwPayInfo + "], listener = [" + listener + "]");
        }
        // Before init, a non-null listener receives onPayFail with code 100 and the uninitialized
        // string.
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            if (listener != null) {
                listener.onPayFail(100, ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            }
            return;
        }
        // Not logged in shows a toast only. The listener is not called, so the caller gets no pay
        // result.
        if (!UserStore.isLoggedIn()) {
            //用户未登录
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            return;
        }
        // The listener must be stored before PayGameActivity starts, because that screen reports
        // the outcome later through SdkConfig.
        SdkConfig.setPayListener(listener);
        PayGameActivity.start(activity, kwPayInfo);
        if (isLogEnable()) {
            log(TAG, "pay() end called with: activity = [" + activity + "], kwPayInfo = [" + kwPayInfo + "], listener = [" + listener + "]");
        }
    }

    /**
     * kw币充值
     *
     * @param kwOrderId kw币充值订单号
     * @param listener  返回支付状态
     */
    public static void kwCoinRecharge(Activity activity, String kwOrderId, KwPayListener listener) {
        if (isLogEnable()) {
            log(TAG, "kwCoinRecharge() start called with: activity = [" + activity + "], orderId = [" + kwOrderId + "], listener = [" + listener + "]");
        }
        // Same uninitialized reply as pay, code 100 with the uninitialized string, sent only to a
        // non-null listener.
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            if (listener != null) {
                listener.onPayFail(100, ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            }
            return;
        }
        // As in pay, a missing login shows a toast only and the listener is not called.
        if (!UserStore.isLoggedIn()) {
            //用户未登录
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            return;
        }
        // Stored before the recharge screen launches with the order id, so that screen can report
        // success or failure later.
        SdkConfig.setPayListener(listener);
        PayRechargeActivity.launch(activity, kwOrderId);
        if (isLogEnable()) {
            log(TAG, "kwCoinRecharge() end called with: activity = [" + activity + "], orderId = [" + kwOrderId + "], listener = [" + listener + "]");
        }
    }

    /**
     * 礼包兑换码
     *
     * @param gifCode  兑换码
     * @param listener 返回状态接口
     */
    public static void gifCodeVerify(Activity activity, final String gifCode, final KwStatesListener listener) {
        if (isLogEnable()) {
            log(TAG, "gifCodeVerify() called with: activity = [" + activity + "], gifCode = [" + gifCode + "], listener = [" + listener + "]");
        }
        // A null listener returns silently, as in antiAddictionQuery.
        if (listener == null) {
            return;
        }
        if (!SdkConfig.isInitialized()) {
            listener.onFail(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            return;
        }
        if (!UserStore.isLoggedIn()) {
            listener.onFail(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            return;
        }
        // getUser() is dereferenced for its id; the login check above is what keeps this path to a
        // stored user. The reply is parsed as AntiAddictionInfo and only its state is passed on.
        ServiceProxy.getInstance().createService(MainApi.class).gitCodeVerify(gifCode, UserStore.getUser().getUserId()).enqueue(
                new BaseCallback<AntiAddictionInfo>() {
                    @Override
                    protected void onSuccess(AntiAddictionInfo antiAddictionInfo) {
                        listener.onSuccess(antiAddictionInfo.getState());
                    }

                    @Override
                    protected void onError(ResponseEnvelope<AntiAddictionInfo> response) {
                        super.onError(response);
                        // As in the anti-addiction query, the server message is replaced by the
                        // fixed data-exception string.
                        listener.onFail(ResourceUtils.getString(getApplication(), "kw_data_exception"));
                    }

                    @Override
                    public void onFailure(final KwRequestException exception) {
                        // Transport failures give only the network-error string; super.onFailure
                        // is not called.
                        listener.onFail(ResourceUtils.getString(getApplication(), "kw_net_error"));
                    }
                });
        if (isLogEnable()) {
            log(TAG, "gifCodeVerify() end called with: activity = [" + activity + "], gifCode = [" + gifCode + "], listener = [" + listener + "]");
        }
    }

    /**
     * 调起实名注册页面
     */
    public static void realNameRegister(Activity activity) {
        if (isLogEnable()) {
            log(TAG, "realNameRegister() called start with: activity = [" + activity + "]");
        }
        // Both refusals here are toasts, since this method takes no listener.
        if (!SdkConfig.isInitialized()) {
            //SDK还未初始化
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_sdk_uninit"));
            return;
        }
        if (!UserStore.isLoggedIn()) {
            //用户未登录
            ToastUtils.showToast(ResourceUtils.getString(getApplication(), "kw_unlogin"));
            return;
        }
        // Starts the real-name binding screen; any result it produces is not returned through this
        // method.
        BindRealNameDialogActivity.start(activity);
        if (isLogEnable()) {
            log(TAG, "realNameRegister() called end with: activity = [" + activity + "]");
        }
    }

    /**
     * Every log guard in this class reads this helper, so KwLog.isLogEnabled() switches all of
     * them together.
     */
    private static boolean isLogEnable() {
        return KwLog.isLogEnabled();
    }

    /**
     * All debug output in this class goes through KwLog.logDebug under the single TAG.
     */
    private static void log(String tag, String msg) {
        KwLog.logDebug(tag, msg);
    }
}
