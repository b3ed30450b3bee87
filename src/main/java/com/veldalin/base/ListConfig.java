package com.veldalin.base;

/**
 * What a {@link BaseListFragment} list offers: pull to refresh and loading more at the bottom.
 * Both are off by default.
 */
public class ListConfig {
    boolean refreshAble = false;
    boolean loadmoreAble = false;

    public ListConfig setRefreshAble(boolean refreshAble) {
        this.refreshAble = refreshAble;
        return this;
    }

    public ListConfig setLoadmoreAble(boolean loadmoreAble) {
        this.loadmoreAble = loadmoreAble;
        return this;
    }
}
