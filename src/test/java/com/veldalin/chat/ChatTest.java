/*
 * Exercises the messages tab and private chat against the server's users and its IM relay. Each
 * test starts from the splash, signed in as one user, with a second server user to talk to. Setup
 * waits until main is open and the RongIMClient is connected. Helpers open the messages tab, open
 * a chat, feed in the picker's and the drawing screen's results, and pull the chat list to load
 * older pages. Checks read row texts, adapter counts, the unread total in CommonSharedPreference,
 * the last badge broadcast and what the relay delivered to each user.
 */
package com.veldalin.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jiuwuliao.drawing.DrawingActivity;
import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.gallery.PickerActivity;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.mine.fragment.UserListFragment;
import com.veldalin.tool.CommonSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages tab and private chat, from the app's start, signed in as "Me"; "Peer" (a girl in
 * 上海;浦东) is a user on the server stand-in who talks through its IM relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The toast the chat shows when a picture or drawing is asked for while the peer is on the
     * user's blacklist.
     */
    private static final String BLOCKED = "对方在你的黑名单里面，不能发送消息";
    private ServerState server;
    /**
     * Server user ids, set afresh in start for every test.
     */
    private String me, peer;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = AppDriver.reset();
        me = AppDriver.signIn(server, "me", "Me", 1);
        peer = server.createUser("peer", "password1", "Peer", 2);
        // The city is stored with a semicolon between its two parts; after a refresh the list
        // shows it with a space instead, as 上海 浦东.
        server.user(peer).city = "上海;浦东";
        // A playable sound for the send tone (Robolectric's media player knows no media otherwise).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity splash = AppDriver.launch();
        // Waits until the splash has queued a start rather than for a fixed time.
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        main = (MainActivity) AppDriver.next(splash);
        // Every test needs the IM connection, since relay messages reach the app through it.
        AppDriver.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    /** Selects the messages tab. */
    private UserListFragment messagesTab() {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Found after selecting the tab; if several UserListFragments are attached, the last one
        // is kept.
        UserListFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserListFragment) tab = (UserListFragment) f;
        }
        // Half a second lets the tab load its list before the test reads it.
        AppDriver.idle(500);
        return tab;
    }

    @Test
    public void conversationList() throws Exception {
        UserListFragment list = messagesTab();
        // With no conversations, the list's first text is its empty-state message.
        assertTrue(AppDriver.texts(list.getView()).get(0).contains("这里什么都没有"));

        server.imSendText(peer, "PRIVATE", me, "hi");
        // The relay pushes the message, and its row appears without a refresh.
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The pushed row shows at once with its unread message and keeps the whole name (the sex
        // digit is cut off).
        assertEquals("[Peer, 未知, 刚刚, 1]", texts(row(list, 0)).toString());
        // Index 2 of the compound drawables is the end one; it must be set on the name.
        assertTrue(((TextView) row(list, 0).findViewById(R.id.tv_name)).getCompoundDrawables()[2] != null);
        // One unread message shows both in the stored total and in the launcher badge broadcast.
        assertEquals(1, CommonSharedPreference.getUnReadAllCount());
        assertEquals(1, lastBadge());

        // A hundred more make 101 unread, which the row caps as 99+ while the badge carries the
        // full 101.
        for (int i = 0; i < 100; i++) server.imSendText(peer, "PRIVATE", me, "m" + i);
        AppDriver.waitFor(() -> server.imMessagesFor(me).size() == 101 && texts(row(list, 0)).contains("99+"));
        list.onRefresh();   // the swipe's listener
        // The refresh reloads the sender's details, which brings in the city.
        AppDriver.waitFor(() -> texts(row(list, 0)).contains("上海 浦东"));
        assertTrue(texts(row(list, 0)).contains("99+"));
        assertEquals(101, lastBadge());

        row(list, 0).performClick();
        ChatActivity chat = (ChatActivity) AppDriver.next(main);
        // The chat opens on the newest 20 of the 101, m99 among them.
        AppDriver.waitFor(() -> messages(chat) == 20);
        assertTrue(texts(chat.findViewById(R.id.lv_chat)).contains("m99"));
        chat.finish();
        // With the chat read, a refresh clears the row's count and the stored total drops to 0.
        list.onRefresh();
        AppDriver.waitFor(() -> !texts(row(list, 0)).contains("99+"));
        assertEquals(0, CommonSharedPreference.getUnReadAllCount());

        row(list, 0).performLongClick();
        // Item 0 of the long-press dialog deletes the conversation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.texts(list.getView()).get(0).contains("这里什么都没有"));
    }

    @Test
    public void aNewSendersFirstMessageCountsOnItsRowAndInTheTotal() throws Exception {
        // A second sender whose first message arrives while the list already has a row.
        String bob = server.createUser("bob", "password1", "Bob", 1);
        UserListFragment list = messagesTab();
        for (int i = 0; i < 5; i++) server.imSendText(peer, "PRIVATE", me, "m" + i);
        // Five unread sit on the first row before the new sender writes.
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 1 && texts(row(list, 0)).contains("5"));
        server.imSendText(bob, "PRIVATE", me, "hi");
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The new row starts at 1, and the total becomes 5 + 1 = 6, both in preferences and on the
        // badge.
        assertTrue(texts(row(list, 1)).contains("1"));
        assertEquals(6, CommonSharedPreference.getUnReadAllCount());
        assertEquals(6, lastBadge());
    }

    @Test
    public void privateChat() throws Exception {
        ChatActivity chat = chatWith25Old();
        assertEquals("Peer", chat.getSupportActionBar().getTitle());
        // The first pull loads the remaining 5 of the 25; the second finds none and shows 没有更多了.
        pull(chat);
        AppDriver.waitFor(() -> messages(chat) == 25);
        pull(chat);
        AppDriver.waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) chat.findViewById(R.id.comment)).setText("hello");
        chat.findViewById(R.id.tv_send).performClick();
        // The typed text reaches the relay under the peer's id.
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 1);
        assertEquals("hello", server.imMessagesFor(peer).get(0).get("text"));
        server.imSendText(peer, "PRIVATE", me, "welcome");
        // 25 earlier messages, 1 sent and 1 received make 27 rows.
        AppDriver.waitFor(() -> messages(chat) == 27);
        assertTrue(texts(chat.findViewById(R.id.lv_chat)).contains("welcome"));

        // The picked picture is uploaded and sent as an image message whose URL lies on the
        // server's image host.
        sendPicked(chat);
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 2);
        assertTrue(String.valueOf(server.imMessagesFor(peer).get(1).get("image")).startsWith(ServerState.IMAGE_HOST));
        // Position 27 follows the 27 text rows, so it is the picture just sent.
        View picture = row(chat, 27);
        picture.findViewById(R.id.iv_icon).performClick();
        // Tapping the row's icon starts an activity whose from extra is 2.
        assertEquals(2, shadowOf(chat).getNextStartedActivity().getIntExtra("from", 0));
        picture.findViewById(R.id.tv_img).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 分享 is the second item; choosing item 0 leaves the list at 27 messages.
        assertEquals("分享", shadowOf(dialog).getItems()[1]);
        shadowOf(dialog).clickOnItem(0);
        assertEquals(27, messages(chat));
    }

    @Test
    public void aFailedHistoryPageLetsTheNextPullLoadIt() throws Exception {
        ChatActivity chat = chatWith25Old();
        // Logging out of the IM client makes the next history request fail.
        RongIMClient.getInstance().logout();   // the IM connection drops
        AppDriver.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        pull(chat);
        // The failure shows a toast starting 应用异常-; the pull after reconnecting must still load
        // the page, so the failed page must not count as loaded.
        AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("应用异常-"));
        RongIMClient.getInstance().reconnect(null);
        AppDriver.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        pull(chat);
        AppDriver.waitFor(() -> messages(chat) == 25);
    }

    /** A private chat opened on 25 messages from Peer, showing the newest 20. */
    private ChatActivity chatWith25Old() throws Exception {
        // Peer is looked up once, so that the chat opens after every message has reached the app.
        server.imSendText(peer, "PRIVATE", me, "old1");
        // findUserByID turns non-null once the first message's sender has been stored locally.
        AppDriver.waitFor(() -> new RealmUserUtils(main).findUserByID(peer) != null);
        for (int i = 2; i <= 25; i++) server.imSendText(peer, "PRIVATE", me, "old" + i);
        // Idles up to 100 times, 100 ms each, until the client holds all 25 messages.
        for (int tries = 0; stored(peer) < 25 && tries < 100; tries++) AppDriver.idle(100);
        // The chat is opened from its conversation URI, with the peer's id as targetId.
        ChatActivity chat = (ChatActivity) AppDriver.start(new Intent(main, ChatActivity.class)
                .setData(Uri.parse("rong://com.veldalin.changeim/conversation/private?targetId=" + peer)));
        AppDriver.waitFor(() -> messages(chat) == 20);
        return chat;
    }

    @Test
    public void replyWithAPicture() throws Exception {
        // Uploads a picture as the peer, giving the URL the reply will refer to.
        String url = server.imUpload(peer, png());
        // Opened with a picture URL and SQUARE, the chat sends a reply about that picture by
        // itself.
        ChatActivity.startActivity(main, peer, url, ChatActivity.SQUARE);
        ChatActivity chat = (ChatActivity) AppDriver.next(main);
        // The IM send and the notice (tocbws_msgs) go out side by side.
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 1 && !server.wxNotices.isEmpty());
        Map<String, Object> sent = server.imMessagesFor(peer).get(0);
        assertTrue(String.valueOf(sent.get("extra")).contains("我很喜欢你这张图片"));
        // Exactly one notice goes out for the reply.
        assertEquals(1, server.wxNotices.size());
        assertTrue(texts(row(chat, 0)).contains("我很喜欢你这张图片"));
    }

    @Test
    public void draw() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.write).performClick();
        // The write button starts DrawingActivity for a result; the test starts that screen itself
        // from the captured intent.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        DrawingActivity drawing = (DrawingActivity) AppDriver.start(request);
        drawn(chat, request, drawing);
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 1);
        // The drawing reaches the peer as an image message.
        assertTrue(server.imMessagesFor(peer).get(0).containsKey("image"));
    }

    @Test
    public void blockAndUnblock() throws Exception {
        ChatActivity chat = openChat();
        // The homepage menu item opens the peer's profile for a result.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_homepage));
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        MineProfileActivity profile = (MineProfileActivity) AppDriver.start(request);
        profile.onOptionsItemSelected(new RoboMenuItem(1));   // 拉黑
        MineProfileActivity blocking = profile;
        // The profile sets its result once the server has answered.
        AppDriver.waitFor(() -> shadowOf(blocking).getResultIntent() != null);
        assertTrue(server.user(me).blacklist.contains(peer));
        // Hands the profile's result back to the chat so it learns the new blacklist state.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        chat.findViewById(R.id.take_photo).performClick();
        assertEquals(BLOCKED, ShadowToast.getTextOfLatestToast());
        // The server now refuses the peer's messages as well, and imSendText returns
        // REJECTED_BY_BLACKLIST.
        assertEquals("REJECTED_BY_BLACKLIST", server.imSendText(peer, "PRIVATE", me, "hi"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_homepage));
        request = shadowOf(chat).getNextStartedActivityForResult().intent;
        profile = (MineProfileActivity) AppDriver.start(request);
        profile.onOptionsItemSelected(new RoboMenuItem(1));   // 取消拉黑
        MineProfileActivity unblocking = profile;
        AppDriver.waitFor(() -> shadowOf(unblocking).getResultIntent() != null);
        assertTrue(server.user(me).blacklist.isEmpty());
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        chat.findViewById(R.id.take_photo).performClick();
        // Once unblocked, the photo button opens PickerActivity again.
        assertEquals(PickerActivity.class.getName(),
                shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aPeerBlockedBeforeRefusesPictureAndDrawing() throws Exception {
        // Blocked on the server before the chat opens, so the chat learns it while opening.
        server.user(me).blacklist.add(peer);
        ChatActivity chat = openChat();
        chat.findViewById(R.id.take_photo).performClick();
        assertEquals(BLOCKED, ShadowToast.getTextOfLatestToast());
        // Reset so the second check cannot read the first toast again.
        ShadowToast.reset();
        chat.findViewById(R.id.write).performClick();
        assertEquals(BLOCKED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());   // neither the picker nor the drawing
    }

    @Test
    public void aFailedSendShowsTheErrorIconAndTappingItResends() throws Exception {
        // The peer blocks the user, so the relay rejects the send.
        server.user(peer).blacklist.add(me);
        ChatActivity chat = openChat();
        ((TextView) chat.findViewById(R.id.comment)).setText("hello");
        chat.findViewById(R.id.tv_send).performClick();
        // The failed message still shows as a row, with its error icon.
        AppDriver.waitFor(() -> messages(chat) == 1 && row(chat, 0).findViewById(R.id.error).getVisibility() == View.VISIBLE);
        server.user(peer).blacklist.clear();
        // Once the block is lifted, tapping the icon resends; the same single row remains, now
        // without the icon.
        row(chat, 0).findViewById(R.id.error).performClick();
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 1);
        AppDriver.waitFor(() -> messages(chat) == 1 && row(chat, 0).findViewById(R.id.error).getVisibility() != View.VISIBLE);
        assertEquals("hello", server.imMessagesFor(peer).get(0).get("text"));
    }

    @Test
    public void theViewerDeletesAPictureAndDrawsOverIt() throws Exception {
        ChatActivity chat = openChat();
        sendPicked(chat);
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 1);
        // Tapping the picture opens PicViewActivity for a result.
        row(chat, 0).findViewById(R.id.tv_img).performClick();
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        PicViewActivity viewer = (PicViewActivity) AppDriver.start(request);
        viewer.findViewById(R.id.reply).performClick();   // 涂鸦
        Intent drawRequest = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The drawing gets the viewed picture's URL as its background.
        assertTrue(drawRequest.getStringExtra(DrawingActivity.ARGUMENT_BACKGROUND_IMAGE).startsWith(ServerState.IMAGE_HOST));
        drawn(viewer, drawRequest, (DrawingActivity) AppDriver.start(drawRequest));
        // (the viewer passed its own intent on to the drawing, so the request is no longer recognisable)
        shadowOf(chat).callOnActivityResult(ChatActivity.REQUEST_IMG, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // The drawing goes out as a second picture, giving two messages on both sides.
        AppDriver.waitFor(() -> server.imMessagesFor(peer).size() == 2 && messages(chat) == 2);

        row(chat, 0).findViewById(R.id.tv_img).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult().intent;
        viewer = (PicViewActivity) AppDriver.start(request);
        viewer.findViewById(R.id.tv_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // 删除
        // The viewer's result tells the chat to drop the message, leaving one row.
        shadowOf(chat).receiveResult(request, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(1, messages(chat));
        // The delete must not report 删除失败.
        assertTrue(!"删除失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    private ChatActivity openChat() throws Exception {
        // Opened as CHATROOM; the title shows the peer's name once it is known.
        ChatActivity.startActivity(main, peer, ChatActivity.CHATROOM);
        ChatActivity chat = (ChatActivity) AppDriver.next(main);
        AppDriver.waitFor(() -> "Peer".equals(String.valueOf(chat.getSupportActionBar().getTitle())));
        stored(peer);   // the client's earlier work (the blacklist status) is done by now
        AppDriver.idle(100);
        // Takes every start queued so far off the list, so later getNextStartedActivity checks see
        // only the starts the test causes.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // the main screen's own requests (permissions)
        }
        return chat;
    }

    /** Picks a PNG as the picker returns it. */
    private void sendPicked(ChatActivity chat) throws Exception {
        chat.findViewById(R.id.take_photo).performClick();
        // The picker's request intent is kept so that the result is matched to it.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        File file = new File(chat.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(file));
        // Carries the extras the chat reads from the picker: the selected URIs, the original flag
        // and the album type.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra(PickerActivity.EXTRA_RESULT_SELECTION, uris)
                .putExtra(PickerActivity.EXTRA_RESULT_ORIGINAL, true).putExtra("type", PickerActivity.TYPE_ALBUM));
    }

    /** Draws a stroke, taps 完成 and hands the drawing back to the one who asked for it. */
    private static void drawn(Activity from, Intent request, DrawingActivity drawing) {
        View canvas = drawing.findViewById(R.id.fl_canvas);
        // The drawing pad is the canvas's last child.
        View pad = ((android.view.ViewGroup) canvas).getChildAt(((android.view.ViewGroup) canvas).getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // Down, move and up draw one stroke from (10,10) to (80,60).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 60, 0));
        drawing.findViewById(R.id.tv_done).performClick();
        // The finished drawing must be a non-empty PNG whose path comes back in the result.
        String path = shadowOf(drawing).getResultIntent().getStringExtra(DrawingActivity.ARGUMENT_DRAWING_DESTINATION);
        assertTrue(path.endsWith(".png") && new File(path).length() > 0);
        shadowOf(from).receiveResult(request, shadowOf(drawing).getResultCode(), shadowOf(drawing).getResultIntent());
    }

    private static byte[] png() {
        // An 8×8 bitmap compressed as PNG gives a small, valid image.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Pulls the chat's list down from its top. */
    private static void pull(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.lv_chat);
        // Scrolls up at most 50 times, 500 px each, until the first visible position is 0.
        for (int i = 0; i < 50 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-500);   // to the top, the (empty) header included
            AppDriver.idle(50);
        }
        AppDriver.idle(300);
        long t = SystemClock.uptimeMillis();
        // A drag down from y 10 to 400 at the top of the list sets off its pull to load older
        // messages.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    /** How many messages with the user the IM client holds. */
    private static int stored(String user) throws InterruptedException {
        // -1 means no answer yet; waitFor spins until onSuccess sets a count of 0 or more, and
        // onError leaves it at -1.
        int[] count = {-1};
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, user, -1, 100,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        count[0] = messages == null ? 0 : messages.size();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                    }
                });
        AppDriver.waitFor(() -> count[0] >= 0);
        return count[0];
    }

    private static int messages(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.lv_chat);
        // The list's header rows are not messages, so they are subtracted.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** The chat's row of the message at position, scrolled into view. */
    private static View row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.lv_chat);
        // Selecting the position brings the row on screen, since a ListView has children only for
        // visible rows.
        list.setSelection(position + list.getHeaderViewsCount());
        AppDriver.idle(50);
        // The child index is the adapter position, headers included, less the first visible
        // position.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static View row(UserListFragment list, int position) {
        RecyclerView recycler = list.getView().findViewById(R.id.recyclerview);
        AppDriver.idle(50);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(View view) {
        return AppDriver.texts(view);
    }

    private static int lastBadge() {
        // Scans every broadcast sent so far; the last BADGE_COUNT_UPDATE wins, and -1 means none
        // was sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int count = -1;
        for (Intent intent : sent) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) count = intent.getIntExtra("badge_count", -1);
        }
        return count;
    }
}
