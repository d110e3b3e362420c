/*
 * Login result callbacks: user info on success, a message on failure.
 */
package com.galtavex.sdk;

public interface KwLoginListener {
    void onLoginSuccess(KwUserInfo userInfo);

    void onFail(String message);
}
