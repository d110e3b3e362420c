/*
 * Plain data holder for one payment: public fields for the order and callback details, with the
 * amount kept private behind a getter and a setter.
 */
package com.sdk.helper;

public class YJPayInfo {
	public String callbackInfo;
	public String callbackURL;
	public String productName;
	public String orderid;
	/**
	 * In cents.
	 */
	private long money;

	public YJPayInfo() {
	}

	public long getMoney() {
		return money;
	}

	public void setMoney(long money) {
		this.money = money;
	}

	public String getProductName() {
		return productName;
	}
}
