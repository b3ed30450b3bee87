/*
 * Gets a one-shot location fix from the Baidu SDK and reports it to a callback as a single reused
 * MLocation. startMonitor stores the callback and checks both location permissions. Without them
 * it reports at once; with them, start resets the first-result flag and requests one fix. The
 * listener stops the client on each delivery and handles only the first non-null result. It copies
 * coordinates and city when a city is present; otherwise it sets only the permission flag.
 */
package com.veldalin.tool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.veldalin.base.BaseApplication;

/**
 * 百度定位
 * 1）onReceiveLocation 可直接读取出location通过callback传递出去
 * 2）getLocation(),getBaseLocation()等到需要时读取
 *  <p/>
 */
public class LocationUtilsBaidu {

    private static final String TAG = "LocationUtil";
    private static final boolean DEBUG = true;

    private static LocationUtilsBaidu mInstance = null;

    /**
     * 存储定位位置
     */
    private BDLocation mLocation = null;

    private LocationClient mLocationClient;

    /**
     * Each callback receives this same object, so fields not set on a report keep their values
     * from an earlier one.
     */
    private MLocation mBaseLocation = new MLocation();

    private LocationUtilsCallback mCallback;

    /**
     * Reset by start and cleared by the first non-null result, so one request reaches the callback
     * at most once.
     */
    private boolean isFrist = true;

    Context mContext;
    String mProvider;


    public LocationUtilsBaidu(Context context) {
        // Options are applied before the listener is registered and before any start.
        mLocationClient = new LocationClient(context.getApplicationContext());
        // 注册监听函数
        initParams();
        mLocationClient.registerLocationListener(myListener);
    }

    public static LocationUtilsBaidu getInstance(Context context) {
        // Only the first caller's context is used; later calls return the existing instance.
        if (mInstance == null) {
            mInstance = new LocationUtilsBaidu(context);
        }
        return mInstance;
    }

    public void startMonitor(LocationUtilsCallback callback) {
        // Stored before the permission check because both the denied branch and the listener
        // report through it; the callback must be non-null.
        mCallback = callback;
        /* 检查定位权限 */
        if (ActivityCompat.checkSelfPermission(BaseApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(BaseApplication.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            // Fine and coarse must both be granted; otherwise the client never starts and only the
            // permission flag changes.
            mBaseLocation.isHavePermissions = false;
            mCallback.getLocation(mBaseLocation);
        }
    }

    public void stopMonitor() {
        if (DEBUG)
            Log.d(TAG, "stop monitor location");

        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }

    private void start() {
        if (DEBUG)
            Log.d(TAG, "start monitor location");

        isFrist = true;

        // A running client is not restarted; requestLocation then asks for the single fix that the
        // zero scan span configures.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }

        //单次定位
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        } else
            Log.d("LocSDK3", "locClient is null or not started");

    }

    public BDLocation getLocation() {
        if (DEBUG)
            Log.d(TAG, "get location");
        return mLocation;
    }

    public MLocation getBaseLocation() {
        if (DEBUG)
            Log.d(TAG, "get location");
        return mBaseLocation;
    }

    private void initParams() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A zero scan span requests one fix per request rather than periodic updates.
        option.setScanSpan(0);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        mLocationClient.setLocOption(option);
    }

    public interface LocationUtilsCallback {
        void getLocation(MLocation mBaseLocation);
    }

    public class MLocation {
        /**
         * 纬度
         */
        public double latitude;
        /**
         * 经度
         */
        public double longitude;
        /**
         * 城市
         */
        public String city;
        /**
         * 是否有权限获取定位
         */
        public boolean isHavePermissions;
    }

    public BDLocationListener myListener = new MyLocationListener();

    /**
     * 定位
     *
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stops first, even for a null or repeated result, so the client does not keep running
            // after a delivery.
            stopMonitor();
            if (isFrist && location != null) {
                isFrist = false;
                // An empty city counts as no usable fix: coordinates and city stay as before.
                if (TextUtils.isEmpty(location.getCity())) {
                    // Below API 23 the flag depends on provider state and the result code. From
                    // API 23 on it is true, because startMonitor starts the client only after both
                    // permissions are granted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        LocationManager lc = (LocationManager) BaseApplication.context.getSystemService(Context.LOCATION_SERVICE);
                        boolean gps = false;
                        boolean network = false;
                        if (lc.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            network = true;
                        }
                        if (lc.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            gps = true;
                        }
                        // If neither the network nor the GPS provider is enabled, the flag is
                        // false. If either is on, code 167 gives false and any other code gives
                        // true.
                        if (network || gps) {
                            // 167：服务端定位失败
                            if (location.getLocType() == 167) {
                                mBaseLocation.isHavePermissions = false;
                                mCallback.getLocation(mBaseLocation);
                            } else {
                                mBaseLocation.isHavePermissions = true;
                                mCallback.getLocation(mBaseLocation);
                            }
                        } else {
                            mBaseLocation.isHavePermissions = false;
                            mCallback.getLocation(mBaseLocation);
                        }
                    } else {
                        mBaseLocation.isHavePermissions = true;
                        mCallback.getLocation(mBaseLocation);
                    }
                } else {
                    // A non-empty city marks a usable fix, so coordinates and city are copied
                    // before the callback.
                    mBaseLocation.latitude = location.getLatitude();
                    mBaseLocation.longitude = location.getLongitude();
                    mBaseLocation.city = location.getCity();
                    mBaseLocation.isHavePermissions = true;
                    mCallback.getLocation(mBaseLocation);
                }
            }
        }
    }
}
