/*
 * Tests the splash screen's routing under Robolectric. The route depends on whether AccountModel
 * holds a signed-in account with an IM token, on the server's startup_pic and usr_pwd_pg settings,
 * on the phone-state permission and on whether the server answers. From these the splash opens
 * main, shows the startup picture with skip, slides the WeChat card up and waits, or opens
 * LoginActivity. Two tests read private splash fields by reflection to learn when an asynchronous
 * step has finished before the timer or the grant is let through.
 */
package com.veldalin.account;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.LoginActivity;
import com.veldalin.main.MainActivity;
import com.veldalin.operation.activity.ShowOperationActivity;
import com.veldalin.tool.DimenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.ServerState;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's routes: signed in, startup picture, signed out, and the password-login switch. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private ServerState server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.reset();
        // Granted by default; one test denies it to show that routing waits for the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void signedInStartOpensMain() throws Exception {
        AppDriver.signIn(server, "13800000001", "Ann", 2);
        // No startup picture, so the signed-in route goes straight to main.
        server.settings().with("startup").put("startup_pic", "");
        Activity splash = AppDriver.launch();
        AppDriver.idle(1500);
        Activity main = AppDriver.next(splash);
        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backBeforeTheTimerOpensNothing() throws Exception {
        AppDriver.signIn(server, "13800000001", "Ann", 2);
        server.settings().with("startup").put("startup_pic", "");
        Activity splash = AppDriver.launch();
        AppDriver.back(splash);
        AppDriver.idle(1500);
        // Back stops the timer: nothing starts after the time it would have fired.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startupPictureShowsWithSkipAndOpensTheAdvPage() throws Exception {
        AppDriver.signIn(server, "13800000001", "Ann", 2);
        Activity splash = AppDriver.launch();
        // isLoadingImage is read by reflection and polled up to 500 times, 20 ms apart with the
        // looper idled each time (about ten seconds at most), until the picture counts as loaded.
        Field loaded = splash.getClass().getDeclaredField("isLoadingImage");
        loaded.setAccessible(true);
        for (int i = 0; i < 500 && !(Boolean) loaded.get(splash); i++) {   // loaded before the timer fires
            Thread.sleep(20);
            shadowOf(splash.getMainLooper()).idle();
        }
        // The timer runs only after the load, so the skip button and picture are in place when the
        // checks below read them.
        AppDriver.idle(1500);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_skip).getVisibility());
        // While the picture shows, the icon is gone.
        assertEquals(View.GONE, splash.findViewById(R.id.iv_icon).getVisibility());
        splash.findViewById(R.id.iv_operation).performClick();
        Activity page = AppDriver.next(splash);
        assertTrue(page instanceof ShowOperationActivity);
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://exp.app-host.example/adv/1", shadowOf(web).getLastLoadedUrl());
        // The page was opened before the timer ended, and the timer must not start main behind it.
        AppDriver.idle(2000);   // the picture's timer no longer moves on
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void signedOutStartSlidesTheWeChatCardUp() throws Exception {
        Activity splash = AppDriver.launch();
        View card = splash.findViewById(R.id.cv_wchar);
        // The card rests at -124 dp, converted to pixels with DimenUtils, once it has slid up.
        AppDriver.waitFor(() -> card.getTranslationY() == DimenUtils.dip2px(-124));
        // A signed-out start without the login switch starts nothing and waits on the card.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void sessionWithoutImTokenAsksToSignInAgain() throws Exception {
        AppDriver.signIn(server, "13800000001", "Ann", 2);
        // An empty IM token leaves the saved session unusable, so the splash treats the start as
        // signed out and says so in a toast.
        AccountModel.getInstance().getAccount().setRong_token("");
        Activity splash = AppDriver.launch();
        View card = splash.findViewById(R.id.cv_wchar);
        AppDriver.waitFor(() -> card.getTranslationY() == DimenUtils.dip2px(-124));
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void passwordLoginSwitchRoutesASignedOutStartToLogin() throws Exception {
        // usr_pwd_pg set to 1 routes signed-out starts to LoginActivity.
        server.settings().put("usr_pwd_pg", 1);
        Activity splash = AppDriver.launch();
        AppDriver.waitFor(splash::isFinishing);
        assertTrue(AppDriver.next(splash) instanceof LoginActivity);
    }

    @Test
    public void aSignedOutStartRoutesOnOnceThePermissionIsGrantedInTheDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        server.settings().put("usr_pwd_pg", 1);
        Activity splash = AppDriver.launch();
        // loginParams is non-null once the server's answer has arrived; while the permission is
        // denied the splash must hold that answer without routing.
        Field answer = splash.getClass().getDeclaredField("loginParams");
        answer.setAccessible(true);
        for (int i = 0; i < 500 && answer.get(splash) == null; i++) {   // the answer waits for the grant
            Thread.sleep(20);
            AppDriver.idle(20);
        }
        assertFalse(splash.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Delivers the grant through the activity's permission callback, as the dialog would; the
        // held answer then routes to login.
        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppDriver.next(splash) instanceof LoginActivity);
    }

    @Test
    public void unreachableServerFallsBackToTheTimer() throws Exception {
        // With the server stopped no answer comes, and the splash falls back to its timer and the
        // signed-out card.
        StubServer.stop();
        Activity splash = AppDriver.launch();
        View card = splash.findViewById(R.id.cv_wchar);
        AppDriver.waitFor(() -> card.getTranslationY() == DimenUtils.dip2px(-124));
        assertFalse(splash.isFinishing());
    }
}
