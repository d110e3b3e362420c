/*
 * Pairs a yuan amount with a coin amount as doubles, with getters and no setters.
 */
package com.galtavex.sdk.data;

public class ExchangeRate {
    private double yuan;
    private double coins;

    public ExchangeRate() {
    }

    public double getYuan() {
        return yuan;
    }

    public double getCoins() {
        return coins;
    }
}
