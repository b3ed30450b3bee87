/*
 * Runs the signed-in app under Robolectric from its launcher activity into MainActivity and checks
 * the main screen: switching tabs and the header changes that follow, the sex filter's dialog and
 * its round trip to the server, and exiting with back. Each test first calls AppDriver.reset and
 * signs a user in, and only then calls openMain, because the start reads that user's data. The
 * other test classes in this package reuse openMain. AppDriver.idle and waitFor run the looper
 * between actions, so that posted work and server answers arrive before each assertion.
 */
package com.veldalin.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.realmutil.RealmMessageUtils;
import com.veldalin.global.event.MsgTypeEvent;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.RxBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Signs in, starts the app from the launcher and follows the splash to the main screen. */
    static MainActivity openMain() throws Exception {
        // The first activity started is the splash. Its started intents are drained until one
        // names a component.
        Activity preview = AppDriver.launch();
        // A one-element array, so that the lambda can store the intent it finds.
        Intent[] main = new Intent[1];
        AppDriver.waitFor(() -> {
            AppDriver.idle(500);
            // Each poll drains every intent queued so far. Intents with no component are skipped,
            // and the last explicit one is kept.
            for (Intent i; (i = shadowOf(preview).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) main[0] = i;
            }
            // waitFor keeps polling until an explicit intent has been seen.
            return main[0] != null;
        });
        // The cast throws ClassCastException if the explicit intent started anything other than
        // MainActivity.
        return (MainActivity) AppDriver.start(main[0]);
    }

    /**
     * Reads the title TextView of a tab's custom view. getTabAt gives null outside 0 to
     * getTabCount() - 1, so only positions 0, 1 and 2 work here.
     */
    private static TextView tabTitle(TabLayout tabs, int position) {
        return (TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tv_title);
    }

    /**
     * The tab's badge view. The tests check it only through its visibility, GONE or VISIBLE.
     */
    private static View badge(TabLayout tabs, int position) {
        return tabs.getTabAt(position).getCustomView().findViewById(R.id.vi_badge);
    }

    @Test
    public void tabsSwitchByTapAndSwipeAndRestyleTheHeader() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "mainjobs01", "小明", 1);
        MainActivity main = openMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.viewpager);
        View sex = main.findViewById(R.id.iv_sex_choose), boring = main.findViewById(R.id.rl_boring);
        // The colour a selected tab's title takes. It is compared with each tab's current text
        // colour after that tab is selected.
        int on = main.getResources().getColor(R.color.gunmetal);

        // The screen starts on page 1 of three tabs, with no badge showing.
        assertEquals(3, tabs.getTabCount());
        assertEquals("广场", tabTitle(tabs, 1).getText().toString());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, badge(tabs, 1).getVisibility());
        assertEquals(View.GONE, badge(tabs, 2).getVisibility());

        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        AppDriver.idle(100);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(on, tabTitle(tabs, 0).getCurrentTextColor());
        // On page 0 the header shows rl_boring and hides the sex filter. On page 1 the two are
        // swapped.
        assertEquals(View.VISIBLE, boring.getVisibility());
        assertEquals(View.GONE, sex.getVisibility());

        // The event is posted just before moving to page 1. The badge must still be hidden
        // afterwards, because the page is already selected.
        RxBus.getDefault().post(new MsgTypeEvent(1));
        pager.setCurrentItem(1);
        AppDriver.idle(100);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(on, tabTitle(tabs, 1).getCurrentTextColor());
        assertEquals(View.GONE, badge(tabs, 1).getVisibility());
        assertEquals(View.VISIBLE, sex.getVisibility());
        assertEquals(View.GONE, boring.getVisibility());

        pager.setCurrentItem(2);
        // A longer idle lets the card's slide on page 2 finish before its translation is read.
        AppDriver.idle(1000);
        assertEquals(on, tabTitle(tabs, 2).getCurrentTextColor());
        assertEquals(View.GONE, sex.getVisibility());
        View card = main.findViewById(R.id.cardView);
        // On the third page the card is moved down by exactly its own height.
        assertEquals(card.getHeight(), (int) card.getTranslationY());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The navigation icon is an ImageButton child of the toolbar. Clicking every ImageButton
        // child opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides as the window is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms each, about 640 ms, drawn one by one so that the drawer's slide
        // reaches its end.
        for (int i = 0; i < 40; i++) {
            AppDriver.idle(16);
            main.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void sexFilterShowsTheServerChoiceAndPostsANewOne() throws Exception {
        ServerState server = AppDriver.reset();
        String id = AppDriver.signIn(server, "mainjobs02", "小红", 2);
        // The preference is set on the server before the start, so the first load must show the
        // value 1.
        server.user(id).wannaSex = 1;
        MainActivity main = openMain();
        TextView sex = main.findViewById(R.id.iv_sex_choose);
        AppDriver.waitFor(() -> sex.getText().toString().equals("只看男生"));

        sex.performClick();
        // Item 2 of the dialog's list is chosen. The label must change and the server must then
        // hold 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppDriver.waitFor(() -> sex.getText().toString().equals("只看女生"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.user(id).wannaSex);
    }

    @Test
    public void backTwiceWithinThreeSecondsSavesThePictureIdAndExits() throws Exception {
        ServerState server = AppDriver.reset();
        String id = AppDriver.signIn(server, "mainjobs03", "小明", 1);
        // A message cached for the user before the start. Its id is what the exit must save as the
        // last picture id.
        MessageDB shown = new MessageDB();
        shown.setId("picture-1");
        shown.setUserId(id);
        new RealmMessageUtils(RuntimeEnvironment.getApplication()).saveMessage(shown);
        MainActivity main = openMain();
        // While the square page is open the user is expected in either of these two IM rooms.
        BooleanSupplier inRoom = () -> server.imRoomMembers("piclive_1").contains(id)
                || server.imRoomMembers("piclive_2").contains(id);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        AppDriver.waitFor(inRoom);

        // The first back press shows the exit toast and does not finish the activity.
        pressBack(main);
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // After more than three seconds the next press counts as a first press again, so the
        // activity stays open.
        Thread.sleep(3200);
        pressBack(main);
        assertFalse(main.isFinishing());
        // The third press calls System.exit. This manager turns that call into a SecurityException
        // so the test run keeps going. checkPermission is left empty so that every other check,
        // including putting the old manager back, passes.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This press comes within three seconds of the previous one.
            pressBack(main);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Put back in finally, so that later tests in the same JVM run without this manager.
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
        assertEquals("picture-1", CommonSharedPreference.getLastPictureId());
        // After the exit the user must leave the IM room.
        AppDriver.waitFor(() -> !inRoom.getAsBoolean());
    }

    private static void pressBack(Activity activity) {
        // Only a down event is sent. onKeyDown is called directly, without going through the
        // window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
