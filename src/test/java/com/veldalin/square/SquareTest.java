/*
 * Checks the square tab of the main screen, with the app started through its splash and the user
 * signed in. Rows come from three places: local storage, pictures the server gives in exchange,
 * and the user's own sends. A send is picked through a faked picker result, and the test follows
 * the row from sending (1) to sent (0) or failed (2). Viewing, long-press menus, deleting,
 * reporting, replying and the profile link are checked through the activities they start. signIn
 * runs before every test and resets the server, and open must run before any helper that reads
 * main, square or list. Media players are recorded so that the click sound of a send can be
 * checked.
 */
package com.veldalin.square;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.realmutil.RealmMessageUtils;
import com.veldalin.gallery.PickerActivity;
import com.veldalin.global.event.MsgTypeEvent;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.mine.activity.ReportActivity;
import com.veldalin.mine.fragment.SquareChatFragment;
import com.veldalin.tool.RxBus;
import com.veldalin.view.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The square tab, from the app's start, signed in, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareTest {

    private ServerState server;
    private String me, other;
    private MainActivity main;
    private SquareChatFragment square;
    private RecyclerView list;
    /**
     * Each ShadowMediaPlayer created, in order. players.get(0) is the player for the first sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = AppDriver.reset();
        // The device's click sound (the app's raw send_sound) plays through a MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.veldalin.changeim/" + R.raw.send_sound)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The raw click sound is registered as a 1000 ms clip, and each created player is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The ring and notification streams are set to volume 5 before any sound plays.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // "me" is the signed-in user. "other" is the second user, whose pictures arrive in
        // exchange.
        me = AppDriver.signIn(server, "me00000001", "Me", 1);
        other = server.createUser("other0001", "password1", "Other", 2);
    }

    @Test
    public void opensOnTheCachedPicturesThenThoseGivenWhileAway() throws Exception {
        // Two cached rows and one exchange. The cached rows come first, then the exchanged
        // picture.
        cache(2, other);
        exchange(Color.RED, Color.BLUE);
        open();
        AppDriver.waitFor(() -> square.mMessageList.size() == 3);
        assertEquals(Arrays.asList("cached0", "cached1"), ids(square.mMessageList.subList(0, 2)));
        assertEquals(other, square.mMessageList.get(2).getAuthorId());
        AppDriver.idle(1600);
        // After the idle, the exchanged row is stored as well: 2 cached + 1 = 3.
        assertEquals(3, realm().readMessage(me).size());
        assertTrue(AppDriver.texts(list).contains("Other"));
    }

    @Test
    public void pullingPagesOlderCachedPicturesAndScrollingDownHidesTheBadge() throws Exception {
        // With 25 cached, the first page holds the newest 20, cached5 to cached24, so index 0 is
        // cached5.
        cache(25, other);
        open();
        assertEquals(20, square.mMessageList.size());
        assertEquals("cached5", square.mMessageList.get(0).getId());
        View badge = main.getSquarePoint();
        // The event shows the badge. Scrolling up keeps it, and only reaching the bottom hides it.
        RxBus.getDefault().post(new MsgTypeEvent(1));
        assertEquals(View.VISIBLE, badge.getVisibility());
        list.scrollBy(0, -400);
        AppDriver.idle(100);
        assertEquals(View.VISIBLE, badge.getVisibility());
        list.scrollBy(0, 100000);
        AppDriver.idle(100);
        assertEquals(View.GONE, badge.getVisibility());

        // The first pull adds the 5 older rows, in storage order. The second pull has nothing
        // left, shows the toast and adds nothing.
        SwipeRefreshLayout.OnRefreshListener pull = refreshListener();
        pull.onRefresh();
        AppDriver.idle(1600);
        assertEquals(25, square.mMessageList.size());
        assertEquals(ids(realm().readMessage(me)), ids(square.mMessageList));
        pull.onRefresh();
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        assertEquals(25, square.mMessageList.size());
    }

    @Test
    public void pullingWithNothingCachedSaysThereIsNoMore() throws Exception {
        // Pictures given in exchange for ones I sent, so that no push brings them before the start.
        for (int i = 1; i <= 20; i++) {
            // Twenty exchanges, each picture in a different colour so that no two sends carry the
            // same bytes.
            server.sendPicture(other, png(Color.rgb(0, i, 0)));
            server.sendPicture(me, png(Color.rgb(i, 0, 0)));
        }
        open();
        // At least 20 exchanged rows, all reached without anything cached.
        AppDriver.waitFor(() -> square.mMessageList.size() >= 20);
        SwipeRefreshLayout layout = square.getView().findViewById(R.id.spl_refresh);
        layout.setRefreshing(true);   // the pull's spinner
        refreshListener().onRefresh();
        AppDriver.idle(1600);
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        // The spinner must stop even though nothing was loaded.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void comingBackShowsThePicturesStoredWhileAway() throws Exception {
        cache(2, other);
        open();
        // The app is paused and resumed through instrumentation. Rows stored while paused are
        // appended after the cached ones.
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnPause(main);
        cache("away", 2, other);
        screen.callActivityOnResume(main);
        AppDriver.idle(100);
        assertEquals(Arrays.asList("cached0", "cached1", "away0", "away1"), ids(square.mMessageList));
    }

    @Test
    public void sendsAPictureAndShowsTheOneGivenInExchangeWithTheFirstHint() throws Exception {
        // Only the other user has sent. The single row is of type 100, and the list shows the
        // first-use hint text.
        server.sendPicture(other, png(Color.BLUE));
        open();
        AppDriver.waitFor(() -> square.mMessageList.size() == 1);
        assertEquals(100, square.mMessageList.get(0).getType());
        assertTrue(AppDriver.texts(list).contains("拍一张照片发到广场，大家都能看到；点头像可以和TA私聊"));

        MessageDB mine = pick(png(Color.RED), false);
        // The click sound's player starts as the send begins.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Index 0 is the hint row, then the user's sent row, then the exchanged row at index 2.
        AppDriver.waitFor(() -> square.mMessageList.size() == 3 && mine.getSendType() == 0);
        assertEquals(other, square.mMessageList.get(2).getAuthorId());
        assertEquals(1, ((Number) server.album(me, "0", 0).get("picture_total")).intValue());
        AppDriver.idle(1600);
        // Only the two pictures are stored, not the hint row.
        assertEquals(2, realm().readMessage(me).size());
        // Once uploaded, the row's original url points at the server's image host.
        assertTrue(mine.getImgOriginUrl().startsWith(ServerState.IMAGE_HOST));

        // A dialog opens after the first exchange. Tapping its icon opens a chat with the other
        // user.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        click(hint.findViewById(R.id.iv_icon));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, chat.getStringExtra(ChatActivity.UID));
    }

    @Test
    public void aFailedUploadMarksTheRowFailedAndItsErrorIconSendsItAgain() throws Exception {
        open();
        // Uploads fail from now on, so the row becomes failed (2), shows its error icon and is not
        // stored.
        server.uploadsFail = true;
        MessageDB mine = pick(png(Color.RED), false);
        AppDriver.waitFor(() -> mine.getSendType() == 2);
        View row = row(square.mMessageList.size() - 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.error).getVisibility());
        assertEquals(0, realm().readMessage(me).size());

        server.uploadsFail = false;
        // With uploads working again, tapping the error icon sends the picture again, until it is
        // sent (0) and stored.
        click(row.findViewById(R.id.error));
        AppDriver.waitFor(() -> mine.getSendType() == 0);
        AppDriver.idle(1600);
        assertEquals(1, realm().readMessage(me).size());
    }

    @Test
    public void aPictureWithoutAPathIsMarkedFailed() throws Exception {
        open();
        // A content uri with no file path behind it must make the row failed.
        MessageDB mine = pick(Uri.parse("content://media/external/images/media/404"), false);
        AppDriver.waitFor(() -> mine.getSendType() == 2);
    }

    @Test
    public void thePictureSentBeforeGetsThe40007Toast() throws Exception {
        byte[] picture = png(Color.GREEN);
        // These exact bytes were sent before. Sending them again with original=true gives the
        // duplicate toast, and the album total stays at 1.
        server.sendPicture(me, picture);
        open();
        MessageDB again = pick(picture, true);
        AppDriver.waitFor(() -> "别闹，这张照片之前你已经发过了".equals(ShadowToast.getTextOfLatestToast()));
        // The repeated send still ends as 0, not as failed.
        assertEquals(0, again.getSendType());
        assertEquals(1, ((Number) server.album(me, "0", 0).get("picture_total")).intValue());
    }

    @Test
    public void viewsAPictureAndDeletesReportsOrRepliesFromTheViewer() throws Exception {
        exchange(Color.RED, Color.BLUE);
        open();
        AppDriver.waitFor(() -> square.mMessageList.size() == 1);
        AppDriver.idle(1600);
        click(row(0).findViewById(R.id.tv_img));
        ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
        // The viewer is opened for a result, with "from" set to 0.
        assertEquals(0, view.intent.getIntExtra("from", -1));

        PicViewActivity viewer = (PicViewActivity) AppDriver.start(view.intent);
        ImageView picture = viewer.findViewById(R.id.pic);
        AppDriver.waitFor(() -> picture.getDrawable() != null);
        AppDriver.idle(300);
        // The first tap slides tv_more up to a negative translation, and the second tap slides it
        // back to 0.
        click(picture);
        AppDriver.idle(500);
        assertTrue(viewer.findViewById(R.id.tv_more).getTranslationY() < 0);
        click(picture);
        AppDriver.idle(500);
        assertEquals(0f, viewer.findViewById(R.id.tv_more).getTranslationY(), 0.1);

        click(viewer.findViewById(R.id.reply));
        Intent chat = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, chat.getStringExtra(ChatActivity.UID));
        // The viewer's "image" extra goes to the chat as the picture url.
        assertEquals(view.intent.getStringExtra("image"), chat.getStringExtra(ChatActivity.PICTUREURl));
        click(viewer.findViewById(R.id.tv_more));
        choose("举报");
        Intent report = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(other, report.getStringExtra("target_id"));

        click(viewer.findViewById(R.id.tv_more));
        choose("删除");
        AppDriver.idle(500);
        assertTrue(viewer.isFinishing());
        // Robolectric does not deliver the viewer's result by itself, so it is passed to main
        // here. The deletion then empties both the list and storage.
        shadowOf(main).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(0, square.mMessageList.size());
        assertEquals(0, realm().readMessage(me).size());

        PicViewActivity again = (PicViewActivity) AppDriver.start(view.intent);
        AppDriver.idle(300);
        // A fresh viewer closes on back.
        again.onBackPressed();
        AppDriver.idle(500);
        assertTrue(again.isFinishing());
    }

    @Test
    public void longPressOffersDeleteAndShareOnOwnRowsAndReplyAndReportOnOthers() throws Exception {
        // Index 0 is the user's own cached row, and index 1 is the other user's exchanged row.
        cache(1, me);
        exchange(Color.RED, Color.BLUE);
        open();
        AppDriver.waitFor(() -> square.mMessageList.size() == 2);
        AppDriver.idle(1600);

        longClick(row(1).findViewById(R.id.tv_img));
        // The other user's row offers four actions, and the user's own row offers two.
        assertEquals(Arrays.asList("回复", "删除", "举报", "分享"), items());
        choose("回复");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(other, chat.getStringExtra(ChatActivity.UID));
        assertEquals(square.mMessageList.get(1).getImgOriginUrl(), chat.getStringExtra(ChatActivity.PICTUREURl));
        longClick(row(1).findViewById(R.id.tv_img));
        choose("举报");
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        longClick(row(1).findViewById(R.id.tv_img));
        choose("分享");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        longClick(row(0).findViewById(R.id.tv_img));
        assertEquals(Arrays.asList("删除", "分享"), items());
        choose("删除");
        // Deleting the user's own row leaves only the other user's, in the list and in storage.
        assertEquals(1, square.mMessageList.size());
        assertEquals(1, realm().readMessage(me).size());
        assertEquals(other, realm().readMessage(me).get(0).getAuthorId());
    }

    @Test
    public void tappingAnotherUsersAvatarOpensTheirProfile() throws Exception {
        exchange(Color.RED, Color.BLUE);
        open();
        AppDriver.waitFor(() -> square.mMessageList.size() == 1);
        // The avatar opens the other user's profile, with their id in "userid".
        click(row(0).findViewById(R.id.iv_icon));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(MineProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(other, profile.getStringExtra("userid"));
    }

    // ---- helpers ----

    /** I sent a picture, then the other user did: the server gives me theirs in exchange. */
    private void exchange(int mine, int theirs) {
        // The user must send first. Only then does the other user's picture come back to the user.
        server.sendPicture(me, png(mine));
        server.sendPicture(other, png(theirs));
    }

    /** Rows a past session cached for me, oldest first ("cached0", ...). */
    private void cache(int count, String author) {
        cache("cached", count, author);
    }

    /**
     * Type is 1 for the user's own rows and 0 for others. messageId and pictureId follow the
     * index. Each row is stored with the current time, so rows from one call can share a creation
     * time.
     */
    private void cache(String prefix, int count, String author) {
        RealmMessageUtils realm = realm();
        for (int i = 0; i < count; i++) {
            MessageDB m = new MessageDB();
            m.setId(prefix + i);
            m.setType(author.equals(me) ? 1 : 0);
            m.setSendType(0);
            m.setUserId(me);
            m.setAuthorId(author);
            m.setMessageId(String.valueOf(i));
            m.setPictureId("p" + i);
            m.setImgUrl(ServerState.IMAGE_HOST + "none" + i);
            m.setImgOriginUrl(ServerState.IMAGE_HOST + "none" + i);
            m.setCreatTime(System.currentTimeMillis());
            realm.saveMessage(m);
        }
    }

    /**
     * A new helper on each call.
     */
    private RealmMessageUtils realm() {
        return new RealmMessageUtils(RuntimeEnvironment.getApplication());
    }

    /** The app's start: splash, then MainActivity on the square page. */
    private void open() throws Exception {
        // The phone-state permission is granted before the launch, which reads it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity preview = AppDriver.launch();
        AppDriver.waitFor(() -> {
            // Intents with no component are removed, so the one behind them can be peeked. The
            // explicit intent stays queued for AppDriver.next.
            Intent next = shadowOf(preview).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(preview).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        main = (MainActivity) AppDriver.next(preview);
        // square stays null if no SquareChatFragment is attached, and the next lines then fail.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SquareChatFragment) square = (SquareChatFragment) f;
        }
        // The main screen must open on page 1, the square.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        list = square.getView().findViewById(R.id.lv_chat);
        AppDriver.idle(100);
    }

    /** take_photo, then the picker returns the picture as a file; answers the new row. */
    private MessageDB pick(byte[] picture, boolean original) throws Exception {
        // nanoTime gives each picked file its own name.
        File file = new File(main.getFilesDir(), "picked" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
        return pick(Uri.fromFile(file), original);
    }

    /**
     * The picker's result is fed back directly: one Uri, the original flag, and album type.
     */
    private MessageDB pick(Uri picture, boolean original) throws Exception {
        int rows = square.mMessageList.size();
        click(main.findViewById(R.id.take_photo));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<Uri> chosen = new ArrayList<>();
        chosen.add(picture);
        Intent data = new Intent()
                .putParcelableArrayListExtra(PickerActivity.EXTRA_RESULT_SELECTION, chosen)
                .putExtra(PickerActivity.EXTRA_RESULT_ORIGINAL, original)
                .putExtra("type", PickerActivity.TYPE_ALBUM);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, data);
        // One layout pass before the looper runs the upload's answers: the row shows it sending.
        assertEquals(rows + 1, square.mMessageList.size());
        MessageDB row = square.mMessageList.get(rows);
        // 1 means the row is still sending.
        assertEquals(1, row.getSendType());
        // Measure and layout bind the new row without running the looper, so its progress bar can
        // be seen before any upload answer is handled.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(rows).itemView
                .findViewById(R.id.progressbar).getVisibility());
        return row;
    }

    private View row(int position) {
        // The row's holder exists only after the list scrolls to it. Otherwise
        // findViewHolderForAdapterPosition gives null and this line throws.
        list.scrollToPosition(position);
        AppDriver.idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap; then the looper runs, as between two real taps. */
    private static void click(View view) {
        // performClick returns true only when a click listener is set, so the assertion also
        // checks that the view reacts.
        assertTrue(view.performClick());
        AppDriver.idle(50);
    }

    private static void longClick(View view) {
        // The same check for a long-press listener.
        assertTrue(view.performLongClick());
        AppDriver.idle(50);
    }

    private static List<String> items() {
        // The list items of the latest AlertDialog, as strings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    private static void choose(String item) {
        // A missing item gives index -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOf(item));
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(square.getView().findViewById(R.id.spl_refresh));
    }

    private static List<String> ids(List<MessageDB> rows) {
        List<String> ids = new ArrayList<>();
        for (MessageDB row : rows) ids.add(row.getId());
        return ids;
    }

    private static byte[] png(int color) {
        // An 8 by 8 PNG in one colour. The same colour always gives the same bytes.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
