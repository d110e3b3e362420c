/*
 * Holds one int count, left at zero when nothing sets it.
 */
package com.galtavex.sdk.data;

public class CouponCountResult {
    private int count;

    public CouponCountResult() {
    }

    public int getCount() {
        return count;
    }
}
