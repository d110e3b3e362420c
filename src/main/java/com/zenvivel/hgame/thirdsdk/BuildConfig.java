package com.zenvivel.hgame.thirdsdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenvivel.hgame.thirdsdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String LOGIN_SESSION = "session";
    public static final String LOGIN_UID = "uid";
    public static final String PAY_CALLBACKINFO = "callbackInfo";
    public static final String PAY_CALLBACKURL = "callbackURL";
    public static final String PAY_MONEY = "money";
    public static final String PAY_ORDERID = "orderId";
    public static final String PAY_PRODUCTNAME = "productName";
}
