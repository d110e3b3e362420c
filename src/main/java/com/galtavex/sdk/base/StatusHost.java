package com.galtavex.sdk.base;

/**
 * Host of a {@link LoadingLayout}: names the overlay layouts and reloads when the error view's
 * reloadBtn is clicked.
 */
public interface StatusHost {
    void resetPageCount();

    /**
     * Id of a FrameLayout in the content that takes the overlays, or 0 to cover the whole content.
     */
    int getContentLayoutId();

    int getEmptyLayoutId();

    int getErrorLayoutId();

    int getLoadingLayoutId();
}
