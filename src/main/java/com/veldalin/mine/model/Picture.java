/*
 * Picture attached to a message, with its id, both image URLs and a created value that is kept as
 * a plain String and not parsed here.
 */
package com.veldalin.mine.model;

public class Picture {
    private String picture_id;
    private String thumbnail_url;
    private String origin_url;
    /**
     * Kept exactly as the server sends it; nothing in this class parses or formats it.
     */
    private String created;

    public String getPicture_id() {
        return picture_id;
    }

    public void setPicture_id(String picture_id) {
        this.picture_id = picture_id;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getOrigin_url() {
        return origin_url;
    }

    public void setOrigin_url(String origin_url) {
        this.origin_url = origin_url;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
