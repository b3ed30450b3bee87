package com.veldalin.live;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Test
    public void checkingInSendsTheStayAndCountsDown() throws Exception {
        ServerState server = AppDriver.reset();
        AppDriver.signIn(server, "me", "Me", 1);
        MainActivity main = openLive();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertNotNull(hint.findViewById(R.id.tv_start));
        hint.findViewById(R.id.tv_start).performClick();
        RecyclerView list = main.findViewById(R.id.lv_chat);
        main.findViewById(R.id.rl_boring).performClick();
        AppDriver.waitFor(() -> list.getChildCount() == 1);
        System.out.println(AppDriver.texts(list));
        TextView button = main.findViewById(R.id.tv_boring);
        AppDriver.idle(1000);
        System.out.println(button.getText());
        assertFalse(main.findViewById(R.id.rl_boring).isEnabled());
        AppDriver.idle(30000);
        assertEquals("点我", button.getText().toString());
    }

    /** Starts the app signed in and selects the live tab. */
    private static MainActivity openLive() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Activity splash = AppDriver.launch();
        AppDriver.waitFor(() -> {
            AppDriver.idle(500);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        System.out.println("NEXT " + shadowOf(splash).peekNextStartedActivity());
        MainActivity main = (MainActivity) AppDriver.next(splash);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        AppDriver.idle(100);
        return main;
    }
}
