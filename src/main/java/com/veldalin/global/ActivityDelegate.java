package com.veldalin.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldalin.global.event.SignOutEvent;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.PreviewActivity;
import com.veldalin.message.RongIMContext;
import com.veldalin.mvp.ActivityLifeCycleDelegate;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.RxBus;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Installed for every activity of the main process. While its activity lives it listens for
 * SignOutEvent (posted on 40001/40004 and when the IM token is refused) and signs out as the
 * drawer's logout does. Only the resumed activity acts, and only while someone is signed in, so
 * one event signs out once.
 */
public class ActivityDelegate extends ActivityLifeCycleDelegate {
    private Subscription mSignOutSubscription;
    private boolean mResumed = false;

    public ActivityDelegate(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Events can be posted from IM callback threads, so they are handled on the main thread.
        mSignOutSubscription = RxBus.getDefault().toObserverable(SignOutEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (mResumed && AccountModel.getInstance().isSignedIn()) {
                        signOut();
                    }
                });
    }

    @Override
    public void onResume() {
        mResumed = true;
    }

    @Override
    public void onPause() {
        mResumed = false;
    }

    @Override
    public void onDestroy() {
        if (mSignOutSubscription != null) {
            mSignOutSubscription.unsubscribe();
        }
    }

    /**
     * Same steps as the drawer's logout: IM logout, account and preferences cleared, then the
     * splash. The splash starts a fresh task, so no screen of the old account stays behind it.
     */
    private void signOut() {
        Activity activity = getActivity();
        RongIMContext.getRongIMClient().logout();
        AccountModel.getInstance().signOut();
        CommonSharedPreference.cleanSharedPreference(activity);
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
