/*
 * User settings read from the user_options endpoint; night_silence and wanna_sex are changed by
 * their own separate POSTs in MineService.
 */
package com.veldalin.mine.model;

public class UserOptions {
    public int pic_accept;
    public int wanna_sex;
    public int night_silence;
    public int getNight_silence() {
        return night_silence;
    }

    public void setNight_silence(int night_silence) {
        this.night_silence = night_silence;
    }

    public int getWanna_sex() {
        return wanna_sex;
    }

    public void setWanna_sex(int wanna_sex) {
        this.wanna_sex = wanna_sex;
    }

    public int getPic_accept() {
        return pic_accept;
    }

    public void setPic_accept(int pic_accept) {
        this.pic_accept = pic_accept;
    }
}
