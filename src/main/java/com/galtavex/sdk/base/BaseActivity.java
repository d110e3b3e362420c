/*
 * Wraps the subclass's layout in a LoadingLayout and drives its loading, empty, error and content
 * overlays, plus a modal progress dialog, from two ObservableLoadStatus objects. onCreate builds
 * the layout from getLayoutId(), creates the dialog, calls initView() and then attaches the status
 * listeners, so the layout and dialog exist before any status reaches them. When the SDK config is
 * not initialized, onCreate finishes the activity at once and leaves those fields null. A local
 * logout broadcast closes the activity, onDestroy unregisters it and cancels KwHttpClient work
 * under the class name, and onResume/onPause report each visible spell to Analytics.
 */
package com.galtavex.sdk.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.net.ObservableLoadStatus;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.VisibilityUtils;
import com.galtavex.sdk.view.dialog.LoadingDialog;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity implements StatusHost {
    /**
     * Wall-clock time of the last onResume, sent to Analytics as the start of the visit.
     */
    private long startTime;
    /**
     * elapsedRealtime() at the last onResume; onPause subtracts it so the reported duration is not
     * affected by wall-clock changes.
     */
    private long resumeTime;

    /**
     * Stays null if onCreate returned before registering, which onDestroy checks.
     */
    private BroadcastReceiver logoutReceiver;

    /**
     * Number of extra LOADED events to absorb before the content is shown; onCreate sets it to 0,
     * so the first LOADED shows content.
     */
    int pageTotal;
    /**
     * LOADED events absorbed so far; only resetPageCount() puts it back to 0.
     */
    int pageLoaded;

    /**
     * 状态集合(Activity/Fragment)
     */
    private ObservableLoadStatus loadStatus = new ObservableLoadStatus();

    /**
     * 状态集合(Dialog)
     */
    private ObservableLoadStatus dialogStatus = new ObservableLoadStatus();

    /**
     * Its show methods need wrapContent to have run, so a subclass returning 0 from getLayoutId()
     * must call wrapContent itself before any status change.
     */
    LoadingLayout statusLayout;
    private LoadingDialog progressDialog;

    /**
     * Each call asks ServiceProxy for a MainApi service; static, so no activity instance is
     * needed.
     */
    protected static MainApi api() {
        return ServiceProxy.getInstance().createService(MainApi.class);
    }

    /**
     * 显示EmptyLayout
     */
    protected final void showEmpty() {
        statusLayout.showEmpty();
    }

    /**
     * 显示加载进度
     */
    public final void showProgress(String msg) {
        // Null before onCreate creates it, or when onCreate finished early; then nothing is shown.
        if (progressDialog != null) {
            // A given message replaces the default and stays for later calls, so
            // showDialogProgress(), which passes null, shows whatever message was last set.
            if (msg != null) {
                // 有需求 加载框显示自定义消息
                progressDialog.setMessage(msg);
            }
            progressDialog.show();
        }
    }

    protected final <T extends View> T findViewByName(String name) {
        // The id is looked up by resource name through ResourceUtils on each call, then searched
        // in this activity's views.
        return findViewById(ResourceUtils.getViewId(this, name));
    }

    /**
     * 显示ContentLayout
     */
    protected final void showContent() {
        statusLayout.showContent();
    }

    /**
     * 设置View，在initView()中调用
     */
    protected abstract void initView();

    /**
     * 获取内容布局资源，如果不传递此ID，需要手动调用{@link LoadingLayout#wrapContent(LayoutInflater, View)}的方法。
     */
    protected abstract int getLayoutId();

    /**
     * 当页面数据加载完成时，是否显示空布局，默认显示
     */
    protected boolean shouldShowEmptyOnLoaded() {
        return true;
    }

    /**
     * 当页面数据加载失败时，是否显示错误布局，默认显示
     */
    protected boolean shouldShowErrorOnFail() {
        return true;
    }

    /**
     * Called from the error layout's reload button through LoadingLayout; only pageLoaded is
     * cleared, pageTotal stays.
     */
    @Override
    public void resetPageCount() {
        pageLoaded = 0;
    }

    /**
     * 0 tells LoadingLayout to lay the status views over the whole content rather than inside a
     * container view.
     */
    @Override
    public int getContentLayoutId() {
        return 0;
    }

    /**
     * The three status layouts are found by resource name and are final, so every subclass shows
     * the same ones.
     */
    @Override
    public final int getEmptyLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_layout_empty");
    }

    @Override
    public final int getErrorLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_layout_error");
    }

    @Override
    public final int getLoadingLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_layout_loading");
    }

    /**
     * 显示加载进度(Dialog)
     */
    public final void showDialogProgress() {
        showProgress(null);
    }

    /**
     * 隐藏加载进度(Dialog)
     */
    public final void hideDialogProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化屏幕方向
        KwLog.logDebug("gameOrientationPortrait", "setUpScreenOrientation: SCREEN_ORIENTATION_LOCKED");
        // Orientation is applied before super.onCreate and before the SDK check, so it is set even
        // for an activity that closes at once.
        AppUtils.applyScreenOrientation(this);
        super.onCreate(savedInstanceState);

        // Without an initialized SDK config the activity closes here; every field set below stays
        // null, and showProgress, hideDialogProgress and onDestroy guard against that.
        if (!SdkConfig.isInitialized()) {
            finish();
            return;
        }
        KwLog.logDebug(getClass().getSimpleName(), "onCreate");

        pageTotal = 0;

        statusLayout = new LoadingLayout(this, this);
        // With 0 no content view is set here, and LoadingLayout has no status views until the
        // subclass calls wrapContent.
        if (getLayoutId() != 0) {
            setContentView(statusLayout.wrapContent(LayoutInflater.from(this), LayoutInflater.from(this)
                    .inflate(getLayoutId(), null)));
        }

        // 设置加载进度对话框
        progressDialog = new LoadingDialog(this);
        // Back can cancel the loading dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在加载中...");

        // 设置页面布局
        initView();
        VisibilityUtils.bindVisibility(this);

        // 设置加载状态变化
        loadStatus.addListener(new ObservableLoadStatus.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(ObservableLoadStatus.LoadStatus loading) {
                // Runs each time loadStatus reports a status and reads statusLayout then, so
                // wrapContent must have run before any status is set.
                switch (loading) {
                    case LOADING_STATUS_LOADED: {
                        // With pageTotal 2, the first two LOADED events raise pageLoaded to 1 and
                        // 2 while the overlay stays; the third finds them equal and shows the
                        // content, as does every later one until resetPageCount().
                        if (pageLoaded == pageTotal) {
                            statusLayout.showContent();
                        } else {
                            pageLoaded++;
                        }
                    }
                    break;

                    case LOADING_STATUS_LOADING:
                        statusLayout.showLoading();
                        break;

                    case LOADING_STATUS_LOAD_ERROR:
                        // A subclass that turns the error view off only loses the loading overlay,
                        // and any empty view stays as it was.
                        if (shouldShowErrorOnFail()) {
                            statusLayout.showError();
                        } else {
                            statusLayout.hideLoading();
                        }
                        break;

                    case LOADING_STATUS_LOAD_EMPTY:
                        // Same choice for an empty result, through shouldShowEmptyOnLoaded().
                        if (shouldShowEmptyOnLoaded()) {
                            statusLayout.showEmpty();
                        } else {
                            statusLayout.hideLoading();
                        }
                        break;

                    // Any other status removes just the loading overlay.
                    default:
                        statusLayout.hideLoading();
                        break;
                }
            }
        });

        // 设置加载状态变化
        dialogStatus.addListener(new ObservableLoadStatus.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(ObservableLoadStatus.LoadStatus loading) {
                // LOADING shows the modal progress dialog; every other status dismisses it.
                switch (loading) {
                    case LOADING_STATUS_LOADING:
                        showDialogProgress();
                        break;

                    default:
                        hideDialogProgress();
                        break;
                }
            }
        });

        // 广播逻辑
        IntentFilter filter = new IntentFilter("com.kwsdk.broadcast.logout.user");
        // A registration failure is printed only when logging is on, and the activity carries on
        // without the logout hook.
        try {
            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each open BaseActivity registers its own receiver, so one logout broadcast
                    // finishes all of them.
                    finish();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
        } catch (Exception e) {
            if (KwLog.isLogEnabled()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The key is the class's full name, which every instance of one subclass shares.
        KwHttpClient.getInstance().cancelAll(getClass().getName());
        // A loading dialog still showing would outlive the activity's window.
        hideDialogProgress();

        // Null only when onCreate returned before creating the receiver; an unregister failure is
        // caught like the register one.
        if (logoutReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
            } catch (Exception e) {
                if (KwLog.isLogEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sends the wall-clock start from onResume and the elapsed time since then, keyed by the
        // simple class name.
        Analytics.recordTimedEvent("PageTime", getClass().getSimpleName(), startTime, SystemClock.elapsedRealtime() -
                resumeTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only a saved non-negative orientation is reapplied; -1, the default when the key is
        // missing, keeps the current one.
        if (savedInstanceState != null) {
            int orientation = savedInstanceState.getInt("orientation", -1);
            if (orientation >= 0) {
                setRequestedOrientation(orientation);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startTime = System.currentTimeMillis();
        resumeTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "orientation" key that onRestoreInstanceState reads back.
        int screenOrientation = AppUtils.getScreenOrientation(this);
        outState.putInt("orientation", screenOrientation);
    }

    /**
     * 获取加载Layout状态(Activity/Fragment)
     *
     * @return 状态集合
     */
    protected final ObservableLoadStatus getLoadStatus() {
        return loadStatus;
    }

    /**
     * 获取加载Layout状态(Dialog)
     *
     * @return 状态集合
     */
    protected final ObservableLoadStatus getDialogStatus() {
        return dialogStatus;
    }
}
