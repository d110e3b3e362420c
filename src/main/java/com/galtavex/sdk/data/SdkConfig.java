/*
 * Holds the SDK's process-wide settings and runs its start-up. init first sets the application
 * context and registers the activity callbacks once. While commonParams is empty, it then fills
 * the request parameters shared by HTTP calls, configures the HTTP client and base URL, and starts
 * account loading, event logging, crash capture and a receiver that refreshes user info. Every
 * init call also requests start configuration from the server and stores it through UserStore.
 * Other classes read the listeners, game key, flags and parameters through the static getters.
 */
package com.galtavex.sdk.data;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.alipay.sdk.app.H5PayActivity;
import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.ClientConfig;
import com.galtavex.kwhttp.HttpLog;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.sdk.KwLoginListener;
import com.galtavex.sdk.KwPayListener;
import com.galtavex.sdk.widget.floatview.FloatViewManager;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.net.CommonHeaderHandle;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.net.ResponseParser;
import com.galtavex.sdk.stat.CrashHandler;
import com.galtavex.sdk.stat.EventEngine;
import com.galtavex.sdk.stat.EventStore;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.DeviceIdHelper;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.UpdateHelper;
import com.galtavex.sdk.view.AccountSelectorActivity;
import com.galtavex.sdk.view.BuyHistoryActivity;
import com.galtavex.sdk.view.CouponActivity;
import com.galtavex.sdk.view.LoginDialogActivity;
import com.galtavex.sdk.view.Mi8LoginDialogActivity;
import com.galtavex.sdk.view.PayGameActivity;
import com.galtavex.sdk.view.PayRechargeActivity;
import com.galtavex.sdk.view.StartBoxActivity;
import com.galtavex.sdk.view.UserCenterActivity;
import com.galtavex.sdk.view.webpay.WebPayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SdkConfig {
    /**
     * testBaseUrl is used when the app key passes isValidAppKey and AppUtils.getBaseUrl supplies
     * nothing. baseUrl is used otherwise.
     */
    private static String                   testBaseUrl          = "http://test.gamesdk.example/sdk/v1/";
    private static String                   baseUrl              = "https://sapi.gamesdk.example/sdk/v1/";
    private static int                      retryTimes           = 3;
    public static  boolean                  enabled              = true;
    public static  KwLoginListener          loginListener;

    /**
     * Written by FloatViewLifecycleCallbacks on each foreground and background transition.
     */
    static boolean inForeground;

    private static boolean                          encryptFlag = false;
    /**
     * The map given to CommonHeaderHandle for requests. isInitialized reports whether it is
     * non-empty, so clearing it makes the next init run the set-up block again.
     */
    public static final Map<String, String>         commonParams;
    /**
     * The null check in init keeps these callbacks from being registered twice with the
     * Application.
     */
    private static  Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private static  String                          platformId;
    private static  String                          gameKey;
    private static  KwPayListener                   payListener;
    private static  long                            timestamp;
    private static  boolean                         floatViewForceClosed;
    /**
     * Simple class names compared against each resumed activity. The floating view is hidden while
     * these screens are in front.
     */
    static ArrayList floatViewExcludedActivities;

    static {
        commonParams = new HashMap<String, String>();
        SdkConfig.floatViewExcludedActivities = new ArrayList() {
            {
                this.add(UserCenterActivity.class.getSimpleName());
                this.add(AccountSelectorActivity.class.getSimpleName());
                this.add(LoginDialogActivity.class.getSimpleName());
                this.add(PayGameActivity.class.getSimpleName());
                this.add(PayRechargeActivity.class.getSimpleName());
                this.add(StartBoxActivity.class.getSimpleName());
                this.add(BuyHistoryActivity.class.getSimpleName());
                this.add(H5PayActivity.class.getSimpleName());
                this.add(Mi8LoginDialogActivity.class.getSimpleName());
                this.add(WebPayActivity.class.getSimpleName());
                this.add(CouponActivity.class.getSimpleName());
            }
        };
    }
    
    public static void setTimestamp(final long timestamp) {
        SdkConfig.timestamp = timestamp;
    }
    
    public static void init(@NonNull final Context context) {
        // Reset on every call, so the encrypt parameter below is always "1".
        SdkConfig.encryptFlag = false;
        KwLog.disableLog();
        HttpLog.disable();

        final Application application = (Application) context.getApplicationContext();
        // Must be set before UserStore and AccountStore run, because they reach SharedPreferences
        // and permission checks through AppContext.application.
        AppContext.application = application;
        KwLog.logDebug("", "is main application " + AppUtils.isMainProcess(application));
        if (SdkConfig.lifecycleCallbacks == null) {
            SdkConfig.lifecycleCallbacks = new FloatViewLifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(SdkConfig.lifecycleCallbacks);
            // Tapping the floating view opens the user center using the context that hosts the
            // view.
            FloatViewManager.getInstance().setClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    UserCenterActivity.start(view.getContext());
                }
            });
        }
        // Runs only while commonParams is empty. After the first pass the map holds entries, so
        // later init calls go straight to the start request.
        if (!isInitialized()) {
            commonParams.clear();
            // The session parameter is added only for a user already logged in at this point.
            if (UserStore.isLoggedIn()) {
                commonParams.put("session", UserStore.getUser().getSession());
            }

            commonParams.put("encrypt", encryptFlag ? "0" : "1");
            commonParams.put("app_key", AppUtils.getAppKey(context));
            commonParams.put("device_id", DeviceIdHelper.getDeviceId(context));
            commonParams.put("", "android");
            commonParams.put("package_name", context.getPackageName());
            commonParams.put("src", AppUtils.getChannelName(context));

            String versionName;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package lookup fails, the version falls back to "1.0.0" so the parameter
                // is still sent.
                versionName = "1.0.0";
            }

            commonParams.put("version", versionName);
            commonParams.put("package_id", AppUtils.getPackageId(context));
            commonParams.put("subpackage_id", AppUtils.getSubpackageId(context));
            commonParams.put("sdk_version", AppUtils.getSdkVersion(context));

            KwHttpClient.getInstance().init(context, new ClientConfig.Builder()
                    .setHeaderHandle(new CommonHeaderHandle(commonParams))
                    .setResponseParser(new ResponseParser())
                    .build());
            // A non-empty AppUtils.getBaseUrl value wins. Otherwise an app key starting with
            // "test" or "0" selects testBaseUrl, and any other key selects baseUrl. Example: key
            // "test42" with no configured value goes to testBaseUrl.
            final String baseUrlSetting = AppUtils.getBaseUrl(context);
            ServiceProxy.getInstance().setBaseUrl(!TextUtils.isEmpty(baseUrlSetting) ? baseUrlSetting :
                    isValidAppKey(AppUtils.getAppKey(context)) ? testBaseUrl : baseUrl);

            SdkConfig.platformId = AppUtils.getAppLabel(context);
            // Saved accounts are read only with write-storage permission. loadInBackground checks
            // that permission again together with the emulated-storage condition.
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AccountStore.getInstance().loadInBackground();
            }

            EventStore.open(context.getFilesDir().getAbsolutePath());
            EventEngine.getInstance().start();
            // Skips installation when a CrashHandler is already the default handler, so it is not
            // replaced by another one.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            }

            UpdateHelper.getInstance();
            // A leftover update APK at UpdateHelper's path is deleted at start-up.
            final File apk = UpdateHelper.getApkFile(application);
            if (apk.exists()) {
                apk.delete();
            }

            // Each "com.kwsdk.broadcast.update.user" local broadcast triggers a user-info request.
            // Its result goes through UserStore.selectDefaultServer, which picks the current role
            // and saves the user.
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public final void onReceive(final Context receiverContext, final Intent intent) {
                    ServiceProxy.getInstance().createService(MainApi.class).getUserInfo()
                            .enqueue("init", new BaseCallback<LoginUserInfo>() {
                                @Override
                                protected final void onSuccess(final LoginUserInfo userInfo) {
                                    UserStore.selectDefaultServer(userInfo);
                                }
                            });
                }
            }, new IntentFilter("com.kwsdk.broadcast.update.user"));
        }

        // Sent on every init call. On success, the config is stored through
        // UserStore.saveStartInfo, and when it carries service info the API and CDN base URLs are
        // updated from it. Only onSuccess is overridden here.
        ServiceProxy.getInstance().createService(MainApi.class).start().enqueue(new BaseCallback<ConfigData>() {
            @Override
            protected final void onSuccess(final ConfigData configData) {
                UserStore.saveStartInfo(configData);
                if (configData.getServiceInfo() != null) {
                    AppUtils.setApiBaseUrl(configData.getServiceInfo().getApiUrl());
                    AppUtils.setCdnBaseUrl(configData.getServiceInfo().getCdnUrl());
                }
            }
        });
    }

    public static void setLoginListener(@NonNull final KwLoginListener loginListener) {
        SdkConfig.loginListener = loginListener;
    }

    public static void setPayListener(@NonNull final KwPayListener payListener) {
        SdkConfig.payListener = payListener;
    }

    public static void setGameKey(@NonNull final String gameKey) {
        SdkConfig.gameKey = gameKey;
    }

    public static void setEnabled(final boolean enabled) {
        SdkConfig.enabled = enabled;
    }

    /**
     * Applies isValidAppKey to the application's own key, read through AppContext.application,
     * which init sets.
     */
    public static boolean isCurrentAppKeyValid() {
        return isValidAppKey(AppUtils.getAppKey(AppContext.application));
    }

    public static void setFloatViewForceClosed(final boolean floatViewForceClosed) {
        SdkConfig.floatViewForceClosed = floatViewForceClosed;
    }

    /**
     * True once init has filled commonParams.
     */
    public static boolean isInitialized() {
        return SdkConfig.commonParams.size() != 0;
    }

    public static boolean isContextAppKeyValid(@NonNull final Context context) {
        return isValidAppKey(AppUtils.getAppKey(context));
    }

    /**
     * Null or empty keys are rejected. Otherwise a key is accepted when it starts with "test" or
     * "0". Example: "0a1" and "test" pass, while "a0" fails. This result selects the test server
     * URL and the dev account file.
     */
    public static boolean isValidAppKey(final String appKey) {
        if (TextUtils.isEmpty(appKey)) {
            return false;
        }
        return appKey.startsWith("test") || appKey.startsWith("0");
    }

    public static boolean isSdkEnabled() {
        return SdkConfig.enabled;
    }

    public static Map<String, String> getCommonParams() {
        return commonParams;
    }

    public static KwLoginListener getLoginListener() {
        return loginListener;
    }

    public static String getPlatformId() {
        return SdkConfig.platformId;
    }

    public static String getGameKey() {
        return SdkConfig.gameKey;
    }

    public static KwPayListener getPayListener() {
        return SdkConfig.payListener;
    }

    public static long getTimestamp() {
        return SdkConfig.timestamp;
    }

    public static boolean isFloatViewForceClosed() {
        return SdkConfig.floatViewForceClosed;
    }
}
