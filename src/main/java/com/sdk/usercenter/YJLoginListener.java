/*
 * Callbacks for the outcome of a login and for a completed logout.
 */
package com.sdk.usercenter;

public interface YJLoginListener {
    void loginSuccess(YJUserInfo userInfo);

    void loginFail(String msg);

    void logoutSuccess();
}
