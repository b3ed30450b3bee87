/*
 * Robolectric tests that go from the drawer into the user's own album (MineProfileActivity) and on
 * to ImageViewerActivity, checking what the screens show against the stub server's state. Each
 * test resets the server, signs in, seeds pictures with picture(), opens the album with album(),
 * and waits on the header and group texts before tapping thumbnails. The server and me fields are
 * set at the start of each test and read by picture(), so they must be set before any picture is
 * made. returnTo passes the viewer's result back to the album through the shadow, so the album's
 * reaction to the viewer can be checked.
 */
package com.veldalin.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.ImageViewerActivity;
import com.veldalin.mine.activity.MineProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubserver.ServerState;

import static com.veldalin.drawer.DrawerTest.click;
import static com.veldalin.drawer.DrawerTest.toasted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The own album from the drawer, and its picture viewer. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * Set by each test before picture() runs; me is the id that signIn answers and the owner of
     * every seeded picture.
     */
    ServerState server;
    String me;

    /** The user sends a picture, dated the given number of days ago; answers its id. */
    String picture(int daysAgo) throws Exception {
        // 0xff000000 plus a random value below 0xffffff gives an opaque colour, for example
        // 0xff000000 + 0x00ab12 = 0xff00ab12, so each 8 x 8 picture is filled with a random
        // colour.
        String id = (String) server.sendPicture(me, DrawerTest.png(0xff000000 + (int) (Math.random() * 0xffffff), 8)).get("picture_id");
        // The server's pictures map is private, so it is reached by reflection to backdate the
        // picture; with 86400 per day, daysAgo 3 moves created back by 259200.
        Field pictures = ServerState.class.getDeclaredField("pictures");
        pictures.setAccessible(true);
        ((Map<String, ServerState.Pic>) pictures.get(server)).get(id).created -= daysAgo * 86400L;
        return id;
    }

    MineProfileActivity album() throws Exception {
        MainActivity main = DrawerTest.start();
        click(DrawerTest.drawer(main).findViewById(R.id.rl_photo_album));
        return (MineProfileActivity) AppDriver.next(main);
    }

    static RecyclerView list(Activity profile) {
        return profile.findViewById(R.id.recyclerview);
    }

    /** The header's and the groups' texts. */
    static List<String> texts(Activity profile) {
        return AppDriver.texts(list(profile));
    }

    /** Taps the picture of the group (1 = the newest) at the given place. */
    static View thumbnail(Activity profile, int group, int place) {
        // Adapter position 0 of the outer list is the header and each later position is a day's
        // group, which holds its own inner RecyclerView of thumbnails.
        RecyclerView grid = list(profile).findViewHolderForAdapterPosition(group).itemView.findViewById(R.id.recyclerview_item);
        return grid.findViewHolderForAdapterPosition(place).itemView.findViewById(R.id.image);
    }

    /** Gives the finished activity's result to the one that started it for a result. */
    static void returnTo(Activity caller, Intent request, Activity finished) {
        // Only a finished activity has a final result code and intent to hand back.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Lets the caller's handling of the result run before the test reads its views.
        AppDriver.idle(100);
    }

    @Test
    public void albumShowsTheHeaderAndGroupsFiveDaysAtATimeAndRefreshes() throws Exception {
        server = AppDriver.reset();
        me = AppDriver.signIn(server, "ann", "Ann", 2);
        // Seven pictures, one for each of the last seven days, so each day forms its own group of
        // one.
        for (int day = 0; day < 7; day++) picture(day);
        MineProfileActivity profile = album();
        AppDriver.waitFor(() -> texts(profile).contains("总共: 7张"));
        assertTrue(texts(profile).containsAll(java.util.Arrays.asList("Ann", "1张")));
        // Six items are the header plus the first five day groups; the last two days are not
        // loaded yet.
        assertEquals(6, list(profile).getAdapter().getItemCount());
        // Showing the last loaded position loads the next page, adding the two remaining days: 1 +
        // 7 = 8 items.
        list(profile).scrollToPosition(5);
        AppDriver.waitFor(() -> list(profile).getAdapter().getItemCount() == 8);

        // A second picture for today, so after the refresh the total becomes 8 and today's group
        // reads 2张.
        picture(0);
        SwipeRefreshLayout pull = profile.findViewById(R.id.swiperefresh);
        // The refresh listener is a private field, so it is read by reflection and onRefresh is
        // called directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        list(profile).scrollToPosition(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppDriver.waitFor(() -> texts(profile).contains("总共: 8张") && texts(profile).contains("2张"));

        // Place 1 in group 1 is the second of today's two pictures, so the viewer's title reads
        // 2/2.
        click(thumbnail(profile, 1, 1));
        ImageViewerActivity viewer = (ImageViewerActivity) AppDriver.next(profile);
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void viewerSwipesTogglesTheBarAndDeletesOwnPictures() throws Exception {
        server = AppDriver.reset();
        me = AppDriver.signIn(server, "ann", "Ann", 2);
        picture(0);
        picture(0);
        // All three share today's group; the last one sent is the one later expected to be
        // deleted.
        String newest = picture(0);
        MineProfileActivity profile = album();
        AppDriver.waitFor(() -> texts(profile).contains("3张"));
        // Place 0 of the newest group opens the newest picture, which the delete below removes.
        click(thumbnail(profile, 1, 0));
        // The start request is peeked before next() takes the viewer, so returnTo can hand it back
        // with the result.
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        ImageViewerActivity viewer = (ImageViewerActivity) AppDriver.next(profile);
        TextView title = viewer.findViewById(R.id.tv_title);
        assertEquals("1/3", title.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.vp_images)).setCurrentItem(2);
        AppDriver.idle(500);
        assertEquals("3/3", title.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.vp_images)).setCurrentItem(0);
        AppDriver.idle(500);

        View top = viewer.findViewById(R.id.rl_top);
        View page = viewer.findViewById(R.id.pic);
        click(page);
        AppDriver.idle(500);
        // A first tap on the page slides the top bar up by its full height; a second tap brings it
        // back to 0.
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.1);
        // A nonzero height keeps the assertion above from passing trivially with 0 against 0.
        assertTrue(top.getHeight() > 0);
        click(page);
        AppDriver.idle(500);
        assertEquals(0, top.getTranslationY(), 0.1);

        click(viewer.findViewById(R.id.tv_more));
        // Item 0 of the dialog from tv_more is the delete action.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.waitFor(() -> toasted("删除成功"));
        // Deleting the first of three pictures leaves the viewer on the first of the two left.
        assertEquals("1/2", title.getText().toString());
        assertEquals(2, ((Number) server.album(me, "0", 5).get("picture_total")).intValue());
        // The trailing comma keeps the deleted id from matching as the prefix of a longer id.
        assertFalse(server.album(me, "0", 5).toString().contains("picture_id=" + newest + ","));
        click(viewer.findViewById(R.id.tv_back));
        returnTo(profile, request, viewer);
        // After the result is delivered, the album shows the new total and today's group shrinks
        // to two.
        assertTrue(texts(profile).contains("总共: 2张"));
        assertTrue(texts(profile).contains("2张"));
        RecyclerView group = list(profile).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recyclerview_item);
        assertEquals(2, group.getAdapter().getItemCount());
    }

    @Test
    public void aFailedDeleteSaysSoAndKeepsThePicture() throws Exception {
        server = AppDriver.reset();
        me = AppDriver.signIn(server, "ann", "Ann", 2);
        String gone = picture(0);
        MineProfileActivity profile = album();
        AppDriver.waitFor(() -> texts(profile).contains("1张"));
        // The picture is deleted on the server behind the app's back, so the app's own delete
        // request fails.
        server.deletePicture(server.user(me), gone);
        click(thumbnail(profile, 1, 0));
        ImageViewerActivity viewer = (ImageViewerActivity) AppDriver.next(profile);
        click(viewer.findViewById(R.id.tv_more));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.waitFor(() -> toasted("删除失败,请稍后重试"));
        // On failure the viewer stays open and still counts the picture as 1/1.
        assertFalse(viewer.isFinishing());
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
    }
}
