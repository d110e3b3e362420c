package com.galtavex.sdk.tools;

import android.app.Application;

/**
 * The application, set by SdkConfig.init from the context it is given.
 */
public final class AppContext {
    public static Application application;
}
