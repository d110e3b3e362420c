/*
 * Pay plugin config carried as the pluginConfig of PayMethodList: a name, package name, download
 * URL and sign, all read-only strings.
 */
package com.galtavex.sdk.data;

public class PayConfig {
    private String name;
    private String packageName;
    private String downloadUrl;
    private String sign;

    public PayConfig() {
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSign() {
        return sign;
    }
}
