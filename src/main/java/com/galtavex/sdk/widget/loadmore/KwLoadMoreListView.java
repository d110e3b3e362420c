/*
 * Extends a ListView with a footer that asks a listener for more rows when the list is scrolled to
 * its end. One internal scroll listener, registered through the superclass, forwards to any
 * listener set from outside and fires the load request once per load, guarded by isLoading. The
 * caller ends each load with finishLoading, showError or hideFooter. Each of these sets the state,
 * adds or removes the footer to match, and clears isLoading so the next end-of-list scroll can
 * load again. In the error state, a tap on the footer retries.
 */
package com.galtavex.sdk.widget.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;

/**
 * 带加载更多功能的 ListView
 */
public class KwLoadMoreListView extends ListView {
    /**
     * Guard so onLoadMore fires once, until the caller reports the outcome.
     */
    private boolean isLoading;
    private LoadMoreFooter footerView;
    private LoadMoreListener loadMoreListener;
    private States states = States.loading;

    /**
     * Listener set from outside; onScroll and onScrollStateChanged are forwarded to it.
     */
    private AbsListView.OnScrollListener scrollListener;

    public KwLoadMoreListView(Context context) {
        super(context);
        initListeners();
    }

    public KwLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public KwLoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    /**
     * Needs an adapter already set. The current adapter is taken as a HeaderViewListAdapter, and
     * after the footer is re-added its wrapped adapter is set again, so the list is rebuilt with
     * the footer.
     */
    private void updateFooter() {
        if (!states.isNeedFooter()) {
            // 不显示底部
            removeFooterView(footerView);
            return;
        }

        // 只允许添加一个 footer
        if (findViewById(ResourceUtils.getViewId(getContext(), "lay_load_more_footer")) == null) {
            addFooterView(footerView);
            setAdapter(((HeaderViewListAdapter) getAdapter()).getWrappedAdapter());
        }
    }

    /**
     * 内部通过父类注册滚动监听，外部设置的滚动监听由它转发
     */
    private void initListeners() {
        isLoading = false;
        footerView = new LoadMoreFooter(getContext());
        // Added here in construction, so an adapter set later is wrapped together with this
        // footer.
        addFooterView(footerView);

        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // No request is made while one is running, while the footer is hidden, or after
                // the end or an error; an error is retried only through the footer tap.
                if (isLoading) return;

                if (!states.isNeedFooter()) return;

                if (states == States.end || states == States.error) return;

                // Loads when the last visible position reaches the total, which counts the footer;
                // for example, first item 15 plus 6 visible equals a total of 21.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (loadMoreListener != null) {
                        KwLog.logDebug("KwLoadMoreListView", "onScroll() called with: firstVisibleItem = [" + firstVisibleItem + "], visibleItemCount = [" + visibleItemCount + "], totalItemCount = [" + totalItemCount + "] "
                                + "isLoading " + isLoading
                                + " mStates " + states);
                        isLoading = true;
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        });

        // 出错时点击 footer 重新加载
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (states == States.error && loadMoreListener != null) {
                    // Resets to the loading state, which also clears isLoading.
                    finishLoading(false);

                    Log.d("KwLoadMoreListView", "onClick() called with: v = [" + getAdapter().getCount() + "]");
                    // The count includes the footer, so more than one means at least one data row;
                    // with none, no request is made here.
                    if (getAdapter().getCount() > 1) {
                        isLoading = true;
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        });
    }

    private void setStates(States states) {
        this.states = states;
        // noFooter is not passed to the footer view, which keeps its last look while it is
        // removed.
        if (this.states != States.noFooter && footerView != null){
            footerView.setStates(this.states);
        }
    }

    /**
     * 隐藏 footer
     */
    public final void hideFooter() {
        setStates(States.noFooter);
        updateFooter();
        setIsLoading(false);
    }

    /**
     * 结束加载，end 为 true 时展示没有更多数据，否则恢复为加载中状态
     */
    public final void finishLoading(boolean end) {
        KwLog.logDebug("KwLoadMoreListView", "onFinishLoading() called with: end = [" + end + "]");
        setStates(end ? States.end : States.loading);
        updateFooter();
        setIsLoading(false);
    }

    /**
     * 加载出错
     */
    public final void showError() {
        setStates(States.error);
        updateFooter();
        setIsLoading(false);
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

    /**
     * Only noFooter removes the footer; the other states show it.
     */
    public enum States {
        loading(true),
        end(true),
        error(true),
        noFooter(false);

        private boolean needFooter;

        States(boolean needFooter) {
            this.needFooter = needFooter;
        }

        public final boolean isNeedFooter() {
            return needFooter;
        }
    }
}
