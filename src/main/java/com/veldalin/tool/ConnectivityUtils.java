/*
 * Reports whether the device has a usable network and what kind it is. It uses one
 * ConnectivityManager, fetched from the first Context passed in and cached statically.
 * getInternetType expects an active network, so getStringInternetType calls hasInternet before it.
 */
package com.veldalin.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    private static ConnectivityManager mCnnManager;

    public static ConnectivityManager getCnnManager(Context mContext) {
        if (mCnnManager == null) {
            // Later calls reuse this manager, whatever Context they pass.
            mCnnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return mCnnManager;
    }

    /**
     * 判断手机是否有网络连接
     *
     * @param mContext
     * @return boolean true为有网络
     */
    public static boolean hasInternet(Context mContext) {
        NetworkInfo info = getCnnManager(mContext).getActiveNetworkInfo();
        // Null means there is no active network. A network counts only if it also reports itself
        // as available.
        return info != null && info.isAvailable();
    }

    /**
     * 已确定设备已经联网
     *
     * @return 0-移动网络 1-wifi
     */
    public static int getInternetType(Context mContext) {
        return getCnnManager(mContext).getActiveNetworkInfo().getType();
    }

    /**
     * 如果有网络,返回网络类型
     *
     * @param mContext
     * @return data-移动网络 wifi-wifi none-没有网络 others-其他网络
     */
    public static String getStringInternetType(Context mContext) {
        String internet = "none";
        if (!hasInternet(mContext)) {
            internet = "none";
        } else {
            switch (getInternetType(mContext)) {
                case ConnectivityManager.TYPE_WIFI:
                    internet = "wifi";
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    internet = "data";
                    break;

                // Any type other than wifi and mobile, such as ethernet or bluetooth, maps to
                // "others".
                default:
                    internet = "others";
                    break;
            }
        }
        return internet;
    }
}
