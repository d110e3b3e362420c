/*
 * Pay order details nested in OrderInfo and parcelled with it through OrderInfo's writeParcelable.
 * The object is read-only after creation: six getters and no setters. The Parcel constructor reads
 * the fields in the order writeToParcel writes them.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PayOrderInfo implements Parcelable {
    private String clientOrderNo;
    private long   price;
    private String payType;
    private String subject;
    private String notifyUrl;
    private String transferAppKey;

    public PayOrderInfo() {
    }

    protected PayOrderInfo(Parcel in) {
        clientOrderNo = in.readString();
        // price is the only non-string field; its place between clientOrderNo and payType must
        // match writeToParcel, or every later value is misread.
        price = in.readLong();
        payType = in.readString();
        subject = in.readString();
        notifyUrl = in.readString();
        transferAppKey = in.readString();
    }

    public String getClientOrderNo() {
        return clientOrderNo;
    }

    public long getPrice() {
        return price;
    }

    public String getPayType() {
        return payType;
    }

    public String getSubject() {
        return subject;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getTransferAppKey() {
        return transferAppKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientOrderNo);
        dest.writeLong(price);
        dest.writeString(payType);
        dest.writeString(subject);
        dest.writeString(notifyUrl);
        dest.writeString(transferAppKey);
    }

    /**
     * OrderInfo's readParcelable finds this CREATOR through PayOrderInfo's class loader to rebuild
     * the nested object.
     */
    public static final Creator<PayOrderInfo> CREATOR = new Creator<PayOrderInfo>() {
        @Override
        public PayOrderInfo createFromParcel(Parcel in) {
            return new PayOrderInfo(in);
        }

        @Override
        public PayOrderInfo[] newArray(int size) {
            return new PayOrderInfo[size];
        }
    };
}
