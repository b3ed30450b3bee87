// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener: receives location results.
package com.baidu.location;

/**
 * Told each location result of a LocationClient, on the main thread.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
