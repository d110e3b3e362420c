/*
 * Recharge choices from payRechargeInfo in MainApi: a list of options plus an exchange rate.
 */
package com.galtavex.sdk.data;

import java.util.List;

public class PayRechargeInfo {
    private List<Option> options;
    private ExchangeRate exchangeRate;

    public List<Option> getOptions() {
        return options;
    }

    public ExchangeRate getExchangeRate() {
        return exchangeRate;
    }

    /**
     * One recharge choice pairing a price with a coin count; selected is the only field with a
     * setter.
     */
    public static class Option {
        private long    price;
        private long    coins;
        private boolean selected;

        /**
         * In cents.
         */
        public long getPrice() {
            return price;
        }

        public long getCoins() {
            return coins;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
