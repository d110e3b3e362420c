package com.zenvivel.hgame.thirdsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Stand-in for the host game platform's plug-in interface (provided by the host, not by this SDK):
 * just the methods that HGameThirdSDKImpl overrides.
 */
public interface HGameThirdSDK {
    void attachBaseContext(Application app);

    void initInApplication(Application app);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void init();

    void initLogin();

    void login();

    void initPay();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onApplicationConfigurationChanged(Configuration newConfig);

    void onConfigurationChanged(Configuration newConfig);

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void pay(String payData);

    void reportRoleInfo(String roleData);

    void exitApplication();

    void switchAccount();

    void relogin();
}
