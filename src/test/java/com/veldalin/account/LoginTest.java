/*
 * Drives the login and register screens end to end under Robolectric, against the ServerState that
 * AppDriver.reset returns before each test. openLogin turns the server's usr_pwd_pg setting on, so
 * the splash routes a signed-out start to the login screen. submit fills the account and password
 * fields and taps the given button. Each test then waits on a screen finishing, on a toast or on
 * the account model. It checks the next started screen, the signed-in user or the server's own
 * login.
 */
package com.veldalin.account;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.veldalin.AppDriver;
import com.veldalin.changeim.R;
import com.veldalin.changeim.wxapi.WXEntryActivity;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.LoginActivity;
import com.veldalin.login.activity.RegisterActivity;
import com.veldalin.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password login, register and WeChat login, on the login screen the splash opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Replaced in setUp before every test, so users created in one test never reach another.
     */
    private ServerState server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.reset();
        // Granted up front because the splash holds its route while this permission is denied (see
        // SplashTest), and these tests need the route to go through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the app signed out with the server's password-login switch on: the login screen. */
    private Activity openLogin() throws Exception {
        server.settings().put("usr_pwd_pg", 1);
        Activity splash = AppDriver.launch();
        // The splash finishes itself after starting the next screen, which is then taken with
        // next.
        AppDriver.waitFor(splash::isFinishing);
        return AppDriver.next(splash);
    }

    private static void submit(Activity screen, String account, String password, int button) {
        ((EditText) screen.findViewById(R.id.edit_cell)).setText(account);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        screen.findViewById(button).performClick();
        AppDriver.idle(0);   // ButterKnife takes clicks again once the looper has run
    }

    @Test
    public void passwordLoginOpensMain() throws Exception {
        // createUser returns the server's id for the new user, compared below with the id the
        // account model holds after login.
        String id = server.createUser("13800000001", "secret12", "Ann", 2);
        Activity login = openLogin();
        submit(login, "13800000001", "secret12", R.id.tv_login);
        // A successful login finishes the login screen, which is the signal to look at what it
        // started.
        AppDriver.waitFor(login::isFinishing);
        assertTrue(AppDriver.next(login) instanceof MainActivity);
        assertEquals(id, AccountModel.getInstance().getAccount().getUser().getUser_id());
    }

    @Test
    public void shortAccountAndWrongPasswordAreRefused() throws Exception {
        server.createUser("13800000001", "secret12", "Ann", 2);
        Activity login = openLogin();
        // A seven-digit account is refused with a toast that is read right after the click,
        // without waiting, unlike the server's answer below.
        submit(login, "1380000", "secret12", R.id.tv_login);
        assertEquals("账号位数不足", ShadowToast.getTextOfLatestToast());
        submit(login, "13800000001", "wrong", R.id.tv_login);
        // The wrong password needs the server's answer, so the toast is waited for rather than
        // read at once.
        AppDriver.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(AccountModel.getInstance().isSignedIn());
    }

    @Test
    public void leavingTheScreenDropsTheLoginsAnswer() throws Exception {
        server.createUser("13800000001", "secret12", "Ann", 2);
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.edit_cell)).setText("13800000001");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret12");
        // Clicked directly rather than through submit, so the looper has not run and the request
        // is still unanswered when the screen is left.
        login.findViewById(R.id.tv_login).performClick();
        AppDriver.back(login);   // before the looper can bring the answer
        Thread.sleep(1000);      // the server answers within this
        AppDriver.idle(100);
        // Null: the answer that came after back started no main screen.
        assertNull(AppDriver.next(login));
    }

    @Test
    public void registerAddsTheAccountAndGoesBack() throws Exception {
        Activity login = openLogin();
        // The register link opens RegisterActivity, which uses the same field ids and its own
        // tv_register button.
        login.findViewById(R.id.tv_register).performClick();
        Activity register = AppDriver.next(login);
        assertTrue(register instanceof RegisterActivity);
        submit(register, "13800000002", "secret12", R.id.tv_register);
        AppDriver.waitFor(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // A non-null answer from the server's own login shows that the account was stored with
        // that password.
        assertNotNull(server.login("13800000002", "secret12", null, null));
    }

    @Test
    public void registeringAnExistingAccountIsRefused() throws Exception {
        server.createUser("13800000001", "secret12", "Ann", 2);
        Activity login = openLogin();
        login.findViewById(R.id.tv_register).performClick();
        Activity register = AppDriver.next(login);
        submit(register, "13800000001", "other123", R.id.tv_register);
        // The server refuses the duplicate, so the register screen stays open and shows the
        // refusal as a toast.
        AppDriver.waitFor(() -> "用户已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void aShortPasswordIsNotSentToRegister() throws Exception {
        Activity login = openLogin();
        login.findViewById(R.id.tv_register).performClick();
        Activity register = AppDriver.next(login);
        // Five characters are too few: the toast is read at once, with no wait for the server.
        submit(register, "13800000002", "12345", R.id.tv_register);
        assertEquals("密码位数不足", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginFromTheLoginScreenOpensMain() throws Exception {
        Activity login = openLogin();
        login.findViewById(R.id.tv_login_wechat).performClick();
        // Two starts follow from the login screen in turn: first the WeChat entry screen, then,
        // once the login screen finishes, the main screen.
        assertTrue(AppDriver.next(login) instanceof WXEntryActivity);
        AppDriver.waitFor(login::isFinishing);
        assertTrue(AppDriver.next(login) instanceof MainActivity);
        assertTrue(AccountModel.getInstance().isSignedIn());
    }

    @Test
    public void weChatLoginFromTheSplashCardOpensMain() throws Exception {
        Activity splash = AppDriver.launch();
        View card = splash.findViewById(R.id.cv_wchar);
        // The card takes taps only after it has slid up, seen as a negative translation; without
        // usr_pwd_pg a signed-out start stays on the splash.
        AppDriver.waitFor(() -> card.getTranslationY() < 0);
        card.performClick();
        assertTrue(AppDriver.next(splash) instanceof WXEntryActivity);
        AppDriver.waitFor(splash::isFinishing);
        assertTrue(AppDriver.next(splash) instanceof MainActivity);
        assertTrue(AccountModel.getInstance().isSignedIn());
    }
}
