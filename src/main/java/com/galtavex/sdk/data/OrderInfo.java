/*
 * Reply of the order endpoint: the order number and status, pay parameters as strings for several
 * pay routes, and a nested PayOrderInfo. It is Parcelable, so an order can be handed between
 * Android components. The Parcel constructor and writeToParcel must list the ten fields in the
 * same order. Three pay strings are filled from outside through setters, and setPayOrderInfo
 * replaces the nested object.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderInfo implements Parcelable {
    private String       orderNo;
    private String       status;
    private String       payType;
    private String       payData;
    private String       payUrl;
    private String       webPayParams;
    private String       h5PayParams;
    private String       alipayOrderInfo;
    private String       huiFuBaoPayParams;
    private PayOrderInfo payOrderInfo;

    public OrderInfo() {
    }

    protected OrderInfo(Parcel in) {
        // Same order as writeToParcel: nine strings, then the nested PayOrderInfo. A mismatch
        // would put one field's value into another.
        orderNo = in.readString();
        status = in.readString();
        payType = in.readString();
        payData = in.readString();
        payUrl = in.readString();
        webPayParams = in.readString();
        h5PayParams = in.readString();
        alipayOrderInfo = in.readString();
        huiFuBaoPayParams = in.readString();
        // The nested object needs PayOrderInfo's class loader, the counterpart of writeParcelable
        // below; a null PayOrderInfo written there reads back as null.
        payOrderInfo = in.readParcelable(PayOrderInfo.class.getClassLoader());
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getStatus() {
        return status;
    }

    public String getPayType() {
        return payType;
    }

    public String getPayData() {
        return payData;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getWebPayParams() {
        return webPayParams;
    }

    public PayOrderInfo getPayOrderInfo() {
        return payOrderInfo;
    }

    public void setH5PayParams(String h5PayParams) {
        this.h5PayParams = h5PayParams;
    }

    public void setAlipayOrderInfo(String alipayOrderInfo) {
        this.alipayOrderInfo = alipayOrderInfo;
    }

    public void setHuiFuBaoPayParams(String huiFuBaoPayParams) {
        this.huiFuBaoPayParams = huiFuBaoPayParams;
    }

    public void setPayOrderInfo(PayOrderInfo payOrderInfo) {
        this.payOrderInfo = payOrderInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderNo);
        dest.writeString(status);
        dest.writeString(payType);
        dest.writeString(payData);
        dest.writeString(payUrl);
        dest.writeString(webPayParams);
        dest.writeString(h5PayParams);
        dest.writeString(alipayOrderInfo);
        dest.writeString(huiFuBaoPayParams);
        // flags are passed on, so the nested PayOrderInfo is written with the same options as this
        // object.
        dest.writeParcelable(payOrderInfo, flags);
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };
}
