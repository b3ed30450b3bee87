package com.veldalin.base;

import android.os.Bundle;

import com.veldalin.mvp.Presenter;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Presenter base for activities and fragments. The view is attached in onCreate, before
 * subclasses run, and again in onCreateView. Requests registered with add() are unsubscribed in
 * onDestroyView, after which getView() still returns the old view.
 */
public class BasePresenter<V> extends Presenter<V> {
    private V mView;
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    protected void onCreate(V view, Bundle savedState) {
        mView = view;
    }

    protected void onCreateView(V view) {
        mView = view;
    }

    protected void onResume() {
    }

    /**
     * clear() rather than unsubscribe(), so a fragment whose view is created again can add() anew.
     */
    protected void onDestroyView() {
        mSubscriptions.clear();
    }

    public V getView() {
        return mView;
    }

    public void add(Subscription subscription) {
        mSubscriptions.add(subscription);
    }
}
