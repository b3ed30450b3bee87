// Stand-in for the Sensors Analytics SDK's com.sensorsdata.analytics.android.sdk.SensorsDataAPI: plain, events go nowhere.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;

import org.json.JSONObject;

/**
 * Event and user-profile analytics. There is no analytics service here: calls check the event or
 * property name they are given and otherwise do nothing.
 */
public class SensorsDataAPI {

    public enum DebugMode {
        DEBUG_OFF
    }

    private static final SensorsDataAPI sInstance = new SensorsDataAPI();

    public static SensorsDataAPI sharedInstance(Context context, String serverUrl, String configureUrl, DebugMode debugMode) {
        return sInstance;
    }

    public static SensorsDataAPI sharedInstance(Context context) {
        return sInstance;
    }

    private static void check(String name) throws InvalidDataException {
        if (name == null || name.isEmpty()) {
            throw new InvalidDataException("empty name");
        }
    }

    public void track(String event) throws InvalidDataException {
        check(event);
    }

    public void track(String event, JSONObject properties) throws InvalidDataException {
        check(event);
    }

    public void trackTimer(String event) throws InvalidDataException {
        check(event);
    }

    public void identify(String distinctId) throws InvalidDataException {
        check(distinctId);
    }

    public void profileSet(JSONObject properties) throws InvalidDataException {
    }

    public void profileSetOnce(JSONObject properties) throws InvalidDataException {
    }

    public void profileIncrement(String property, Number value) throws InvalidDataException {
        check(property);
    }
}
