/*
 * Robolectric tests of the MobileActivity windows for login, switch and bind, plus the privacy
 * warning in InitActivity. Each test starts a game under a fresh app id on the shared server. open
 * queues a window, next starts it, and click presses a view, waits for finishing and returns the
 * result intent. post injects an event into the current fragment's messageHandler: in these tests,
 * what 10 carries success events and what 11 carries failures and captcha requests.
 */
package com.ss.union.login.sdk.fragment;

import static com.ss.union.TestSdk.installDouyin;
import static com.ss.union.TestSdk.next;
import static com.ss.union.TestSdk.view;
import static com.ss.union.TestSdk.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.event.AutoLoginEvent;
import com.ss.union.login.sdk.event.DouyinAuthResult;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.event.LoginResultEvent;
import com.ss.union.login.sdk.event.LoginSuccessEvent;
import com.ss.union.login.sdk.login.normal.impl.NormalSwitchFragment;
import com.ss.union.login.sdk.model.AutoLoginInfo;
import com.ss.union.login.sdk.model.User;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.init.InitActivity;
import com.ss.union.sdk.init.fragment.PrivacyPolicyWaringFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountWindowsTest {
    private Activity game;

    @Before
    public void setUp() {
        // A random app id keeps this test's settings and accounts apart from other tests on the
        // server, which lives for the whole run.
        game = TestSdk.startGame("app-" + java.util.UUID.randomUUID(), new JSONObject());
    }

    private MobileActivity open(int code) {
        MobileActivity.start(game, code);
        return next(game, MobileActivity.class).get();
    }

    private static AbsMobileFragment screen(MobileActivity window) {
        // The window's current screen is the fragment placed in android.R.id.content, and it
        // changes when the window swaps screens.
        return (AbsMobileFragment) window.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Intent click(MobileActivity window, String id) {
        view(window, id).performClick();
        waitUntil(window::isFinishing);
        // The result intent is read after finishing, since the window sets it before it finishes.
        return shadowOf(window).getResultIntent();
    }

    private static void post(MobileActivity window, int what, Object event) {
        Message.obtain(screen(window).messageHandler, what, event).sendToTarget();
    }

    private User guestLogin() {
        Intent result = shadowOf(TestSdk.guestLogin(game)).getResultIntent();
        assertEquals("login", result.getStringExtra("result_code"));
        assertEquals(0, result.getIntExtra("error_code", -1));
        return result.getParcelableExtra("user");
    }

    @Test
    public void loginWindowGuestThenAutoLogin() {
        User first = guestLogin();
        assertEquals("guest", first.login_type);
        assertTrue(AccountManager.getInstance().isLoggedIn());

        User again = guestLogin();
        // A second guest login goes through the stored auto-login record, so both the open_id and
        // the token stay the same.
        assertEquals(first.open_id, again.open_id);
        assertEquals("the stored record logs in with its token", first.token, again.token);

        MobileActivity closed = open(MobileActivity.CODE_LOGIN);
        Intent cancel = click(closed, "lg_normal_close");
        // Closing the login window returns -1004 together with its cancel message.
        assertEquals(-1004, cancel.getIntExtra("error_code", 0));
        assertEquals("用户取消登录", cancel.getStringExtra("error_msg"));
    }

    @Test
    public void rotationDuringLoginClosesTheLoadingDialog() {
        MobileActivity.start(game, MobileActivity.CODE_LOGIN);
        ActivityController<MobileActivity> window = next(game, MobileActivity.class);
        view(window.get(), "lg_normal_guest").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // recreate rebuilds the window while the guest request is still running, and the old
        // loading dialog must be dismissed.
        window.recreate();
        assertFalse(loading.isShowing());
    }

    @Test
    public void autoLoginFallsBackToGuestOnlyForItsCodes() {
        User first = guestLogin();
        first.login_type = "douyin";
        // The stored record is given login_type "douyin". The next guest press then falls back to
        // a plain guest login, which keeps the open_id but gets a new token.
        AccountManager.getInstance().saveAutoLoginInfo(game, new AutoLoginInfo(true, first));
        User fallback = guestLogin();
        assertNotEquals("a plain guest login issues a new token", first.token, fallback.token);
        assertEquals(first.open_id, fallback.open_id);

        // A token the server never issued fails in a different way: a toast, the window stays open
        // and auto-login stays enabled, so no fallback happens.
        fallback.token = "not-issued";
        AccountManager.getInstance().saveAutoLoginInfo(game, new AutoLoginInfo(true, fallback));
        MobileActivity window = open(MobileActivity.CODE_LOGIN);
        view(window, "lg_normal_guest").performClick();
        waitUntil(() -> "自动登录token不合法".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(window.isFinishing());
        assertTrue(AccountManager.getInstance().getAutoLoginInfo(game).enabled);
    }

    @Test
    public void guestLoginRefusals() throws Exception {
        // With device_real_name set, the guest press fails with 50000 and starts another activity
        // carrying code 17 and real_name_type 103.
        game = TestSdk.startGame("app-verified", new JSONObject().put("device_real_name", true));
        MobileActivity window = open(MobileActivity.CODE_LOGIN);
        Intent refused = click(window, "lg_normal_guest");
        assertEquals(50000, refused.getIntExtra("error_code", 0));
        Intent realName = shadowOf(window).getNextStartedActivity();
        assertEquals(17, realName.getIntExtra("code", 0));
        assertEquals(103, realName.getIntExtra("real_name_type", 0));

        // init with an id the server does not know, and a null callback, makes the next guest
        // press show a toast while the window stays open.
        GameSdk.getInstance().init(game, "app-unknown", null);
        MobileActivity other = open(MobileActivity.CODE_LOGIN);
        view(other, "lg_normal_guest").performClick();
        waitUntil(() -> "游戏未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(other.isFinishing());
    }

    @Test
    public void douyinRefusalShowsOnEachWindow() {
        for (int code : new int[]{MobileActivity.CODE_LOGIN, MobileActivity.CODE_SWITCH, MobileActivity.CODE_BIND}) {
            // The reset stops an earlier window's toast from satisfying the wait for the next
            // window.
            ShadowToast.reset();
            MobileActivity window = open(code);
            view(window, "lg_normal_douyin").performClick();
            // No package is installed here, so each window type shows the same toast and stays
            // open.
            waitUntil(() -> "未安装抖音".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(window.isFinishing());
        }
    }

    @Test
    public void simpleModeKeepsDouyinOnBindAndSwitch() {
        Bundle meta = new Bundle();
        meta.putBoolean("lg_simple_mode", true);
        // The meta-data is set before any window opens, so each window reads lg_simple_mode as
        // true: the other-login layout is hidden while the lg_normal_douyin button stays.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
        for (int code : new int[]{MobileActivity.CODE_SWITCH, MobileActivity.CODE_BIND}) {
            MobileActivity window = open(code);
            assertFalse(view(window, "lg_normal_other_layout").isShown());
            assertTrue(view(window, "lg_normal_douyin").isShown());
        }
    }

    @Test
    public void douyinLoginReturnsTheDouyinUserAndKeepsScopes() throws Exception {
        // Installing the package makes the lg_normal_douyin button complete a login instead of
        // showing the missing-app toast.
        installDouyin();
        Intent result = click(open(MobileActivity.CODE_LOGIN), "lg_normal_douyin");
        assertEquals("login", result.getStringExtra("result_code"));
        assertEquals("douyin", ((User) result.getParcelableExtra("user")).login_type);
        // The granted scopes are stored as JSON under "third_party_scope", and "video.create" is
        // the second entry.
        assertEquals("video.create", new JSONObject(GameSdk.getInstance().getPreferences().getString("third_party_scope", ""))
                .getJSONArray("third_party_scope").getString(1));
    }

    @Test
    public void bindWindowBindsCloseFailsAndRefusalReturnsItsCode() {
        installDouyin();
        MobileActivity unsigned = open(MobileActivity.CODE_BIND);
        // Binding with no login returns the bind result code with error 10002.
        Intent refused = click(unsigned, "lg_normal_douyin");
        assertEquals("visitor_bind", refused.getStringExtra("result_code"));
        assertEquals(10002, refused.getIntExtra("error_code", 0));

        User guest = guestLogin();
        Intent bound = click(open(MobileActivity.CODE_BIND), "lg_normal_douyin");
        assertTrue(bound.getBooleanExtra("success", false));
        User user = bound.getParcelableExtra("user");
        // After a guest login, binding keeps the guest's open_id and changes login_type.
        assertEquals(guest.open_id, user.open_id);
        assertEquals("douyin", user.login_type);

        Intent closed = click(open(MobileActivity.CODE_BIND), "lg_normal_close");
        assertEquals(-1004, closed.getIntExtra("error_code", 0));
        assertEquals("visitor_bind", closed.getStringExtra("result_code"));
    }

    @Test
    public void switchWindowLogsInTheOtherAccount() {
        installDouyin();
        User guest = guestLogin();
        Intent switched = click(open(MobileActivity.CODE_SWITCH), "lg_normal_douyin");
        assertEquals("switch_account", switched.getStringExtra("result_code"));
        // Switching logs in a different account, so the open_id differs from the guest's.
        assertNotEquals(guest.open_id, ((User) switched.getParcelableExtra("user")).open_id);

        MobileActivity.start(game, MobileActivity.CODE_SWITCH);
        // The queued intent is taken from the game and given the extra before starting, which
        // changes both the title and the cancel message.
        Intent fromLimit = shadowOf(game).getNextStartedActivity().putExtra("key_from_visitor_limit", true);
        MobileActivity limited = TestSdk.start(MobileActivity.class, fromLimit).get();
        assertEquals("游客体验已到期，请切换帐号继续游戏", ((TextView) view(limited, "lg_normal_title")).getText().toString());
        Intent closed = click(limited, "lg_normal_close");
        assertEquals("用户取消切换帐号", closed.getStringExtra("error_msg"));
    }

    @Test
    public void phoneLoginSuccessLogsInOrBinds() {
        MobileActivity login = open(MobileActivity.CODE_LOGIN);
        // On the login window, a phone success event ends in a phone user; on the bind window
        // after a guest login, it binds that guest and keeps its open_id.
        post(login, 10, new LoginSuccessEvent("phone-13800000000", "bind-1"));
        waitUntil(login::isFinishing);
        User phoneUser = shadowOf(login).getResultIntent().getParcelableExtra("user");
        assertEquals("phone", phoneUser.login_type);

        User guest = guestLogin();
        MobileActivity bind = open(MobileActivity.CODE_BIND);
        post(bind, 10, new LoginSuccessEvent("phone-13900000000", "bind-2"));
        waitUntil(bind::isFinishing);
        Intent bound = shadowOf(bind).getResultIntent();
        assertEquals("visitor_bind", bound.getStringExtra("result_code"));
        assertEquals(guest.open_id, ((User) bound.getParcelableExtra("user")).open_id);
    }

    @Test
    public void captchaDialogRefreshesFromTheServer() {
        MobileActivity window = open(MobileActivity.CODE_LOGIN);
        LoginResultEvent needCaptcha = new LoginResultEvent();
        needCaptcha.errorCode = 1;
        needCaptcha.captcha = "AB12";
        needCaptcha.captchaScene = 24;
        post(window, 11, needCaptcha);
        // The idle lets the dialog fragment transaction run, so the "captcha" tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        InputCaptchaFragment dialog = (InputCaptchaFragment) window.getSupportFragmentManager().findFragmentByTag("captcha");
        TextView code = dialog.getView().findViewById(ResUtil.getInstance().getIdentifier("id", "lg_captcha_code"));
        assertEquals("AB12", code.getText().toString());

        dialog.getView().findViewById(ResUtil.getInstance().getIdentifier("id", "lg_captcha_refresh")).performClick();
        // Refresh asks the server for a new code and waits until it differs from "AB12"; the
        // server's codes are 4 characters long.
        waitUntil(() -> !"AB12".equals(code.getText().toString()));
        assertEquals(4, code.getText().length());
    }

    @Test
    public void autoLoginFailureOutsideLoginSwitchesWindow() {
        MobileActivity bind = open(MobileActivity.CODE_BIND);
        AutoLoginEvent failed = new AutoLoginEvent();
        failed.errorCode = 10001;
        failed.errorMsg = "登录已过期，请重新登录";
        post(bind, 11, failed);
        // On a bind window, a failed auto-login swaps the screen to NormalSwitchFragment and shows
        // the event's errorMsg as a toast.
        waitUntil(() -> screen(bind) instanceof NormalSwitchFragment);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void minorConfirmsBeforeTheResultGoesBack() {
        MobileActivity window = open(MobileActivity.CODE_LOGIN);
        DouyinAuthResult result = new DouyinAuthResult();
        result.loginType = LoginRequest.LoginType.LOGIN_TYPE_DY;
        result.user = new User();
        result.user.is_identify_validated = true;
        post(window, 10, result);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A user with is_identify_validated set gets a confirmation dialog first; no result is set
        // and the window stays open until the positive button is pressed.
        assertFalse(window.isFinishing());
        assertNull(shadowOf(window).getResultIntent());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(window::isFinishing);
        assertEquals("login", shadowOf(window).getResultIntent().getStringExtra("result_code"));
    }

    @Test
    public void warningOverPrivacyWindow() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        Fragment privacy = init.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The warning is pushed on the back stack over the privacy fragment that InitActivity
        // shows first.
        init.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PrivacyPolicyWaringFragment())
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        view(init, "lg_request_permission_waring_deny").performClick();
        // Denying only shows a toast and leaves the warning in place.
        assertEquals("需要同意用户协议与隐私政策才能进入游戏", ShadowToast.getTextOfLatestToast());

        view(init, "lg_request_permission_waring_agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing pops the back stack and shows the same privacy fragment instance again.
        assertEquals(privacy, init.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }
}
