/*
 * Checks what the running main screen does with incoming data: pictures pushed to the square and
 * private IM messages. For the square, it checks the rows added to the list, the square tab's
 * badge and what is stored locally. For private messages in the background, it checks the
 * notification, the unread count and the badge broadcast, and that none is shown in the
 * foreground, under no-disturb or at night. The tests control whether the app looks backgrounded
 * by setting the shadow ActivityManager's process list. They control the local hour by changing
 * the JVM's default time zone, which restoreTimeZone puts back after each test.
 */
package com.veldalin.main;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.realmutil.RealmMessageUtils;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.tool.CommonSharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pictures pushed to the square, and private messages received while the app is away. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Read when each test instance is built, before at() changes the default time zone for the
     * whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * One hour and one day, in milliseconds.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * The badge on a tab of the main screen. Tab 1 is the square, and tab 2 is checked for private
     * messages.
     */
    private static View badge(MainActivity main, int tab) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.vi_badge);
    }

    @Test
    public void aPicturePushedToTheUserAppearsInTheSquare() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "mainjobs21", "小明", 1);
        String other = server.createUser("mainjobs22", "password1", "小红", 2);
        Application app = RuntimeEnvironment.getApplication();
        // Twelve rows are cached before the start. All are by the other user, with creation times
        // 0 to 11.
        for (int i = 0; i < 12; i++) {
            MessageDB shown = new MessageDB();
            shown.setId("shown" + i);
            shown.setUserId(me);
            shown.setAuthorId(other);
            shown.setImgUrl(ServerState.IMAGE_HOST + "shown");
            shown.setCreatTime(i);
            new RealmMessageUtils(app).saveMessage(shown);
        }
        MainActivity main = MainScreenTest.openMain();
        RecyclerView square = main.findViewById(R.id.lv_chat);
        // The row count after the start, used as the baseline for the pushed picture.
        int rows = square.getAdapter().getItemCount();

        // The user sends first, then the other user. The server gives the user the other's picture
        // in exchange, which should add exactly one row.
        server.sendPicture(me, new byte[]{1, 2, 3});
        server.sendPicture(other, new byte[]{4, 5, 6});
        AppDriver.waitFor(() -> square.getAdapter().getItemCount() == rows + 1);
        // The square tab's badge shows for the new row.
        assertEquals(View.VISIBLE, badge(main, 1).getVisibility());
        // Time for the author's profile and the new message to be stored locally.
        AppDriver.idle(1500);
        assertEquals("小红", new RealmUserUtils(app).findUserByID(other).getNickname());
        List<MessageDB> stored = new RealmMessageUtils(app).readMessage(me);
        MessageDB pushed = stored.get(stored.size() - 1);
        // The 12 cached rows plus the pushed one, which is last.
        assertEquals(13, stored.size());
        assertEquals(other, pushed.getAuthorId());
        // The stored message id equals msg_id of the first entry the server holds for the user.
        assertEquals(server.messagesTo(me, "0").get(0).get("msg_id"), pushed.getMessageId());
    }

    @Test
    public void malformedOrOtherVersionPushesAreDropped() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "mainjobs23", "小明", 1);
        MainActivity main = MainScreenTest.openMain();
        RecyclerView square = main.findViewById(R.id.lv_chat);
        int rows = square.getAdapter().getItemCount();
        // One well-formed push. Replacing "0.1" makes a copy that differs only in its version.
        String valid = "{\"version\":\"0.1\",\"user_id\":\"9\",\"avatar\":\"\",\"nickname\":\"n\",\"city\":\"\","
                + "\"sex\":2,\"time\":1500000000,\"pic_url\":\"http://images.example/k\",\"msg_id\":\"7\",\"pic_id\":\"8\"}";
        // All three pushes are added under the server's monitor, so code that takes the same lock
        // sees them together.
        synchronized (server) {
            server.user(me).pushes.add("not json");
            server.user(me).pushes.add(valid.replace("0.1", "0.2"));
            server.user(me).pushes.add(valid);
        }

        // "7" is the valid push's msg_id. Once it is saved, the two pushes queued before it have
        // been handled.
        AppDriver.waitFor(() -> "7".equals(CommonSharedPreference.getLastMessageId()));
        AppDriver.idle(100);
        // Only the valid push adds a row. The text that is not JSON and the other version are
        // dropped.
        assertEquals(rows + 1, square.getAdapter().getItemCount());
    }

    @Test
    public void aPrivateMessageInTheBackgroundIsNotifiedAndCounted() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "mainjobs24", "小明", 1);
        String other = server.createUser("mainjobs25", "password1", "小红", 2);
        MainActivity main = MainScreenTest.openMain();
        Application app = RuntimeEnvironment.getApplication();
        // The app now looks backgrounded, and the local time is about noon, outside the night
        // hours.
        inBackground(app);
        at(12);

        // The send must return null.
        assertNull(server.imSendText(other, "PRIVATE", me, "你好"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Private message notifications use id 1.
        AppDriver.waitFor(() -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("小红向你发送了一张图片", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(other, open.getStringExtra("targetId"));
        assertNotNull(new RealmUserUtils(app).findUserByID(other));
        // The unread total counts this one message.
        assertEquals(1, CommonSharedPreference.getUnReadAllCount());
        Intent badge = null;
        // The loop keeps the last badge broadcast sent, so the assertion sees the latest count.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) badge = sent;
        }
        assertEquals(1, badge.getIntExtra("badge_count", 0));
        assertEquals(View.VISIBLE, badge(main, 2).getVisibility());
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The conversation list on tab 2 gets one row for the sender.
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // A second sender's notification opens the second sender's chat.
        String third = server.createUser("mainjobs28", "password1", "小刚", 1);
        server.imSendText(third, "PRIVATE", me, "在吗");
        // Id 1 is reused, so the second sender's notification replaces the first.
        AppDriver.waitFor(() -> "小刚向你发送了一张图片".equals(shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString()));
        assertEquals(third, shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent().getStringExtra("targetId"));
    }

    @Test
    public void noNotificationInTheForegroundWithNoDisturbOrAtNight() throws Exception {
        // Three messages, none of which may notify: one in the foreground, one in the background
        // under no-disturb, and one in the background at 2 at night. The unread total still counts
        // each of them.
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "mainjobs26", "小明", 1);
        String other = server.createUser("mainjobs27", "password1", "小红", 2);
        MainScreenTest.openMain();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        at(12);

        server.imSendText(other, "PRIVATE", me, "在前台");
        // Waiting until the sender is stored makes sure the first message is handled while still
        // in the foreground.
        AppDriver.waitFor(() -> new RealmUserUtils(app).findUserByID(other) != null);
        inBackground(app);
        CommonSharedPreference.saveSwitchNoDisturb(true);
        server.imSendText(other, "PRIVATE", me, "免打扰");
        // A count of 2 means the foreground message was counted too.
        AppDriver.waitFor(() -> CommonSharedPreference.getUnReadAllCount() == 2);
        CommonSharedPreference.saveSwitchNoDisturb(false);
        // The local hour becomes 2, with no-disturb off again, so only the night rule can hold the
        // notification back.
        at(2);
        server.imSendText(other, "PRIVATE", me, "夜里");
        AppDriver.waitFor(() -> CommonSharedPreference.getUnReadAllCount() == 3);
        AppDriver.idle(100);
        // No notification was posted for any of the three.
        assertEquals(0, shadowOf(manager).size());
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the local time zone so that it is now about the given hour of the day. */
    private static void at(int hour) {
        // Works out the offset that makes local time equal hour. Java's % keeps the dividend's
        // sign, so adding DAY and taking % again puts the result in [0, DAY). Example: at 09:30
        // UTC with hour 12, the offset is 2.5 h, and 09:30 plus 2:30 gives 12:00. With hour 2,
        // -7.5 h becomes 16.5 h.
        long offset = ((hour * HOUR - System.currentTimeMillis()) % DAY + DAY) % DAY;
        // Offsets over half a day become negative, so 16.5 h becomes -7.5 h and 09:30 UTC reads
        // 02:00. The offset is less than DAY, so it fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "at" + hour));
    }

    private static void inBackground(Application app) {
        // The process list holds only this package's process, marked IMPORTANCE_BACKGROUND, so the
        // app reads as not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }
}
