/*
 * Coupon data that can travel as a Parcelable: id, name, description, discount and minimum
 * amounts, expiry time and a usable value, read only through getters.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Coupon implements Parcelable {
    private Long   couponId;
    private String name;
    private String description;
    private double discountAmount;
    private double minAmount;
    private long   expireTime;
    private int    usable;

    public Coupon() {
    }

    protected Coupon(Parcel in) {
        // The id is a boxed Long written with writeValue, so a missing id survives the round trip
        // as null.
        couponId = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        // Both amounts are doubles, read in the same order they are written: discount first, then
        // minimum.
        discountAmount = in.readDouble();
        minAmount = in.readDouble();
        expireTime = in.readLong();
        usable = in.readInt();
    }

    public Long getCouponId() {
        return couponId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getUsable() {
        return usable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the parcel constructor, since values are read back purely by
        // position.
        dest.writeValue(couponId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeDouble(discountAmount);
        dest.writeDouble(minAmount);
        dest.writeLong(expireTime);
        dest.writeInt(usable);
    }

    /**
     * Android uses this CREATOR to rebuild coupons and coupon arrays from a Parcel.
     */
    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
