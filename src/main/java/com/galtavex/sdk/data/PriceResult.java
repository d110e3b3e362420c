/*
 * Reply of getCalculationOrderPriceSubmit: one read-only realAmount, a long like OrderRequest's.
 */
package com.galtavex.sdk.data;

public class PriceResult {
    private long realAmount;

    public PriceResult() {
    }

    public long getRealAmount() {
        return realAmount;
    }
}
