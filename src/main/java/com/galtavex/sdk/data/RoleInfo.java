/*
 * One game role of the account: id, server, role identity, level, creation time and whether it can
 * be entered. LoginUserInfo keeps these in its sub-account list and matches them by id, and
 * createRole and submitRole in MainApi return them. It is Parcelable, so the Parcel constructor
 * and writeToParcel must keep the same nine-field order.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RoleInfo implements Parcelable {
    private long    id;
    private String  accountId;
    private long    serverId;
    private String  serverName;
    private String  roleId;
    private String  roleName;
    private String  level;
    private long    createTime;
    private boolean enterable;

    public RoleInfo() {
    }

    protected RoleInfo(Parcel in) {
        id = in.readLong();
        accountId = in.readString();
        serverId = in.readLong();
        serverName = in.readString();
        roleId = in.readString();
        roleName = in.readString();
        level = in.readString();
        createTime = in.readLong();
        // A boolean travels as a byte: 1 for true, 0 for false, and any nonzero byte reads back as
        // true.
        enterable = in.readByte() != 0;
    }

    /**
     * The key updateSubAccount compares to replace an existing entry; roleId is a separate string.
     */
    public long getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getLevel() {
        return level;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isEnterable() {
        return enterable;
    }

    /**
     * Marks the role as the one that can be entered (the newest role of its server).
     */
    public void refresh() {
        // Only sets the flag to true; in this class enterable is false only by default or from a
        // Parcel carrying 0.
        enterable = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(accountId);
        dest.writeLong(serverId);
        dest.writeString(serverName);
        dest.writeString(roleId);
        dest.writeString(roleName);
        dest.writeString(level);
        dest.writeLong(createTime);
        dest.writeByte((byte) (enterable ? 1 : 0));
    }

    public static final Creator<RoleInfo> CREATOR = new Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };
}
