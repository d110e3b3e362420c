/*
 * Holds an app key and a package name; only the app key has a getter.
 */
package com.galtavex.sdk.data;

public class ChannelInfo {
    private String appKey;
    private String packageName;

    public ChannelInfo(String appKey, String packageName) {
        this.appKey = appKey;
        this.packageName = packageName;
    }

    public String getAppKey() {
        return appKey;
    }
}
