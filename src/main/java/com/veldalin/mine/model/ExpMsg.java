/*
 * Holds one message item: its id, an attached picture and the user it belongs to, filled from the
 * messages response or a picture-send result.
 */
package com.veldalin.mine.model;

import com.veldalin.database.UserDB;

public class ExpMsg {
    private String msg_id;
    private Picture picture;
    private UserDB user;

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public UserDB getUser() {
        return user;
    }

    public void setUser(UserDB user) {
        this.user = user;
    }
}
