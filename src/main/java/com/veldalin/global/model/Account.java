package com.veldalin.global.model;

/**
 * The signed-in session: API token, IM token, upload token and the user's profile. Stored by
 * AccountPreferences through its fields, so field names and this class's name must stay.
 */
public class Account {
    private String user_token;
    private String rong_token;
    private String qn_token;
    private User user;

    public Account() {
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public String getRong_token() {
        return rong_token;
    }

    public void setRong_token(String rong_token) {
        this.rong_token = rong_token;
    }

    public String getQn_token() {
        return qn_token;
    }

    public void setQn_token(String qn_token) {
        this.qn_token = qn_token;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
