/*
 * Callbacks that report an int state on success or a message on failure.
 */
package com.galtavex.sdk;

public interface KwStatesListener {
    void onSuccess(int state);

    void onFail(String message);
}
