// Example host: a stand-in for a game on the host platform, doing the host's part and no more.
package com.galtavex.stub.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenvivel.hgame.thirdsdk.HGameResultCallback;
import com.zenvivel.hgame.thirdsdk.HGameThirdSDKImpl;

/**
 * A game Activity as the host platform runs it: it creates the plug-in with a callback that prints
 * each result, then calls init() and login().
 */
public class ExampleHostActivity extends Activity {

    HGameThirdSDKImpl sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new HGameThirdSDKImpl(this, new PrintingCallback(), null);
        sdk.init();
        sdk.login();
    }

    /** Prints each result the plug-in reports to the host. */
    static class PrintingCallback implements HGameResultCallback {
        @Override
        public void onInitSuccess() {
            print("onInitSuccess");
        }

        @Override
        public void onLoginSuccess(Object loginData) {
            print("onLoginSuccess " + ((HGameThirdSDKImpl.PTLoginData) loginData).toUrl());
        }

        @Override
        public void onLoginFail() {
            print("onLoginFail");
        }

        @Override
        public void onRelogin() {
            print("onRelogin");
        }

        @Override
        public void onPaySuccess() {
            print("onPaySuccess");
        }

        @Override
        public void onPayCancel() {
            print("onPayCancel");
        }

        @Override
        public void onPayFail() {
            print("onPayFail");
        }

        @Override
        public void onExit() {
            print("onExit");
        }
    }

    static void print(String line) {
        System.out.println("[host] " + line);
    }
}
