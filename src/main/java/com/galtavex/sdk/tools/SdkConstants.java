package com.galtavex.sdk.tools;

public final class SdkConstants {
    public static String resetPwdPage = "ResetPWD";
    public static String bindPhonePage = "BindPhone";
    public static String registerPage = "Register";
    /**
     * Computed once at class load, so AppContext.application must already be set.
     */
    public static final String avatarPath = AppContext.application.getFilesDir() + "/kwsdk/avatar";
}
