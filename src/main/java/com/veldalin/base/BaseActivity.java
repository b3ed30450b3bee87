package com.veldalin.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.veldalin.global.widget.swipeback.SwipeBackHelper;
import com.veldalin.mvp.ActivityLifeCycleDelegate;
import com.veldalin.mvp.EConfig;
import com.veldalin.mvp.Presenter;
import com.veldalin.mvp.RequiresPresenter;

/**
 * MVP-aware base activity. The presenter named by {@link RequiresPresenter} (optional) is created
 * in onCreate and gets onCreate(this, state) there, onCreateView(this) in onPostCreate (after the
 * subclass has set its content view), and onResume/onDestroyView. Every activity is also
 * registered with SwipeBackHelper and with the EConfig lifecycle delegate. The up arrow finishes.
 */
public abstract class BaseActivity<P extends Presenter> extends AppCompatActivity {
    private P mPresenter;
    private ActivityLifeCycleDelegate mDelegate;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first: subclasses call SwipeBackHelper.getCurrentPage(this) right after
        // super.onCreate.
        SwipeBackHelper.onCreate(this);
        mDelegate = EConfig.createActivityLifeCycleDelegate(this);
        if (mDelegate != null) {
            mDelegate.onCreate(savedInstanceState);
        }
        mPresenter = (P) createPresenter(getClass());
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onCreate(this, savedInstanceState);
        }
    }

    /**
     * Builds the presenter named by the annotation on the class (inherited by subclasses), or
     * returns null when there is none.
     */
    static Presenter createPresenter(Class<?> viewClass) {
        RequiresPresenter annotation = viewClass.getAnnotation(RequiresPresenter.class);
        if (annotation == null) {
            return null;
        }
        try {
            return annotation.value().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Cannot create presenter " + annotation.value().getName(), e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onCreateView(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDelegate != null) {
            mDelegate.onResume();
        }
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDelegate != null) {
            mDelegate.onPause();
        }
    }

    /**
     * The activity's view goes with it, so the presenter's requests are dropped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            ((BasePresenter) mPresenter).onDestroyView();
        }
        if (mDelegate != null) {
            mDelegate.onDestroy();
        }
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public P getPresenter() {
        return mPresenter;
    }
}
