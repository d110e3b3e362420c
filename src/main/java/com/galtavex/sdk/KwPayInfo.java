/*
 * Payment order data that can travel between Android components as a Parcelable. Price, subject
 * and order id are fixed at construction; callback url and info are added later through setters.
 * The parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.galtavex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class KwPayInfo implements Parcelable {
    /**
     * In cents.
     */
    private long   price;
    private String subject;
    private String orderId;
    private String callbackUrl;
    private String callbackInfo;

    public KwPayInfo(long price, String subject, String orderId) {
        this.price = price;
        this.subject = subject;
        this.orderId = orderId;
    }

    /**
     * Reading out of write order would shift values into the wrong fields, so any new field must
     * be added at the same position here and in writeToParcel.
     */
    protected KwPayInfo(Parcel in) {
        price = in.readLong();
        subject = in.readString();
        orderId = in.readString();
        callbackUrl = in.readString();
        callbackInfo = in.readString();
    }

    public long getPrice() {
        return price;
    }

    public String getSubject() {
        return subject;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(price);
        dest.writeString(subject);
        dest.writeString(orderId);
        dest.writeString(callbackUrl);
        dest.writeString(callbackInfo);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<KwPayInfo> CREATOR = new Creator<KwPayInfo>() {
        @Override
        public KwPayInfo createFromParcel(Parcel in) {
            return new KwPayInfo(in);
        }

        @Override
        public KwPayInfo[] newArray(int size) {
            return new KwPayInfo[size];
        }
    };
}
