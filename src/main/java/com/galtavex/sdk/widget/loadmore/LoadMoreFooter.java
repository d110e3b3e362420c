/*
 * Footer view for the load-more list that switches between a loading view and an end view with a
 * status text, both taken from a layout found by name. The list calls setStates, and the footer
 * picks which view to show and which text to set.
 */
package com.galtavex.sdk.widget.loadmore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtavex.sdk.tools.ResourceUtils;

/**
 * 加载更多控件
 */
public final class LoadMoreFooter extends FrameLayout {
    private View loadingView;
    private View endView;
    private TextView statusText;
    private KwLoadMoreListView.States states = KwLoadMoreListView.States.loading;

    public LoadMoreFooter(Context context) {
        super(context);

        // The layout is inflated into this frame only when the frame has no children yet.
        if (this.getChildCount() == 0) {
            LayoutInflater.from(getContext()).inflate(
                    ResourceUtils.getLayoutId(getContext(), "kw_load_more_footer"),
                    this,
                    true);
        }
        // All three views are looked up by ids resolved by name and must exist in the inflated
        // layout, since setStates and setText use them without checks.
        loadingView = findViewById(ResourceUtils.getViewId(getContext(), "layLoadMore"));
        endView = findViewById(ResourceUtils.getViewId(getContext(), "layLoadEnd"));
        statusText = (TextView) findViewById(ResourceUtils.getViewId(getContext(), "tvLoadEndStatus"));
    }

    public final KwLoadMoreListView.States getStates() {
        return this.states;
    }

    public final void setStates(KwLoadMoreListView.States states) {
        this.states = states;
        switch (states) {
            case loading:
                loadingView.setVisibility(VISIBLE);
                endView.setVisibility(GONE);
                break;
            case end:
                this.setText(ResourceUtils.getString(getContext(), "kw_no_more_data"));
                break;
            case error:
                this.setText(ResourceUtils.getString(getContext(), "kw_load_error"));
                break;
            // Nothing changes, so the last shown view stays.
            case noFooter:
                break;
        }
    }

    /**
     * Always switches to the end view, whatever the current state.
     */
    public final void setText(String text) {
        loadingView.setVisibility(GONE);
        endView.setVisibility(VISIBLE);
        statusText.setText(text);
    }
}
