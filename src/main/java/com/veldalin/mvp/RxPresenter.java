package com.veldalin.mvp;

import com.veldalin.base.BasePresenter;

/**
 * Presenter whose requests are collected with add(); they are unsubscribed when the view is
 * destroyed. Same API as {@link BasePresenter}, which holds it.
 */
public class RxPresenter<V> extends BasePresenter<V> {
}
