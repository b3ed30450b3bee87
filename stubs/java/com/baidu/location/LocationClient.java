// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient: locates the device through Android's own services.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locates the device: once started, each requestLocation reads Android's newest last known
 * location among the enabled providers (GPS only when the option allows it) and the Geocoder's
 * city for it, off the main thread, and answers the listeners on the main thread (unless stopped
 * meanwhile). Without any location the answer has type TYPE_FAILED and no city.
 */
public class LocationClient {
    /** Result type of a position. */
    public static final int TYPE_FIX = 161;
    /** Result type when no position could be had. */
    public static final int TYPE_FAILED = 167;

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * @return 0 when a location is on its way, 1 when the client is not started
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        new Thread(() -> {
            final BDLocation result = locate();
            mainHandler.post(() -> {
                if (started) {
                    for (BDLocationListener listener : new ArrayList<>(listeners)) {
                        listener.onReceiveLocation(result);
                    }
                }
            });
        }, "location").start();
        return 0;
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                if (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            best = null;
        }
        if (best == null) {
            return new BDLocation(TYPE_FAILED, 0, 0, null);
        }
        String city = null;
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
            }
        } catch (Exception e) {
            city = null;
        }
        return new BDLocation(TYPE_FIX, best.getLatitude(), best.getLongitude(), city);
    }
}
