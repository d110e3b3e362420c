/*
 * Covers a page's content with loading, empty and error views and switches which one is visible;
 * the content itself is never hidden, only covered. wrapContent must run before any show or hide
 * call, since it inflates the three views from the host's layout ids, and until then they are
 * null.
 */
package com.galtavex.sdk.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtavex.sdk.tools.ResourceUtils;

public final class LoadingLayout {
    private View loadingView;
    private View emptyView;
    private View errorView;

    private StatusHost host;
    private Context context;

    public LoadingLayout(Context context, StatusHost host) {
        this.host = host;
        this.context = context;
    }

    public View wrapContent(LayoutInflater inflater, View contentView) {
        FrameLayout topLayout;
        // A FrameLayout root is reused as the container; any other root is wrapped in a new
        // FrameLayout that fills its parent, so the status views can stack over it.
        if (contentView instanceof FrameLayout) {
            topLayout = (FrameLayout) contentView;
        } else {
            topLayout = new FrameLayout(context);
            topLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT));
            topLayout.addView(contentView);
        }
        loadingView = inflater.inflate(host.getLoadingLayoutId(), null);
        loadingView.setVisibility(View.GONE);

        emptyView = inflater.inflate(host.getEmptyLayoutId(), null);
        emptyView.setVisibility(View.GONE);

        errorView = inflater.inflate(host.getErrorLayoutId(), null);
        // The reload button is optional and found by resource name; a click only calls the host's
        // resetPageCount() and changes no view here.
        View reloadButton = errorView.findViewById(ResourceUtils.getViewId(context, "reloadBtn"));

        if (reloadButton != null) {
            reloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    host.resetPageCount();
                }
            });
        }

        errorView.setVisibility(View.GONE);
        // With a container id, the status views go inside that FrameLayout and cover only it; if
        // it is missing or not a FrameLayout they fall back to the top layout.
        if (host.getContentLayoutId() != 0) {
            View containerLayout = contentView.findViewById(host.getContentLayoutId());
            if (containerLayout != null && containerLayout instanceof FrameLayout) {
                FrameLayout frameLayout = ((FrameLayout) containerLayout);
                frameLayout.addView(loadingView);
                frameLayout.addView(emptyView);
                frameLayout.addView(errorView);
                return topLayout;
            }
        }

        // Added after the content, so FrameLayout draws them above it.
        topLayout.addView(loadingView);
        topLayout.addView(emptyView);
        topLayout.addView(errorView);

        return topLayout;
    }

    /**
     * Hiding all three leaves the content beneath visible.
     */
    public final void showContent() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    public final void showError() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public final void showEmpty() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    public final void showLoading() {
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Empty and error views keep their current visibility.
     */
    public final void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
