/*
 * Holds one int state with no setter, so only reflection, such as Gson, can fill it.
 */
package com.galtavex.sdk.data;

public class AntiAddictionInfo {
    private int state;

    public AntiAddictionInfo() {
    }

    public int getState() {
        return state;
    }
}
