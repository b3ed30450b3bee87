/*
 * Holds one album page: a total count and a list of dated image groups, as returned by the album
 * endpoint.
 */
package com.veldalin.mine.model;

import java.util.List;

public class ImageDataList {
    public int picture_total;
    public List<ImageData> picture_list;

    public int getPicture_total() {
        return picture_total;
    }

    public void setPicture_total(int picture_total) {
        this.picture_total = picture_total;
    }

    public List<ImageData> getPicture_list() {
        return picture_list;
    }

    public void setPicture_list(List<ImageData> picture_list) {
        this.picture_list = picture_list;
    }
}
