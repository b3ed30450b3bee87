/*
 * Result of sending a picture: the new picture id, a current message id and the message built from
 * the upload.
 */
package com.veldalin.mine.model;

public class ReturnPicture {
    private String picture_id;
    private String cur_msg_id;
    private ExpMsg exp_msg;

    public String getPicture_id() {
        return picture_id;
    }

    public void setPicture_id(String picture_id) {
        this.picture_id = picture_id;
    }

    public String getCur_msg_id() {
        return cur_msg_id;
    }

    public void setCur_msg_id(String cur_msg_id) {
        this.cur_msg_id = cur_msg_id;
    }

    public ExpMsg getExp_msg() {
        return exp_msg;
    }

    public void setExp_msg(ExpMsg exp_msg) {
        this.exp_msg = exp_msg;
    }
}
