/*
 * Realm model of one stored message row that is also Parcelable, so a row can be passed between
 * screens in an Intent or Bundle. Besides plain getters and setters, writeToParcel and the Parcel
 * constructor copy all ten fields in the same order, and CREATOR hands that constructor to
 * Android.
 */
package com.veldalin.database;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One picture message of the square, stored per account (userId) under a local UUID id.
 * type: 0 from another user, 1 own, 100 the guide row. sendType: 0 sent, 1 sending, 2 failed.
 * creatTime is in milliseconds.
 */
public class MessageDB extends RealmObject implements Parcelable {
    /**
     * Realm allows one stored row per id value.
     */
    @PrimaryKey
    private String id;
    private int type;
    private long creatTime;
    private int sendType;
    private String imgUrl;
    private String imgOriginUrl;
    private String authorId;
    private String userId;
    private String messageId;
    private String pictureId;

    /**
     * Realm needs a public no-argument constructor to create the objects it loads.
     */
    public MessageDB() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgOriginUrl() {
        return imgOriginUrl;
    }

    public void setImgOriginUrl(String imgOriginUrl) {
        this.imgOriginUrl = imgOriginUrl;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Write order must match MessageDB(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as such and read back as null.
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeLong(creatTime);
        dest.writeInt(sendType);
        dest.writeString(imgUrl);
        dest.writeString(imgOriginUrl);
        dest.writeString(authorId);
        dest.writeString(userId);
        dest.writeString(messageId);
        dest.writeString(pictureId);
    }

    /**
     * Reads back in the write order above; changing one side without the other shifts every later
     * field. The result is a plain unmanaged object, not attached to any Realm, so changes to it
     * are not stored.
     */
    protected MessageDB(Parcel in) {
        id = in.readString();
        type = in.readInt();
        creatTime = in.readLong();
        sendType = in.readInt();
        imgUrl = in.readString();
        imgOriginUrl = in.readString();
        authorId = in.readString();
        userId = in.readString();
        messageId = in.readString();
        pictureId = in.readString();
    }

    /**
     * Android calls this to rebuild objects from a Parcel, for example when an Intent extra is
     * read.
     */
    public static final Parcelable.Creator<MessageDB> CREATOR = new Parcelable.Creator<MessageDB>() {
        @Override
        public MessageDB createFromParcel(Parcel source) {
            return new MessageDB(source);
        }

        @Override
        public MessageDB[] newArray(int size) {
            // Only sizes the array; its slots stay null.
            return new MessageDB[size];
        }
    };
}
