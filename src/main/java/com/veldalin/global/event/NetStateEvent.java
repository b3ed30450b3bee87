/*
 * Event wrapping one boxed Boolean flag, which may therefore be null when read.
 */
package com.veldalin.global.event;

public class NetStateEvent {

    private Boolean isHaveNewWork;

    public NetStateEvent(Boolean isHaveNewWork) {
        this.isHaveNewWork = isHaveNewWork;
    }

    public Boolean getHaveNewWork() {
        return isHaveNewWork;
    }

}
