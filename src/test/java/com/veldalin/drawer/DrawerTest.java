/*
 * Shared drawer helpers used by the other drawer tests, plus tests of the drawer itself. start
 * launches the app, waits out the splash and answers MainActivity; drawer opens the left drawer
 * without animation and answers the menu fragment's view; click and toasted act and check in the
 * way every test expects. png builds a small one-colour image for seeding pictures on the server.
 * The tests check the user's name and switches across restarts, the avatar viewer, clearing the
 * cache and opening the app market.
 */
package com.veldalin.drawer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.PicViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import stubserver.ServerState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer (MineFragment), opened from MainActivity after the splash, signed in. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Launches the app and follows the splash to MainActivity. */
    static MainActivity start() throws Exception {
        Activity preview = AppDriver.launch();
        // Gives the splash time to run before the test waits for it to finish.
        AppDriver.idle(1500);
        AppDriver.waitFor(preview::isFinishing);
        return (MainActivity) AppDriver.next(preview);
    }

    /** Opens the drawer; answers its view. */
    static View drawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppDriver.idle(100);
        // The drawer's controls live in the fragment placed in fg_left_menu, not in the activity's
        // own layout.
        return main.getSupportFragmentManager().findFragmentById(R.id.fg_left_menu).getView();
    }

    /** Clicks, then lets ButterKnife's one-click-a-frame guard pass. */
    static void click(View view) {
        // performClick answers true only when a click listener ran, so a view that ignores clicks
        // fails here.
        assertTrue(view.performClick());
        AppDriver.idle(100);
    }

    static boolean toasted(String text) {
        // Objects.equals also copes with a null text, which is what there is before any toast has
        // been shown.
        return Objects.equals(text, ShadowToast.getTextOfLatestToast());
    }

    /** A size x size PNG of one colour. */
    static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void drawerShowsTheUserKeepsBothSwitchesAndOpensTheAvatar() throws Exception {
        ServerState server = AppDriver.reset();
        String me = AppDriver.signIn(server, "ann", "Ann", 2);
        View drawer = drawer(start());
        TextView name = drawer.findViewById(R.id.tv_name);
        assertEquals("Ann", name.getText().toString());
        // Index 2 of the compound drawables is the drawable on the right of the name.
        assertNotNull(name.getCompoundDrawables()[2]);
        assertEquals("未知", ((TextView) drawer.findViewById(R.id.tv_address)).getText().toString());
        CheckBox voice = drawer.findViewById(R.id.checkbox_voice);
        CheckBox quiet = drawer.findViewById(R.id.checkbox_disturb_no);
        // Voice starts on and night quiet starts off; toggling both sends the quiet change to the
        // server as nightSilence 1.
        assertTrue(voice.isChecked());
        assertFalse(quiet.isChecked());
        click(voice);
        click(quiet);
        AppDriver.waitFor(() -> server.user(me).nightSilence == 1);

        // A fresh start must restore both switches: voice off without a server check, and quiet
        // on.
        MainActivity main = start();
        drawer = drawer(main);
        quiet = drawer.findViewById(R.id.checkbox_disturb_no);
        assertFalse(((CheckBox) drawer.findViewById(R.id.checkbox_voice)).isChecked());
        assertTrue(quiet.isChecked());
        click(quiet);
        AppDriver.waitFor(() -> server.user(me).nightSilence == 0);

        click(drawer.findViewById(R.id.iv_avatar));
        PicViewActivity avatar = (PicViewActivity) AppDriver.next(main);
        // The avatar viewer hides its bottom bar, and a tap on the picture closes it.
        assertEquals(View.GONE, avatar.findViewById(R.id.rl_bottom).getVisibility());
        AppDriver.idle(500);
        click(avatar.findViewById(R.id.pic));
        AppDriver.idle(500);
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void clearCacheShowsProgressThenTheNewSize() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "ann", "Ann", 1);
        File junk = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "junk");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // A 300000-byte file in the cache makes the shown size nonzero and sure to change
            // after clearing.
            out.write(new byte[300000]);
        }
        MainActivity main = start();
        View drawer = drawer(main);
        TextView size = drawer.findViewById(R.id.tv_clear_num);
        // The size is filled in after the drawer opens, so the test waits until it has text.
        AppDriver.waitFor(() -> size.getText().length() > 0);
        String before = size.getText().toString();
        // Called without click() so the progress bar is checked before any idling lets the
        // clearing finish.
        drawer.findViewById(R.id.tv_clear).performClick();
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.pb_cache).getVisibility());
        AppDriver.waitFor(() -> toasted(main.getString(R.string.clear_successfull)));
        // The size text comes back into view once the clearing is done, with the progress bar
        // hidden.
        AppDriver.waitFor(() -> size.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, drawer.findViewById(R.id.pb_cache).getVisibility());
        assertFalse(junk.exists());
        assertNotEquals(before, size.getText().toString());
    }

    /** The last ACTION_VIEW intent the activity started, or null. */
    static Intent viewed(Activity activity) {
        Intent viewed = null;
        // Drains every started intent and keeps the last ACTION_VIEW one, so a later call sees
        // only newer intents.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) viewed = next;
        }
        return viewed;
    }

    @Test
    public void rateOpensTheMarketOrSaysThereIsNone() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "ann", "Ann", 1);
        MainActivity main = start();
        View drawer = drawer(main);
        // With no app able to view the market link, the drawer shows a toast and starts no view
        // intent.
        click(drawer.findViewById(R.id.tv_mark));
        assertTrue(toasted("暂未找到与图友相关的应用市场"));
        assertNull(viewed(main));

        Uri market = Uri.parse("market://details?id=" + main.getPackageName());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        // Registers an activity for the market link so the package manager resolves it and the
        // drawer starts it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        click(drawer.findViewById(R.id.tv_mark));
        assertEquals(market, viewed(main).getData());
    }
}
