package com.galtavex.sdk.net;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;

/**
 * Callback of a page of a KwLoadMoreListView. Subclasses append the page and finish loading; an
 * error envelope or a failure puts the list's footer into its error state.
 */
public abstract class ListCallback<T> extends BaseCallback<T> {

    private final KwLoadMoreListView listView;

    public ListCallback(KwLoadMoreListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onError(ResponseEnvelope<T> response) {
        super.onError(response);
        listView.showError();
    }

    @Override
    public void onFailure(KwRequestException e) {
        super.onFailure(e);
        listView.showError();
    }
}
