/*
 * Comment entry that can travel as a Parcelable, with author and parent user nested as CommentUser
 * parcelables. After creation only the support count and liked value change, through setters. The
 * parcel constructor mirrors writeToParcel field for field.
 */
package com.galtavex.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {
    private Long        id;
    private CommentUser user;
    private CommentUser parent;
    private String      content;
    private String      model;
    private long        time;
    private int         reward;
    private int         replyCount;
    private long        supportCount;
    private long        liked;

    public Comment() {
    }

    protected Comment(Parcel in) {
        // readValue and writeValue keep a null id, which a plain readLong could not represent.
        id = (Long) in.readValue(Long.class.getClassLoader());
        // Each nested user is written with its class name and may be null; reading it back needs
        // CommentUser's class loader.
        user = in.readParcelable(CommentUser.class.getClassLoader());
        parent = in.readParcelable(CommentUser.class.getClassLoader());
        content = in.readString();
        model = in.readString();
        time = in.readLong();
        reward = in.readInt();
        replyCount = in.readInt();
        supportCount = in.readLong();
        liked = in.readLong();
    }

    public Long getId() {
        return id;
    }

    public CommentUser getUser() {
        return user;
    }

    public CommentUser getParent() {
        return parent;
    }

    public String getContent() {
        return content;
    }

    public String getModel() {
        return model;
    }

    public long getTime() {
        return time;
    }

    public int getReward() {
        return reward;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public long getSupportCount() {
        return supportCount;
    }

    public long getLiked() {
        return liked;
    }

    public void setSupportCount(long supportCount) {
        this.supportCount = supportCount;
    }

    public void setLiked(long liked) {
        this.liked = liked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the parcel constructor exactly, because a Parcel stores values
        // by position without field names.
        dest.writeValue(id);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(parent, flags);
        dest.writeString(content);
        dest.writeString(model);
        dest.writeLong(time);
        dest.writeInt(reward);
        dest.writeInt(replyCount);
        dest.writeLong(supportCount);
        dest.writeLong(liked);
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild comments and arrays of them.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
