package com.veldalin.mine.model;

/**
 * Body of POST /v1.0/pictures: the uploaded picture's key and hash, and where it was sent from.
 * city, latitude and longitude stay null when unknown.
 */
public class SendPicture {
    private String picture_key;
    private String picture_hash;
    private String city;
    private String latitude;
    private String longitude;

    public String getPicture_key() {
        return picture_key;
    }

    public void setPicture_key(String picture_key) {
        this.picture_key = picture_key;
    }

    public String getPicture_hash() {
        return picture_hash;
    }

    public void setPicture_hash(String picture_hash) {
        this.picture_hash = picture_hash;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
