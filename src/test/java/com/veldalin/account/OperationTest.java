/*
 * Tests OperationActivity, which shows the picture named by its path extra and opens the page
 * named by its detail extra. Each test signs a user in and starts the screen directly with both
 * extras. It then checks that the picture loads and the timer moves on to main. It also checks
 * that skip or back keep the timer from starting anything more, and that tapping the picture opens
 * ShowOperationActivity on the detail page.
 */
package com.veldalin.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.login.activity.OperationActivity;
import com.veldalin.main.MainActivity;
import com.veldalin.operation.activity.ShowOperationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup-picture screen: picture, its timer, skip, and the advert page behind it. */
@RunWith(RobolectricTestRunner.class)
public class OperationTest {
    /**
     * The page the picture links to; the web view's last loaded URL must equal it.
     */
    private static final String PAGE = "https://exp.app-host.example/adv/1";
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        AppDriver.signIn(AppDriver.reset(), "13800000001", "Ann", 2);
        screen = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class)
                .putExtra("path", "http://images.example/startup.png").putExtra("detail", PAGE));
    }

    @Test
    public void showsThePictureThenMovesOnToMain() throws Exception {
        ImageView picture = screen.findViewById(R.id.iv_show);
        // Waits for the decoded bitmap itself, recognised by its 320-pixel height, rather than for
        // any drawable.
        AppDriver.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() == 320);
        // Two seconds of looper time lets the screen's timer fire.
        AppDriver.idle(2000);
        assertTrue(AppDriver.next(screen) instanceof MainActivity);
    }

    @Test
    public void skipOpensMainOnce() throws Exception {
        screen.findViewById(R.id.tv_skip).performClick();
        // Skip starts main at once; taking that start off the queue here means the later null
        // shows that the timer added no second one.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AppDriver.idle(2000);   // the timer no longer moves on
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void backBeforeTheTimerOpensNothing() throws Exception {
        // Back before the timer fires must stop it, so nothing is started once its time has
        // passed.
        AppDriver.back(screen);
        AppDriver.idle(2000);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tappingThePictureShowsTheDetailPage() throws Exception {
        screen.findViewById(R.id.iv_show).performClick();
        Activity page = AppDriver.next(screen);
        assertTrue(page instanceof ShowOperationActivity);
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
