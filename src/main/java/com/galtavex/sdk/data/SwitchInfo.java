/*
 * A named switch: a string key with an int status, both read-only.
 */
package com.galtavex.sdk.data;

public class SwitchInfo {
    private String key;
    private int    status;

    public SwitchInfo() {
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }
}
