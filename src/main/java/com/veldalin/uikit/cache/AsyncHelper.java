/*
 * Each execute() wraps a new AsyncTask around the subclass's doInBackground and reports the phases
 * to an optional listener. The listener field is read at each phase, so changing it during a run
 * affects the phases that follow.
 */
package com.veldalin.uikit.cache;

import android.os.AsyncTask;

/**
 * 后台任务基类：execute() 后先在主线程 onAsyncStart，再在后台线程执行 doInBackground 与
 * onAsyncDoInBackground，最后回到主线程 onAsyncFinish。Each execute() starts a new run.
 */
public abstract class AsyncHelper {
    private OnAsyncListener mListener;

    public void setOnAsyncListener(OnAsyncListener listener) {
        mListener = listener;
    }

    /**
     * 后台线程里要做的事
     */
    protected abstract void doInBackground();

    public void execute() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (mListener != null) {
                    mListener.onAsyncStart();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The qualified call reaches the outer abstract method; an unqualified call here
                // would recurse into this AsyncTask method.
                AsyncHelper.this.doInBackground();
                // This callback runs on the background thread, so a listener must not touch views
                // in it.
                if (mListener != null) {
                    mListener.onAsyncDoInBackground();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mListener != null) {
                    mListener.onAsyncFinish();
                }
            }
        }.execute();
    }

    public interface OnAsyncListener {
        void onAsyncStart();

        void onAsyncDoInBackground();

        void onAsyncFinish();
    }
}
