/*
 * Order parameters built through setters and sent as the body of the order, coupon count, price
 * calculation and coupon list calls in MainApi. Only the channel can be read back through a
 * getter. It is Parcelable, so a request can cross Android components. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderRequest implements Parcelable {
    /**
     * amount and realAmount are separate longs; PriceResult from the price calculation call
     * returns a realAmount of the same type.
     */
    private long   amount;
    private long   realAmount;
    private String channel;
    private String gameType;
    private String userId;
    private String subject;
    private String orderId;
    private String callbackUrl;
    private String callbackInfo;
    private int    offset;
    /**
     * Boxed so "no coupon" can stay null; writeValue and readValue carry that null across a
     * Parcel, which writeLong could not.
     */
    private Long   couponId;

    public OrderRequest() {
    }

    protected OrderRequest(Parcel in) {
        // Eleven reads mirror writeToParcel one for one: the two longs come first and couponId
        // last.
        amount = in.readLong();
        realAmount = in.readLong();
        channel = in.readString();
        gameType = in.readString();
        userId = in.readString();
        subject = in.readString();
        orderId = in.readString();
        callbackUrl = in.readString();
        callbackInfo = in.readString();
        offset = in.readInt();
        // readValue returns Object, so the cast is needed; it yields null when null was written.
        couponId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public String getChannel() {
        return channel;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setRealAmount(long realAmount) {
        this.realAmount = realAmount;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setCouponId(Long couponId) {
        this.couponId = couponId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(amount);
        dest.writeLong(realAmount);
        dest.writeString(channel);
        dest.writeString(gameType);
        dest.writeString(userId);
        dest.writeString(subject);
        dest.writeString(orderId);
        dest.writeString(callbackUrl);
        dest.writeString(callbackInfo);
        dest.writeInt(offset);
        dest.writeValue(couponId);
    }

    public static final Creator<OrderRequest> CREATOR = new Creator<OrderRequest>() {
        @Override
        public OrderRequest createFromParcel(Parcel in) {
            return new OrderRequest(in);
        }

        @Override
        public OrderRequest[] newArray(int size) {
            return new OrderRequest[size];
        }
    };
}
