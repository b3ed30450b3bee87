/*
 * Realm-persisted user record keyed by user_id that can also be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must handle the five fields in the
 * same order. CREATOR rebuilds instances from that layout.
 */
package com.veldalin.global.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject implements Parcelable {

    /**
     * As the primary key, user_id identifies one stored row; the placeholder user from
     * AccountModel puts an empty string here.
     */
    @PrimaryKey
    private String user_id;
    private String nickname;
    private String avatar;
    private int sex;
    private String city;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_id);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeInt(this.sex);
        dest.writeString(this.city);
    }

    /**
     * Realm requires a public no-argument constructor, and AccountModel uses it to build its
     * placeholder user.
     */
    public User() {
    }

    /**
     * Reads in the exact order that writeToParcel writes: user_id, nickname, avatar, sex, city.
     * Changing one side without the other shifts every later value.
     */
    protected User(Parcel in) {
        this.user_id = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.sex = in.readInt();
        this.city = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
