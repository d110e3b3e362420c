/*
 * Sets up a themed dialog with a modal progress dialog, soft keyboard watching and a status
 * object: LOADING shows the progress dialog and every other value hides it. onCreate sets the
 * content from getLayoutId(). If the SDK config is not initialized it then dismisses the dialog
 * and finishes the owning activity. Otherwise it configures the window, calls initView() and
 * attaches the status listener. dismiss() undoes that setup by hiding the progress dialog,
 * unregistering the keyboard watcher and cancelling KwHttpClient work under the class name.
 */
package com.galtavex.sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.net.ObservableLoadStatus;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.SoftKeyboardListener;
import com.galtavex.sdk.tools.VisibilityUtils;
import com.galtavex.sdk.view.dialog.LoadingDialog;

/**
 * Dialog基类
 */
public abstract class BaseDialog extends Dialog implements SoftKeyboardListener.OnKeyboardChangeListener {

    /**
     * 加载进度对话框
     */
    private LoadingDialog progressDialog;

    /**
     * 状态集合
     */
    private ObservableLoadStatus dialogStatus = new ObservableLoadStatus();

    /**
     * 键盘监听
     */
    private SoftKeyboardListener keyboardWatcher;

    protected static MainApi api() {
        return ServiceProxy.getInstance().createService(MainApi.class);
    }

    /**
     * Dialog wraps the given context in a ContextThemeWrapper when a theme is set, so one level is
     * unwrapped; with no Activity found it falls back to the dialog's own context, and callers
     * still have to check for Activity.
     */
    protected final Context getActivityContext() {
        if (getContext() instanceof Activity)
            return getContext();
        if (getContext() instanceof ContextThemeWrapper) {
            Context ownerContext = ((ContextThemeWrapper) getContext()).getBaseContext();
            if (ownerContext instanceof Activity) {
                return ownerContext;
            }
        }

        return getContext();
    }

    /**
     * 获取LayoutId
     */
    protected abstract int getLayoutId();

    public BaseDialog(Context context) {
        // The theme is looked up by resource name when the dialog is built.
        super(context, ResourceUtils.getStyleId(context, "KW.Theme.Light.NoTitle.Dialog"));
    }

    /**
     * 初始化View
     */
    protected abstract void initView();

    /**
     * 通过资源名称查找View
     */
    protected final <T extends View> T findViewByName(String name) {
        return findViewById(ResourceUtils.getViewId(getContext(), name));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        // Both the dialog and its activity close here; progressDialog and keyboardWatcher stay
        // null, which dismiss() and the progress methods tolerate.
        if (!SdkConfig.isInitialized()) {
            dismiss();
            if (getActivityContext() != null && getActivityContext() instanceof Activity) {
                ((Activity) getActivityContext()).finish();
            }
            return;
        }

        Window window = getWindow();
        // Window setup, keyboard watching and the cancel rules are all skipped when there is no
        // window or window manager.
        if (window != null && window.getWindowManager() != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            if (KwLog.isLogEnabled()) {
                KwLog.logDebug("width", windowParams);
            }
            // The attributes are written back unchanged; only the logging above reads them.
            window.setAttributes(windowParams);

            int mode = getSoftInputMode();
            // A subclass returning 0 or less keeps the window's own soft input mode; the default
            // asks for SOFT_INPUT_ADJUST_RESIZE.
            if (mode > 0) {
                window.setSoftInputMode(mode);
            }

            keyboardWatcher = new SoftKeyboardListener(this);     //获取键盘高度回调接口
            // Keyboard changes arrive in onKeyboardChanged below, which only logs unless
            // overridden.
            keyboardWatcher.setCallback(this);
            // By default neither Back nor an outside touch closes the dialog; a subclass returning
            // true keeps Dialog's default cancel behaviour.
            if (!isCancelOnOutsideTouch()) {
                //点击其他区域不会被消失掉
                setCancelable(false);
                setCanceledOnTouchOutside(false);// 外部点击取消
            }
        }

        // 设置加载进度对话框
        progressDialog = new LoadingDialog(getContext());

        // 设置UI
        initView();
        VisibilityUtils.bindVisibility(this);

        // 设置加载状态变化
        dialogStatus.addListener(new ObservableLoadStatus.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(ObservableLoadStatus.LoadStatus loading) {
                KwLog.logDebug("BaseDialog", "OnChanged() called with: loading = [" + loading + "]");
                // Every status other than LOADING hides the progress dialog.
                switch (loading) {
                    case LOADING_STATUS_LOADING:
                        // 出现加载进度对话框
                        showProgress();
                        break;

                    default:
                        // 结束加载进度对话框
                        hideProgress();
                        break;
                }
            }
        });
    }

    @Override
    public void show() {
        // An exception from super.show() is printed and not rethrown, so the dialog just does not
        // appear.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Each cleanup step is null-guarded because dismiss() also runs from onCreate before
        // progressDialog or keyboardWatcher exist.
        super.dismiss();
        hideProgress();

        KwLog.logDebug("BaseDialog", "dismiss: ");
        if (keyboardWatcher != null) {
            keyboardWatcher.unregister();
        }

        // The key is the class's full name, shared by every instance of the subclass.
        KwHttpClient.getInstance().cancelAll(getClass().getName());
    }

    /**
     * 点击外面界面是否自动消失
     * 默认不自动消失，其他
     * 实现类 需要自己重写
     */
    protected boolean isCancelOnOutsideTouch() {
        return false;
    }

    /**
     * 显示加载进度
     */
    public final void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏加载进度
     */
    public final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 获取加载Layout状态
     *
     * @return 状态集合
     */
    protected final ObservableLoadStatus getDialogStatus() {
        return dialogStatus;
    }

    /**
     * 获取SoftInputMode
     *
     * @return 软键盘模式
     */
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onKeyboardChanged(boolean isShow, int keyboardHeight) {
        KwLog.logDebug("BaseDialog", "onKeyboardChange() called with: isShow = [" + isShow + "], keyboardHeight = " +
                "[" + keyboardHeight + "]");
    }
}
