package com.zenvivel.hgame.thirdsdk;

/**
 * Stand-in for the host game platform's result callback (provided by the host, not by this SDK):
 * just the methods that HGameThirdSDKImpl calls.
 */
public interface HGameResultCallback {
    void onInitSuccess();

    /**
     * @param loginData an HGameThirdSDKImpl.PTLoginData (its toUrl() gives the uid and session)
     */
    void onLoginSuccess(Object loginData);

    void onLoginFail();

    void onRelogin();

    void onPaySuccess();

    void onPayCancel();

    void onPayFail();

    void onExit();
}
