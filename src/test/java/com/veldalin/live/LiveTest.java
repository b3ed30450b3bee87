/*
 * Runs the live tab end to end, from the launcher, against the stub server and its IM room. It
 * covers joining and leaving the room with the tab, and messages from another member. It also
 * covers camera photos that are located before they are sent, a check-in message with a
 * half-minute countdown, long-press actions, and a cap of fifty listed messages. start builds the
 * users, permissions, camera app, Media provider and location each test needs before launching.
 * CityGeocoder answers city lookups from a static list that placeDevice fills, and takePhoto
 * answers the camera intent.
 */
package com.veldalin.live;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.live.fragment.LiveFragment;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.mine.activity.ReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live tab, signed in, from the launcher; the room's other members are server users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveTest.CityGeocoder.class)
public class LiveTest {
    /**
     * The room id that the app's live page joins and that every server-side call here reads or
     * writes.
     */
    private static final String ROOM = "piclive_1";
    private ServerState server;
    /**
     * me is the signed-in user and ann the other room member; start creates Ann afresh each time
     * it runs.
     */
    private String me, ann;
    private MainActivity main;
    /**
     * When false, start leaves location ungranted, so the first photo tap has to ask for it.
     */
    private boolean locates = true;

    @Test
    public void enteringTheLiveTabJoinsTheRoomShowsOthersMessagesAndLeavingQuits() throws Exception {
        // The hint is kept open here; clicking its start button is what makes the join reach the
        // server.
        start(true);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.tv_start).performClick();
        AppDriver.waitFor(() -> server.imRoomMembers(ROOM).contains(me));
        server.imSendText(ann, "CHATROOM", ROOM, "hello room");
        AppDriver.waitFor(() -> AppDriver.texts(list()).contains("hello room"));
        // Rows show the sender's name and the city set on Ann's server profile, and the first row
        // shows the sex icon.
        assertTrue(AppDriver.texts(list()).containsAll(Arrays.asList("Ann", "杭州")));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.iv_sex).getVisibility());

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Selecting the second tab quits the room and selecting the first rejoins it. The latest
        // dialog is still the same hint, so no new hint opens on re-entry.
        tabs.getTabAt(1).select();
        AppDriver.waitFor(() -> !server.imRoomMembers(ROOM).contains(me));
        tabs.getTabAt(0).select();
        AppDriver.waitFor(() -> server.imRoomMembers(ROOM).contains(me));
        assertSame(hint, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCameraPhotoIsLocatedFirstThenSentToTheRoom() throws Exception {
        start(false);
        placeDevice("杭州");
        main.findViewById(R.id.take_photo).performClick();
        // The tap only asks for the camera. The grant is applied to the application and then
        // reported with request code 100, as the system would do.
        AppDriver.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        synchronized (server) { // the upload waits while the row shows the sending photo
            takePhoto(true);
            AppDriver.waitFor(() -> list().getChildCount() == 1);
            assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.progressbar).getVisibility());
        }
        // Once the lock is released the upload finishes. There is one image from me in the room,
        // the spinner is gone, no error icon shows, and Ann has received one message.
        AppDriver.waitFor(() -> imagesFrom(me) == 1);
        AppDriver.waitFor(() -> list().getChildAt(0).findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.error).getVisibility());
        assertEquals(1, server.imMessagesFor(ann).size());
    }

    @Test
    public void checkingInSaysHowLongAndThenCountsDown() throws Exception {
        start(false);
        main.findViewById(R.id.rl_boring).performClick();
        // Tapping check-in sends one text to the room. Its wording holds the seconds since joining
        // and a photo count of zero, and the same text appears in the list.
        AppDriver.waitFor(() -> server.imMessagesFor(ann).size() == 1);
        String text = (String) server.imMessagesFor(ann).get(0).get("text");
        assertTrue(text, text.matches("我来了\\d+秒,在这里发了0张图"));
        AppDriver.waitFor(() -> AppDriver.texts(list()).contains(text));
        // After one second the button is disabled and reads (2x). After thirty more it is enabled
        // again with its idle label.
        AppDriver.idle(1000);
        assertFalse(main.findViewById(R.id.rl_boring).isEnabled());
        assertTrue(((TextView) main.findViewById(R.id.tv_boring)).getText().toString().matches("\\(2\\d\\)"));
        AppDriver.idle(30000);
        assertTrue(main.findViewById(R.id.rl_boring).isEnabled());
        assertEquals("点我", ((TextView) main.findViewById(R.id.tv_boring)).getText().toString());
    }

    @Test
    public void actingOnMessagesOpensTheViewerReplyReportAndProfile() throws Exception {
        // The server and user are made before start, so start keeps them. One image is put in the
        // room by me, who then leaves, and it is the only row on entry.
        server = AppDriver.reset();
        me = AppDriver.signIn(server, "me", "Me", 1);
        server.imJoinRoom(me, ROOM, 0);
        server.imSendImage(me, "CHATROOM", ROOM, png(), null);
        server.imQuitRoom(me, ROOM);
        start(false);
        AppDriver.waitFor(() -> list().getChildCount() == 1);
        list().getChildAt(0).findViewById(R.id.tv_img).performClick();
        // My own picture opens the viewer with a download entry; Ann's picture, below, opens it
        // with a report entry instead.
        assertTrue(AppDriver.texts(open(PicViewActivity.class).getWindow().getDecorView()).contains("下载"));

        Thread.sleep(1100);
        server.imSendImage(ann, "CHATROOM", ROOM, png(), null);
        AppDriver.waitFor(() -> list().getChildCount() == 2);
        View row = list().getChildAt(1);
        row.findViewById(R.id.tv_img).performClick();
        assertTrue(AppDriver.texts(open(PicViewActivity.class).getWindow().getDecorView()).contains("举报"));
        row.findViewById(R.id.tv_img).performLongClick();
        // The long-press list's item 0 starts ChatActivity for Ann and item 1 starts
        // ReportActivity; tapping the avatar opens MineProfileActivity.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(ann, reply.getStringExtra(ChatActivity.UID));
        row.findViewById(R.id.tv_img).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.iv_icon).performClick();
        assertEquals(MineProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionOrCityNoPhotoIsTaken() throws Exception {
        // Without location the tap asks for fine location with code 102. Once it is granted, a fix
        // with no geocoded address yields the location-failed toast, and no capture intent is ever
        // started.
        locates = false;
        start(false);
        main.findViewById(R.id.take_photo).performClick();
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        allowLocation();
        placeDevice(null);
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.waitFor(() -> "定位失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(capture());
    }

    @Test
    public void aBlockedOrFailedPhotoShowsWhyAndItsErrorIconResendsIt() throws Exception {
        start(false);
        placeDevice("杭州");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Being blocked in the room fails the send with the blocked toast and an error icon. After
        // unblocking, clicking the icon resends the same photo and leaves a single row.
        server.imBlockInRoom(me, ROOM, true);
        main.findViewById(R.id.take_photo).performClick();
        takePhoto(true);
        AppDriver.waitFor(() -> "对方把你拉黑了".equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.waitFor(() -> list().getChildAt(0).findViewById(R.id.error).getVisibility() == View.VISIBLE);

        server.imBlockInRoom(me, ROOM, false);
        list().getChildAt(0).findViewById(R.id.error).performClick();
        AppDriver.waitFor(() -> imagesFrom(me) == 1);
        AppDriver.waitFor(() -> list().getChildCount() == 1
                && list().getChildAt(0).findViewById(R.id.progressbar).getVisibility() == View.GONE
                && list().getChildAt(0).findViewById(R.id.error).getVisibility() == View.GONE);

        Thread.sleep(1000); // past take_photo's guard against fast clicks, which reads the real clock
        main.findViewById(R.id.take_photo).performClick();
        // The camera returns OK without writing a file, which ends in the network-error toast and
        // a second row showing its error icon.
        takePhoto(false);
        AppDriver.waitFor(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.waitFor(() -> list().getChildCount() == 2
                && list().getChildAt(1).findViewById(R.id.error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theListKeepsTheLatestFiftyMessages() throws Exception {
        start(false);
        // Pushes 51 texts through the local chat_room broadcast the page listens to, one more than
        // the list keeps. Fifty remain, m51 is shown and m1 is gone.
        for (int i = 1; i <= 51; i++) {
            Message message = new Message(Conversation.ConversationType.CHATROOM, ROOM, ann, TextMessage.obtain("m" + i));
            Intent intent = new Intent("chat_room").putExtra("message_content", message);
            LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
        }
        AppDriver.idle(100);
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        assertEquals(50, adapter.getItemCount());
        AppDriver.waitFor(() -> AppDriver.texts(list()).contains("m51"));
        assertFalse(AppDriver.texts(list()).contains("m1"));

        // A photo of one's own takes the oldest message's place too.
        placeDevice("杭州");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.take_photo).performClick();
        takePhoto(true);
        // Waits until the newest row is a photo row whose spinner has gone. A count still at fifty
        // shows the oldest entry was dropped for it.
        AppDriver.waitFor(() -> {
            View last = list().getChildAt(list().getChildCount() - 1);
            return last.findViewById(R.id.progressbar) != null && last.findViewById(R.id.progressbar).getVisibility() == View.GONE;
        });
        assertEquals(50, adapter.getItemCount());
    }

    /**
     * Makes the signed-in user (unless made already) and Ann, a member of the room from 杭州, starts
     * the app and selects the live tab; past the first entry's hint unless it is to stay.
     */
    private void start(boolean keepHint) throws Exception {
        // A test may create the server and user itself first; start then reuses them.
        if (server == null) {
            server = AppDriver.reset();
            me = AppDriver.signIn(server, "me", "Me", 1);
        }
        ann = server.createUser("ann", "password1", "Ann", 2);
        server.user(ann).city = "杭州";
        server.imJoinRoom(ann, ROOM, 0);
        // The address list is static and outlives a test, so earlier entries are cleared.
        CityGeocoder.addresses.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Every media source gets a default MediaInfo, since ShadowMediaPlayer refuses a source it
        // has no info for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        giveCamera(app);
        if (locates) {
            allowLocation();
        }
        // The splash is idled in 500 ms steps until it starts its next activity, which is taken as
        // the main screen.
        Activity splash = AppDriver.launch();
        AppDriver.waitFor(() -> {
            AppDriver.idle(500);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        main = (MainActivity) AppDriver.next(splash);
        // The room is joined through the IM connection the main screen opens, as a person's tap
        // would come after it.
        AppDriver.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        // The idle lets the first-entry hint appear. Unless it is kept, the hint is dismissed and
        // the test waits for the join to reach the server.
        AppDriver.idle(100);
        if (!keepHint) {
            ShadowDialog.getLatestDialog().dismiss();
            AppDriver.waitFor(() -> server.imRoomMembers(ROOM).contains(me));
        }
    }

    /**
     * Returns the chat RecyclerView of the attached LiveFragment, and fails the test when no such
     * fragment is among the main screen's fragments.
     */
    private RecyclerView list() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LiveFragment) {
                return fragment.getView().findViewById(R.id.lv_chat);
            }
        }
        throw new AssertionError("no live page");
    }

    /**
     * Counts room messages from the given user that carry an image key, so texts are left out.
     */
    private long imagesFrom(String user) {
        return server.imRoomMessages(ROOM).stream()
                .filter(m -> user.equals(m.get("sender")) && m.containsKey("image")).count();
    }

    /**
     * Takes the next activity main started, checks its class and a from extra of 3, then starts it
     * so its views can be read.
     */
    private Activity open(Class<? extends Activity> type) throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("from", -1));
        return AppDriver.start(intent);
    }

    /** The camera app's intent, if the helper opened one (other activities started are passed over). */
    private Intent capture() {
        // Intents are drained in order, so any started before the capture intent are consumed and
        // no longer seen by later reads.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    /** Answers the camera app the helper opened: the photo is written where its Uri points, or not. */
    private void takePhoto(boolean written) throws Exception {
        Intent[] opened = new Intent[1];
        // The one-slot array lets the lambda hand back the intent it found, since captured locals
        // must be effectively final.
        AppDriver.waitFor(() -> (opened[0] = capture()) != null);
        Intent capture = opened[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (written) {
            // The Uri comes from Media.insert, so querying its DATA column yields the cache file
            // path the photo is written to.
            try (Cursor cursor = main.getContentResolver().query(output, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                 FileOutputStream out = new FileOutputStream(cursor.moveToFirst() ? cursor.getString(0) : null)) {
                out.write(png());
            }
        }
        // RESULT_OK is returned either way, so a missing file is left for the app's own handling
        // to notice.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static byte[] png() {
        // A blank 40x30 ARGB bitmap, compressed to PNG; each call returns a new byte array.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A device with a camera app, mounted storage and Android's MediaStore. */
    private static void giveCamera(Application app) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Declares a camera feature and an activity matching ACTION_IMAGE_CAPTURE with the default
        // category, which implicit intents need in order to resolve.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        // Storage is reported mounted, and Media is registered under MediaStore's authority so the
        // app's inserts and queries reach it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's place, in the given city (none when null). */
    private static void placeDevice(String city) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the network provider with a last-known fix at a fixed point, stamped now. A null
        // city adds no address, so lookups get an empty list.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        if (city != null) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            CityGeocoder.addresses.add(address);
        }
    }

    /** Android's Geocoder on this device: the addresses the test puts here. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static so the shadow instance Robolectric creates sees what the test adds; start clears
         * it.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a copy of the list whatever the coordinates or maxResults, so callers cannot
            // change the test's entries.
            return new ArrayList<>(addresses);
        }
    }

    /** Android's MediaStore as far as the camera helper uses it: each new entry is a file. */
    public static class Media extends ContentProvider {
        /**
         * Index i holds the file for id i+1, and entries are never removed.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert names a cache file after the TITLE value and returns an id equal to the
            // new list size, so the first insert gets id 1.
            files.add(new File(getContext().getCacheDir(), values.getAsString(MediaStore.Images.Media.TITLE) + ".jpg"));
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds one row for any Uri. The DATA column gets the path of the file for the Uri's
            // id and every other projected column 0; an id with no file throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = MediaStore.Images.ImageColumns.DATA.equals(projection[i])
                        ? files.get((int) ContentUris.parseId(uri) - 1).getPath() : 0;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every entry is reported as JPEG; delete and update change nothing and report zero
            // rows.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
