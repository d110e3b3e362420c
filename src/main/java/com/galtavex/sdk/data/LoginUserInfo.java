/*
 * Holds the logged-in account as the login endpoints return it: identity, session, profile,
 * balance figures and the sub-account roles with the current one. It implements Parcelable, so the
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. The profile
 * setters and updateSubAccount change a held instance in place. updateUserInfo in MainApi sends
 * the whole object as its body.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LoginUserInfo implements Parcelable {
    /**
     * Boxed so a missing id can stay null; it travels through writeValue and readValue, which
     * carry null across a Parcel.
     */
    private Long           userId;
    private String         session;
    private String         userName;
    private String         password;
    private String         phone;
    private String         nickname;
    private String         avatar;
    private String         realName;
    private double         balance;
    private int            integral;
    private int            couponNum;
    /**
     * Kept in step with currentSubAccount by updateSubAccount; stays null until that method first
     * adds a role.
     */
    private List<RoleInfo> subAccounts;
    private RoleInfo       currentSubAccount;

    public LoginUserInfo() {
    }

    protected LoginUserInfo(Parcel in) {
        // Reads match writeToParcel one for one. A field added, dropped or moved on only one side
        // shifts every later value.
        userId = (Long) in.readValue(Long.class.getClassLoader());
        session = in.readString();
        userName = in.readString();
        password = in.readString();
        phone = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        realName = in.readString();
        balance = in.readDouble();
        integral = in.readInt();
        couponNum = in.readInt();
        subAccounts = in.createTypedArrayList(RoleInfo.CREATOR);
        currentSubAccount = in.readParcelable(RoleInfo.class.getClassLoader());
    }

    public Long getUserId() {
        return userId;
    }

    public String getSession() {
        return session;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public double getBalance() {
        return balance;
    }

    public int getIntegral() {
        return integral;
    }

    public int getCouponNum() {
        return couponNum;
    }

    public List<RoleInfo> getSubAccounts() {
        return subAccounts;
    }

    public RoleInfo getCurrentSubAccount() {
        return currentSubAccount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setCurrentSubAccount(RoleInfo currentSubAccount) {
        this.currentSubAccount = currentSubAccount;
    }

    /**
     * Returns 0 when there is no current role, so callers get a number even before any role is
     * set.
     */
    public long getCurrentSubAccountId() {
        return currentSubAccount != null ? currentSubAccount.getId() : 0L;
    }

    /**
     * Makes the role the current one, replacing the listed role with the same id or adding it.
     */
    public void updateSubAccount(RoleInfo subAccount) {
        // A null role skips the list work entirely; only the current role is cleared below.
        if (subAccount != null) {
            if (subAccounts == null) {
                subAccounts = new ArrayList<>();
            }
            // Removing the old entry and then appending the new one moves the role to the end: ids
            // [3, 5, 7] updated with id 5 give [3, 7, 5]. The break stops at the first match, so
            // only one entry with that id is dropped.
            for (int i = 0; i < subAccounts.size(); i++) {
                if (subAccounts.get(i).getId() == subAccount.getId()) {
                    subAccounts.remove(i);
                    break;
                }
            }
            subAccounts.add(subAccount);
        }
        // Runs for null too, so updateSubAccount(null) clears the current role and
        // getCurrentSubAccountId then returns 0.
        currentSubAccount = subAccount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(userId);
        dest.writeString(session);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(phone);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(realName);
        dest.writeDouble(balance);
        dest.writeInt(integral);
        dest.writeInt(couponNum);
        // Read back with RoleInfo.CREATOR as a typed list, while the single current role goes
        // through writeParcelable and RoleInfo's class loader.
        dest.writeTypedList(subAccounts);
        dest.writeParcelable(currentSubAccount, flags);
    }

    public static final Creator<LoginUserInfo> CREATOR = new Creator<LoginUserInfo>() {
        @Override
        public LoginUserInfo createFromParcel(Parcel in) {
            return new LoginUserInfo(in);
        }

        @Override
        public LoginUserInfo[] newArray(int size) {
            return new LoginUserInfo[size];
        }
    };
}
