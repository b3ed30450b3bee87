package com.veldalin.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.veldalin.mvp.Presenter;
import com.veldalin.mvp.RequiresPresenter;

/**
 * MVP-aware base fragment. The presenter named by {@link RequiresPresenter} (optional) is created
 * in onCreate, so getPresenter() is null before that and usable from onCreateView on. The view is
 * handed over in onViewCreated, because subclasses override onCreateView without calling super.
 */
public abstract class BaseFragment<P extends Presenter> extends Fragment {
    private P mPresenter;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = (P) BaseActivity.createPresenter(getClass());
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onCreate(this, savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onCreateView(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onResume();
        }
    }

    /**
     * The presenter is told before the view goes, so it can still use getView() there.
     */
    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onDestroyView();
        }
        super.onDestroyView();
    }

    public P getPresenter() {
        return mPresenter;
    }
}
