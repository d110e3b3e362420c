/*
 * Works like the activity base, but per view: onCreateView inflates getLayoutId(), wraps it in a
 * LoadingLayout and wires two fresh ObservableLoadStatus objects. One drives the loading, empty,
 * error and content overlays, the other a modal progress dialog. Subclasses build their views in
 * onViewCreated(View), which runs after the layout is wrapped, so a status set from there already
 * finds the overlays. onResume and onPause send page time to Analytics under getPageName(), and
 * onDestroy cancels KwHttpClient work under the class name.
 */
package com.galtavex.sdk.base;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.net.ObservableLoadStatus;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.VisibilityUtils;
import com.galtavex.sdk.view.dialog.LoadingDialog;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment implements StatusHost {

    private long startTime;
    private long resumeTime;

    /**
     * Extra LOADED events to absorb before content shows; set to 0 for each new view.
     */
    int pageTotal;
    /**
     * onCreateView does not reset this; only resetPageCount() does, so a recreated view continues
     * from the earlier count.
     */
    int pageLoaded;

    /**
     * 加载进度对话框
     */
    private LoadingDialog progressDialog;

    /**
     * 状态集合(Activity/Fragment)
     */
    private ObservableLoadStatus loadStatus = new ObservableLoadStatus();

    /**
     * 状态集合(Dialog)
     */
    private ObservableLoadStatus dialogStatus = new ObservableLoadStatus();

    /**
     * Layout状态
     */
    LoadingLayout statusLayout;

    public static MainApi api() {
        return ServiceProxy.getInstance().createService(MainApi.class);
    }

    /**
     * The id is resolved by name through the activity, then searched only inside the given view,
     * such as the one passed to onViewCreated.
     */
    public final <T extends View> T findViewByName(View view, String name) {
        return view.findViewById(ResourceUtils.getViewId(getActivity(), name));
    }

    /**
     * 显示加载进度
     */
    public final void showProgress() {
        // Null until the first onCreateView.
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
     * 显示EmptyLayout
     */
    protected final void showEmpty() {
        statusLayout.showEmpty();
    }

    /**
     * 当页面数据加载完成时，是否显示空布局，默认显示
     */
    protected boolean shouldShowEmptyOnLoaded() {
        return true;
    }


    /**
     * Only pageLoaded is cleared; LoadingLayout's reload button calls this.
     */
    @Override
    public void resetPageCount() {
        pageLoaded = 0;
    }

    @Override
    public int getContentLayoutId() {
        return 0;
    }

    @Override
    public final int getEmptyLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_layout_empty");
    }

    @Override
    public final int getErrorLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_layout_error");
    }

    @Override
    public final int getLoadingLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_layout_loading");
    }

    /**
     * 显示ContentLayout
     */
    protected final void showContent() {
        statusLayout.showContent();
    }

    /**
     * 设置View，在onCreateView()中调用
     */
    protected abstract void onViewCreated(View view);

    /**
     * 获取内容布局资源
     */
    protected abstract int getLayoutId();

    /**
     * 获取加载Layout状态(Activity/Fragment)
     *
     * @return 状态集合
     */
    protected final ObservableLoadStatus getLoadStatus() {
        // onCreateView replaces this object for each view, so fetch it again after a new view
        // rather than keeping an old reference.
        return loadStatus;
    }

    /**
     * 获取加载Layout状态(Dialog)
     *
     * @return 状态集合
     */
    public final ObservableLoadStatus getDialogStatus() {
        return dialogStatus;
    }

    /**
     * Name reported to Analytics with this page's visible time.
     */
    protected abstract String getPageName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called through also before init (a restored process): the framework requires it, and the
        // activity closes itself then.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_* attributes from the XML are not
        // applied.
        View contentView = inflater.inflate(getLayoutId(), null);

        // 设置加载进度对话框
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在加载中...");

        // pageTotal starts at 0 so the first LOADED event shows the content.
        pageTotal = 0;
        // Fresh statuses for each view, so the listeners of an earlier view do not pile up.
        loadStatus = new ObservableLoadStatus();
        dialogStatus = new ObservableLoadStatus();
        // 设置加载状态变化
        loadStatus.addListener(new ObservableLoadStatus.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(ObservableLoadStatus.LoadStatus loading) {
                switch (loading) {
                    case LOADING_STATUS_LOADED: {
                        // With pageTotal 1 and pageLoaded 0, one LOADED only raises pageLoaded to
                        // 1; the next shows the content.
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
                        // Unlike the activity base there is no hook here to skip the error view.
                        statusLayout.showError();
                        break;

                    case LOADING_STATUS_LOAD_EMPTY:
                        if (shouldShowEmptyOnLoaded()) {
                            statusLayout.showEmpty();
                        } else {
                            statusLayout.hideLoading();
                        }
                        break;

                    // Any other status removes only the loading overlay.
                    default: {
                        statusLayout.hideLoading();
                    }
                    break;
                }
            }
        });

        // 设置加载状态变化
        dialogStatus.addListener(new ObservableLoadStatus.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(ObservableLoadStatus.LoadStatus loading) {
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

        // 设置Layout的布局
        statusLayout = new LoadingLayout(getContext(), this);
        // The listeners above read statusLayout only when a status fires, so creating it after
        // them works as long as nothing sets a status before this point.
        contentView = statusLayout.wrapContent(inflater, contentView);

        // 设置界面
        onViewCreated(contentView);
        VisibilityUtils.bindVisibility(this);
        // Returning true consumes every touch that no child handled, so touches do not fall
        // through to views behind the fragment.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return contentView;
    }

    @Override
    public void onDestroy() {
        KwLog.logDebug("BaseFragment", getClass().getSimpleName() + "onDestroy() called");
        super.onDestroy();

        // The key is the class's full name, shared by every instance of the subclass.
        KwHttpClient.getInstance().cancelAll(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The duration comes from elapsedRealtime set in onResume, so wall-clock changes do not
        // affect it.
        Analytics.recordTimedEvent("PageTime", getPageName(), startTime, SystemClock.elapsedRealtime() - resumeTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        resumeTime = SystemClock.elapsedRealtime();
    }
}
