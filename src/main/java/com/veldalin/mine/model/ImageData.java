/*
 * Groups album images under a date label; pic_count is stored as the server sends it and is never
 * checked against the size of pic_list.
 */
package com.veldalin.mine.model;

import java.util.List;

public class ImageData {
    public String pic_date;
    public int pic_count;
    public List<Image> pic_list;

    public String getPic_date() {
        return pic_date;
    }

    public void setPic_date(String pic_date) {
        this.pic_date = pic_date;
    }

    public int getPic_count() {
        return pic_count;
    }

    public void setPic_count(int pic_count) {
        this.pic_count = pic_count;
    }

    public List<Image> getPic_list() {
        return pic_list;
    }

    public void setPic_list(List<Image> pic_list) {
        this.pic_list = pic_list;
    }
}
