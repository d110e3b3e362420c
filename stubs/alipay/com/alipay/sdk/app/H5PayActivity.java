package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's client H5PayActivity (com.alipay.sdk, served by no registry). The SDK only
 * names this class (to keep the float view off it); the stand-in pays nothing.
 */
public class H5PayActivity extends Activity {
}
