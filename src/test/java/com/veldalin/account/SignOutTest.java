/*
 * Tests both ways out of a signed-in session. openMain empties the startup_pic setting, so the
 * splash goes straight to main. Each test then checks that the account model is signed out and
 * that the app returns to PreviewActivity. One test signs out through the drawer, which also
 * disconnects the IM client. The other starts a session the server no longer knows, which it
 * answers with 签名过期.
 */
package com.veldalin.account;

import android.app.Activity;
import android.content.Intent;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.PreviewActivity;
import com.veldalin.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import stubserver.ServerState;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing out from the drawer, and being signed out when the server no longer knows the session. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private ServerState server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.reset();
        AppDriver.signIn(server, "13800000001", "Ann", 2);
    }

    /** Starts the app signed in; the splash opens the main screen. */
    private Activity openMain() throws Exception {
        // An empty startup_pic makes the splash open main after its timer rather than showing a
        // startup picture.
        server.settings().with("startup").put("startup_pic", "");
        Activity splash = AppDriver.launch();
        // Lets the splash's timer run out before the started screen is taken.
        AppDriver.idle(1500);
        Activity main = AppDriver.next(splash);
        assertTrue(main instanceof MainActivity);
        return main;
    }

    @Test
    public void drawerSignOutLogsOutOfImAndReturnsToTheSplash() throws Exception {
        Activity main = openMain();
        // Waits until the IM client is connected first, so the later DISCONNECTED status can only
        // come from signing out.
        AppDriver.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED);
        main.findViewById(R.id.tv_loginout).performClick();
        assertFalse(AccountModel.getInstance().isSignedIn());
        assertTrue(main.isFinishing());
        assertTrue(AppDriver.next(main) instanceof PreviewActivity);
        AppDriver.waitFor(() -> RongIMClient.getInstance().getCurrentConnectionStatus() == ConnectionStatus.DISCONNECTED);
    }

    @Test
    public void expiredSessionSignsOutAndReturnsToTheSplash() throws Exception {
        server.reset();   // the server forgets the session: its requests answer 40001
        Activity main = openMain();
        AppDriver.waitFor(() -> !AccountModel.getInstance().isSignedIn());
        assertTrue(ShadowToast.showedToast("签名过期"));
        // Robolectric leaves the finished splash resumed too, so either screen's delegate may act.
        Intent next;
        // Started intents are taken off in order until the one for PreviewActivity, passing over
        // starts made by the other resumed screen.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(PreviewActivity.class.getName()));
        // CLEAR_TASK shows that the back stack is dropped, so back cannot return to the signed-out
        // main screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
