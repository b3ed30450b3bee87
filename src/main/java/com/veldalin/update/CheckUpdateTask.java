package com.veldalin.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldalin.changeim.R;
import com.veldalin.tool.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the version JSON at Constants.UPDATE_URL ({versionCode, url, updateMessage, force}) and,
 * when its versionCode is above the app's, offers the download url with the update message: as a
 * dialog (TYPE_DIALOG) when started from an activity, else as a notification (TYPE_NOTIFICATION).
 * A forced update's dialog cannot be closed, and its notification cannot be swiped away. The same
 * or an older version, or a failed request, shows nothing.
 */
class CheckUpdateTask extends AsyncTask<Void, Void, String> {
    /**
     * Notify id of the update notification; RongIMContext's messages use 1.
     */
    private static final int NOTIFICATION_ID = 2;
    private Context mContext;
    private int mType;
    private boolean mShowProgressDialog;
    private ProgressDialog mProgressDialog;

    /**
     * @param showProgressDialog show "checking" while the request runs (an automatic check does not)
     */
    CheckUpdateTask(Context context, boolean showProgressDialog) {
        mContext = context;
        mShowProgressDialog = showProgressDialog;
        // A dialog needs an activity's window.
        mType = context instanceof Activity ? Constants.TYPE_DIALOG : Constants.TYPE_NOTIFICATION;
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgressDialog && mType == Constants.TYPE_DIALOG) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("正在检查更新...");
            mProgressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... args) {
        return HttpUtils.get(Constants.UPDATE_URL);
    }

    @Override
    protected void onPostExecute(String result) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            int versionCode = json.getInt(Constants.APK_VERSION_CODE);
            String url = json.getString(Constants.APK_DOWNLOAD_URL);
            String updateMessage = json.optString(Constants.APK_UPDATE_CONTENT);
            boolean force = json.optBoolean(Constants.APK_FORCE, false);
            if (versionCode > getVersionCode()) {
                if (mType == Constants.TYPE_DIALOG) {
                    showDialog(updateMessage, url, force);
                } else {
                    showNotification(updateMessage, url, force);
                }
            }
        } catch (JSONException e) {
            Log.e(Constants.TAG, "parse json error");
        }
    }

    private int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private Intent getDownloadIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private void showDialog(String updateMessage, String url, boolean force) {
        // The activity may have closed while the request ran.
        if (((Activity) mContext).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("发现新版本")
                .setMessage(updateMessage)
                .setCancelable(!force)
                .setPositiveButton("立即更新", null);
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        AlertDialog dialog = builder.show();
        // Set after show so that a forced dialog stays open when the download page is left.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!force) {
                dialog.dismiss();
            }
            mContext.startActivity(getDownloadIntent(url));
        });
    }

    private void showNotification(String updateMessage, String url, boolean force) {
        Intent intent = getDownloadIntent(url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle("发现新版本")
                .setContentText(updateMessage)
                .setAutoCancel(!force)
                .setOngoing(force)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
