/*
 * Holds one advertisement entry, made of a picture string and an adv_pg string, filled from JSON
 * where unknown properties are skipped instead of failing.
 */
package com.veldalin.login.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvList {

    public String adv_pic;
    public String adv_pg;

    public String getAdv_pic() {
        return adv_pic;
    }

    public void setAdv_pic(String adv_pic) {
        this.adv_pic = adv_pic;
    }

    public String getAdv_pg() {
        return adv_pg;
    }

    public void setAdv_pg(String adv_pg) {
        this.adv_pg = adv_pg;
    }
}
