/*
 * Nickname and avatar strings of a comment author, parcelable so each can travel nested inside a
 * Comment.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentUser implements Parcelable {
    private String nickname;
    private String avatar;

    public CommentUser() {
    }

    /**
     * Reads the two strings in the order writeToParcel writes them; swapping either side would
     * swap nickname and avatar.
     */
    protected CommentUser(Parcel in) {
        nickname = in.readString();
        avatar = in.readString();
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
        dest.writeString(avatar);
    }

    /**
     * Android rebuilds instances through this field, e.g. when Comment reads its user or parent.
     */
    public static final Creator<CommentUser> CREATOR = new Creator<CommentUser>() {
        @Override
        public CommentUser createFromParcel(Parcel in) {
            return new CommentUser(in);
        }

        @Override
        public CommentUser[] newArray(int size) {
            return new CommentUser[size];
        }
    };
}
