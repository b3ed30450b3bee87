package com.veldalin.mvp;

/**
 * Root of every presenter named by {@link RequiresPresenter}. The shared lifecycle API (view,
 * subscriptions, onCreate/onCreateView/onResume/onDestroyView) lives in
 * {@link com.veldalin.base.BasePresenter}, in the package of the base activity and fragment that
 * drive it; {@link RxPresenter} is the same API for activity presenters.
 * <p>
 * Presenters are created by reflection, so each needs a public no-arg constructor.
 */
public abstract class Presenter<V> {
}
