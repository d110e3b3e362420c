// Example host: a stand-in for a game on the host platform, doing the host's part and no more.
package com.galtavex.stub.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenvivel.hgame.thirdsdk.HGameResultCallback;
import com.zenvivel.hgame.thirdsdk.HGameThirdSDKImpl;

/**
 * A game Activity as the host platform runs it: it creates the plug-in with a callback that prints
 * each result, calls init() and login(), and hands the plug-in its lifecycle. Once logged in the
 * game reports its role and sells an item; after the payment the player switches account, and
 * after that the game exits.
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

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume();
    }

    @Override
    protected void onPause() {
        sdk.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        sdk.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        sdk.onDestroy();
        super.onDestroy();
    }

    /** Prints each result the plug-in reports to the host, and takes the game's next step. */
    class PrintingCallback implements HGameResultCallback {
        @Override
        public void onInitSuccess() {
            print("onInitSuccess");
        }

        @Override
        public void onLoginSuccess(Object loginData) {
            print("onLoginSuccess " + ((HGameThirdSDKImpl.PTLoginData) loginData).toUrl());
            sdk.reportRoleInfo("{\"serverid\":\"1\",\"servername\":\"S1\",\"roleid\":\"r1\","
                    + "\"rolename\":\"Hero\",\"type\":0,\"rolelevel\":1}");
            sdk.pay("{\"productName\":\"60 gems\",\"money\":600,\"orderId\":\"cp-1\"}");
        }

        @Override
        public void onLoginFail() {
            print("onLoginFail");
        }

        @Override
        public void onRelogin() {
            print("onRelogin");
            sdk.exitApplication();
        }

        @Override
        public void onPaySuccess() {
            print("onPaySuccess");
            sdk.switchAccount();
        }

        @Override
        public void onPayCancel() {
            print("onPayCancel");
            sdk.switchAccount();
        }

        @Override
        public void onPayFail() {
            print("onPayFail");
            sdk.switchAccount();
        }

        @Override
        public void onExit() {
            print("onExit");
            finish();
        }
    }

    static void print(String line) {
        System.out.println("[host] " + line);
    }
}
