/*
 * Carries the JSON payload that PreviewPresenter.getIsShowOperation hands to the view: a startup
 * picture string and a list of AdvList entries, with extra JSON fields ignored.
 */
package com.veldalin.login.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Operation {

    public String startup_pic;
    /**
     * Stays null when the JSON has no adv_list field.
     */
    public List<AdvList> adv_list;

    public String getStartup_pic() {
        return startup_pic;
    }

    public void setStartup_pic(String startup_pic) {
        this.startup_pic = startup_pic;
    }

    public List<AdvList> getAdv_list() {
        return adv_list;
    }

    public void setAdv_list(List<AdvList> adv_list) {
        this.adv_list = adv_list;
    }
}
