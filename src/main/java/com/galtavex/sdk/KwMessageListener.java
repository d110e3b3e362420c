/*
 * Callbacks for an operation that returns nothing on success and a message otherwise.
 */
package com.galtavex.sdk;

public interface KwMessageListener {
    void onSuccess();

    void onFail(String message);
}
