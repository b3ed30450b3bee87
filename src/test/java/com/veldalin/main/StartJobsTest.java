/*
 * Checks the jobs the main screen runs once it starts. For the update check, a newer version is
 * offered in a cancelable dialog inside an activity, and a forced update becomes an ongoing
 * notification when there is no activity. For location, the city from a fixed last-known position
 * and a shadowed Geocoder goes into the account and to the server, and permission is asked for
 * when it was not granted. For the network, the square's error hint follows connectivity
 * broadcasts. Location tests call placeDevice before the start, because the location job runs as
 * the activity opens.
 */
package com.veldalin.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.tool.ConnectivityUtils;
import com.veldalin.update.UpdateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's background jobs: update check, location, network state. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Both location permissions, granted together, and passed as the permission list to
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void aNewerVersionIsOfferedInADialog() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "mainjobs11", "小明", 1);
        // The server's update record gets versionCode 2, which the app must take as newer and
        // offer.
        server.update().put("versionCode", 2);
        MainActivity main = MainScreenTest.openMain();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());
        // The dialog can be cancelled, because this update is not forced.
        assertTrue(shadowOf(dialog).isCancelable());
        // The positive button opens the update url with ACTION_VIEW and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.update().get("url").asText(), download.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateVersionsAndForce() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "mainjobs12", "小明", 1);
        MainScreenTest.openMain();
        // Both looper time and real time pass, so the update check has finished before the absence
        // of a dialog is asserted.
        AppDriver.idle(3000);
        Thread.sleep(1000);
        AppDriver.idle(100);
        assertNull("the same version is offered", ShadowAlertDialog.getLatestAlertDialog());

        // Outside an activity a forced update is a notification that stays.
        server.update().put("versionCode", 2).put("force", true);
        Application app = RuntimeEnvironment.getApplication();
        // Called with the Application, not an activity, so the offer must appear as a
        // notification.
        UpdateChecker.checkForUpdateAuto(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Update notifications use id 2, apart from private messages on id 1.
        AppDriver.waitFor(() -> shadowOf(manager).getNotification(2) != null);
        Notification notification = shadowOf(manager).getNotification(2);
        // FLAG_ONGOING_EVENT keeps the forced update's notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("修复了一些问题", shadowOf(notification).getContentText().toString());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void theCityGoesIntoTheAccountAndToTheServer() throws Exception {
        ServerState server = AppDriver.reset();
        String id = AppDriver.signIn(server, "mainjobs13", "小明", 1);
        placeDevice();
        // Permissions are granted before the start, so the location job runs at once without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = MainScreenTest.openMain();
        AppDriver.waitFor(() -> "杭州市".equals(server.user(id).city));
        // The server receives the position as a string, with the longitude set in placeDevice.
        assertEquals("120.15", server.user(id).longitude);
        assertEquals("杭州市", AccountModel.getInstance().getAccount().getUser().getCity());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void withoutPermissionItIsAskedAndGrantingLocatesAgain() throws Exception {
        ServerState server = AppDriver.reset();
        String id = AppDriver.signIn(server, "mainjobs14", "小明", 1);
        placeDevice();
        MainActivity main = MainScreenTest.openMain();

        // With no grant, MainActivity asks with request code 101, fine location first.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The server's city stays the empty string until a location is found.
        assertEquals("", server.user(id).city);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The result is delivered by hand. The grant just before it makes the permission checks
        // pass as well.
        main.onRequestPermissionsResult(101, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppDriver.waitFor(() -> "杭州市".equals(server.user(id).city));
    }

    @Test
    public void theSquareShowsTheErrorHintWhileTheNetworkIsGone() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "mainjobs15", "小明", 1);
        MainActivity main = MainScreenTest.openMain();
        View hint = main.findViewById(R.id.error_hint);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = ConnectivityUtils.getCnnManager(app);

        // A null active network means there is no connection, and the broadcast makes the app read
        // it again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle(100);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // A connected Wi-Fi network hides the hint again.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle(100);
        assertEquals(View.GONE, hint.getVisibility());
    }

    /** The device's last known position and the geocoder's city for it. */
    private static void placeDevice() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A network-provider fix at 30.25, 120.15. Its time is set to now, so its age is close to
        // zero.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.15);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.CHINA);
        address.setLocality("杭州市");
        // Static, so that every shadowed Geocoder returns this one address, whose locality is the
        // expected city.
        CityGeocoder.addresses = Collections.singletonList(address);
    }

    /** Every Geocoder answers the same addresses (the location stand-in makes its own). */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Empty by default, so getFromLocation finds no city until placeDevice sets the list.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }
}
