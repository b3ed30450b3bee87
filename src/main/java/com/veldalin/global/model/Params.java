package com.veldalin.global.model;

/**
 * Server switches for the splash screen; usr_pwd_pg 1 offers the account and password login.
 */
public class Params {
    private int usr_pwd_pg;

    public int getUsr_pwd_pg() {
        return usr_pwd_pg;
    }

    public void setUsr_pwd_pg(int usr_pwd_pg) {
        this.usr_pwd_pg = usr_pwd_pg;
    }
}
