package com.galtavex.sdk.net;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;

import java.util.Collection;

/**
 * Drives an ObservableLoadStatus: LOADING on start, LOADED on success (LOAD_EMPTY when the data
 * is an empty list), LOAD_ERROR on an error envelope or a failure.
 */
public class LoadStatusCallback<T> extends BaseCallback<T> {

    /**
     * Set once in the constructor; each callback step below writes its status into it.
     */
    private final ObservableLoadStatus loadStatus;

    public LoadStatusCallback(ObservableLoadStatus loadStatus) {
        this.loadStatus = loadStatus;
    }

    @Override
    public void onStart() {
        // The base onStart does nothing, so setting LOADING is the only effect.
        super.onStart();
        loadStatus.setStatus(ObservableLoadStatus.LoadStatus.LOADING_STATUS_LOADING);
    }

    @Override
    protected void onSuccess(T data) {
        // Only a Collection can count as empty: an empty list gives LOAD_EMPTY, while null data or
        // any non-Collection object gives LOADED.
        if (data instanceof Collection && ((Collection) data).isEmpty()) {
            loadStatus.setStatus(ObservableLoadStatus.LoadStatus.LOADING_STATUS_LOAD_EMPTY);
        } else {
            loadStatus.setStatus(ObservableLoadStatus.LoadStatus.LOADING_STATUS_LOADED);
        }
    }

    @Override
    protected void onError(ResponseEnvelope<T> response) {
        // super shows the server message first; the error status follows either way.
        super.onError(response);
        loadStatus.setStatus(ObservableLoadStatus.LoadStatus.LOADING_STATUS_LOAD_ERROR);
    }

    @Override
    public void onFailure(KwRequestException e) {
        super.onFailure(e);
        loadStatus.setStatus(ObservableLoadStatus.LoadStatus.LOADING_STATUS_LOAD_ERROR);
    }
}
