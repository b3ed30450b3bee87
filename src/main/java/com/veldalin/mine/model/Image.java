/*
 * Holds one album image, with its id and full-size and thumbnail URLs; it is Serializable, so it
 * can be put in a Bundle or Intent extra.
 */
package com.veldalin.mine.model;

import java.io.Serializable;

public class Image implements Serializable {
    public String picture_id;
    public String origin_url;
    public String thumbnail_url;


    public String getPicture_id() {
        return picture_id;
    }

    public void setPicture_id(String picture_id) {
        this.picture_id = picture_id;
    }

    public String getOrigin_url() {
        return origin_url;
    }

    public void setOrigin_url(String origin_url) {
        this.origin_url = origin_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }
}
