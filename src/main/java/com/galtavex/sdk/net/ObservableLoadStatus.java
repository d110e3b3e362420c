package com.galtavex.sdk.net;

import java.util.ArrayList;
import java.util.List;

/**
 * A load status that tells its listeners of every change. Base screens listen to it to show the
 * loading, content, error or empty view; LoadStatusCallback sets it.
 */
public class ObservableLoadStatus {

    private final List<OnStatusChangedListener> listeners = new ArrayList<>();

    public final void addListener(OnStatusChangedListener listener) {
        listeners.add(listener);
    }

    public final void setStatus(LoadStatus status) {
        for (OnStatusChangedListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    public enum LoadStatus {
        LOADING_STATUS_LOADING,
        LOADING_STATUS_LOADED,
        LOADING_STATUS_LOAD_ERROR,
        LOADING_STATUS_LOAD_EMPTY
    }

    public interface OnStatusChangedListener {
        void onStatusChanged(LoadStatus status);
    }
}
