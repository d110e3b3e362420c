/*
 * Holds an apk name, its download url and an md5 string, readable only through getters.
 */
package com.galtavex.sdk.data;

public class GameBoxInfo {
    private String apkName;
    private String downloadUrl;
    private String md5;

    public GameBoxInfo() {
    }

    public String getApkName() {
        return apkName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }
}
