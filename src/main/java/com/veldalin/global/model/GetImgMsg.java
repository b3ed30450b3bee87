/*
 * Holds the decoded payload as a mutable bean: Jackson fills it through the implicit no-argument
 * constructor and the setters, and callers read it back through the getters.
 */
package com.veldalin.global.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Push payload of a new square picture: the sender's profile, the picture and its message. It is
 * read with a default ObjectMapper, so unknown keys are ignored here. time is in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetImgMsg {
    /**
     * Jackson derives each property name from its accessor pair, so getUser_id and setUser_id map
     * to the key "user_id". These names are the payload's keys, and renaming an accessor changes
     * which key fills the field.
     */
    private String version;
    private String user_id;
    private String avatar;
    private String nickname;
    private String city;
    /**
     * A missing sex or time key leaves these primitives at 0. A missing string key leaves its
     * field null, so readers of the strings must allow for null.
     */
    private int sex;
    private long time;
    private String pic_url;
    private String msg_id;
    private String pic_id;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getPic_id() {
        return pic_id;
    }

    public void setPic_id(String pic_id) {
        this.pic_id = pic_id;
    }
}
