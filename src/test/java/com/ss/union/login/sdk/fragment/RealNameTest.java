/*
 * Robolectric tests for the real-name screen, a MobileActivity opened with CODE_REAL_NAME and a
 * numeric type, either directly through open or started by login or RealNameManager.start when the
 * settings JSON passed to startGame asks for verification. Tests fill the name and ID fields, then
 * submit or close, and check the result intent, the next started activity by its code extra, and
 * the state left in AccountManager or RealNameManager.
 */
package com.ss.union.login.sdk.fragment;

import static com.ss.union.TestSdk.next;
import static com.ss.union.TestSdk.view;
import static com.ss.union.TestSdk.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.login.sdk.LGException;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.callback.LGRealNameAuthCallback;
import com.ss.union.login.sdk.model.User;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.realname.RealNameManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    /**
     * Accepted by the submit flows below as an adult's ID; 110101201503076638 is the one that
     * leads to the minor path.
     */
    private static final String ADULT_ID = "11010119900307663X";
    private Activity game;

    /**
     * Replaces the game field, so open and guestLogin afterwards act on the most recently started
     * game.
     */
    private void startGame(JSONObject settings) {
        game = TestSdk.startGame("rn-" + UUID.randomUUID(), settings);
    }

    private void guestLogin() {
        TestSdk.guestLogin(game);
    }

    /**
     * Opens the screen for whoever AccountManager holds as current user, with the type last;
     * closeRoutesByType passes true flags when it opens a screen itself.
     */
    private ActivityController<MobileActivity> open(int type, Bundle arguments) {
        MobileActivity.startWithArguments(game, MobileActivity.CODE_REAL_NAME, AccountManager.getInstance().getCurrentUser(),
                false, arguments, false, type);
        return next(game, MobileActivity.class);
    }

    private static void fill(Activity window, String name, String id) {
        ((EditText) view(window, "lg_rl_name_et")).setText(name);
        ((EditText) view(window, "lg_rl_card_et")).setText(id);
    }

    /**
     * Reads starts made from the application context rather than from the game activity.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loginThatNeedsRealNameVerifiesTheAccount() throws Exception {
        startGame(new JSONObject().put("account_real_name", true));
        guestLogin();
        // With account_real_name on, guest login alone starts the screen; the test builds it from
        // that intent and checks the after-login message and a visible close button.
        MobileActivity window = TestSdk.start(MobileActivity.class, nextStarted()).get();
        assertEquals(window.getString(window.getResources().getIdentifier("lg_tt_ss_real_name_after_login", "string", window.getPackageName())),
                ((TextView) view(window, "real_name_msg_tv")).getText().toString());
        assertEquals(View.VISIBLE, view(window, "lg_rl_close").getVisibility());

        fill(window, "张三", ADULT_ID);
        // A valid adult submission finishes with result_code login and a user flagged validated
        // and adult, and the current AccountManager user must be flagged too.
        view(window, "lg_submit_fl").performClick();
        waitUntil(window::isFinishing);
        Intent result = shadowOf(window).getResultIntent();
        assertEquals("login", result.getStringExtra("result_code"));
        User user = result.getParcelableExtra("user");
        assertTrue(user.is_identify_validated && user.is_adult);
        assertTrue(AccountManager.getInstance().getCurrentUser().is_identify_validated);
    }

    @Test
    public void idRuleAndDeleteButtons() {
        startGame(new JSONObject());
        MobileActivity window = open(108, null).get();
        View submit = view(window, "lg_submit_fl");
        TextView error = view(window, "lg_card_error_tv");
        // Traced cases: 16 digits plus AB shows the format error and disables submit; 19 digits
        // shows the length error; the 15-digit 110101900307663 hides the error and enables submit;
        // an 18-digit ID ending in lowercase x is accepted too.
        fill(window, "张三", "1234567890123456AB");
        assertEquals("填写格式不正确", error.getText().toString());
        assertFalse(submit.isEnabled());
        fill(window, "张三", "1234567890123456789");
        assertEquals("身份证长度不能超过18位！", error.getText().toString());
        fill(window, "张三", "110101900307663");
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(submit.isEnabled());
        fill(window, "张三", "11010119900307663x");
        assertTrue(submit.isEnabled());

        // Each delete icon clears only its own field; an empty ID alone disables submit again.
        view(window, "lg_card_del_iv").performClick();
        assertEquals("", ((EditText) view(window, "lg_rl_card_et")).getText().toString());
        assertFalse(submit.isEnabled());
        view(window, "lg_name_del_iv").performClick();
        assertEquals("", ((EditText) view(window, "lg_rl_name_et")).getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keyboardRaisesTheFormByItsPixelHeight() {
        startGame(new JSONObject());
        MobileActivity window = open(108, null).get();
        AbsMobileFragment screen = (AbsMobileFragment) window.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Under xhdpi the density is 2, yet a 600 keyboard height must become a bottom margin of
        // exactly 600, so the value is used as pixels and not scaled.
        screen.adjustBottomMargin(600, screen.getScrollContainer());
        assertEquals(600, ((ViewGroup.MarginLayoutParams) screen.getScrollContainer().getLayoutParams()).bottomMargin);
    }

    @Test
    public void submitAnswers() {
        startGame(new JSONObject());
        guestLogin();
        MobileActivity window = open(101, null).get();
        ConnectivityManager cm = (ConnectivityManager) window.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the first submit stops at a toast; the saved NetworkInfo is then
        // put back.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(window, "张三", "110101199013076637");
        view(window, "lg_submit_fl").performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        view(window, "lg_submit_fl").performClick();
        TextView error = view(window, "lg_card_error_tv");
        // With the network back, 110101199013076637 must fail verification: the error field shows
        // the failure text and the window stays open.
        waitUntil(() -> "实名认证失败".equals(error.getText().toString()));
        assertFalse(window.isFinishing());

        fill(window, "张三", ADULT_ID);
        view(window, "lg_submit_fl").performClick();
        waitUntil(window::isFinishing);
        assertTrue(AccountManager.getInstance().getCurrentUser().is_adult);

        // Repeating for a user already verified as adult still finishes, but sets no result
        // intent.
        MobileActivity again = open(101, null).get();
        fill(again, "张三", ADULT_ID);
        view(again, "lg_submit_fl").performClick();
        waitUntil(again::isFinishing);
        assertNull(shadowOf(again).getResultIntent());
    }

    @Test
    public void visitorVerifiesTheDeviceThenGuestLoginPasses() throws Exception {
        startGame(new JSONObject().put("device_real_name", true));
        // device_real_name makes RealNameManager.start open a visitor screen; verifying there
        // stores adult device info, and a later guest login comes out validated and adult.
        RealNameManager.getInstance().start(game);
        MobileActivity window = next(game, MobileActivity.class).get();
        fill(window, "李四", ADULT_ID);
        view(window, "lg_submit_fl").performClick();
        waitUntil(window::isFinishing);
        assertTrue(RealNameManager.getInstance().getDeviceRealNameInfo().isAdult);

        guestLogin();
        User guest = AccountManager.getInstance().getCurrentUser();
        assertTrue(guest.is_identify_validated && guest.is_adult);
    }

    @Test
    public void closeRoutesByType() {
        startGame(new JSONObject());
        // One-element array so the anonymous callback can hand back the failure.
        LGException[] failure = new LGException[1];
        RealNameManager.getInstance().setCallback(new LGRealNameAuthCallback() {
            @Override
            public void onSuccess(boolean validated, boolean adult) {
            }

            @Override
            public void onFail(LGException e) {
                failure[0] = e;
            }
        });
        // Close depends on type: 108 reports -1004 to the callback and finishes; 103 opened with
        // result_code login sets error_code 50000 and starts code 205; 104 after a guest login
        // starts code 206, a page that finishes as soon as it is built.
        MobileActivity outer = open(108, null).get();
        view(outer, "lg_rl_close").performClick();
        assertEquals(-1004, failure[0].getCode());
        assertTrue(outer.isFinishing());

        Bundle fromLogin = new Bundle();
        fromLogin.putString("result_code", "login");
        MobileActivity.startWithArguments(game, MobileActivity.CODE_REAL_NAME, null, true, fromLogin, true, 103);
        MobileActivity visitor = next(game, MobileActivity.class).get();
        view(visitor, "lg_rl_close").performClick();
        assertEquals(50000, shadowOf(visitor).getResultIntent().getIntExtra("error_code", 0));
        assertEquals(205, shadowOf(visitor).getNextStartedActivity().getIntExtra("code", 0));

        guestLogin();
        MobileActivity account = open(104, null).get();
        view(account, "lg_rl_close").performClick();
        Intent page = shadowOf(account).getNextStartedActivity();
        assertEquals(206, page.getIntExtra("code", 0));
        assertTrue("pages not in this code close", TestSdk.start(MobileActivity.class, page).get().isFinishing());
    }

    @Test
    public void minorGoesToTheAntiAddictionPage() throws Exception {
        startGame(new JSONObject().put("device_real_name", true).put("device_anti_addiction", true));
        RealNameManager.getInstance().start(game);
        MobileActivity visitor = next(game, MobileActivity.class).get();
        // Both minor paths start code 203: device verification with device_anti_addiction here,
        // and type 100 after a login with account_anti_addiction below.
        fill(visitor, "王五", "110101201503076638");
        view(visitor, "lg_submit_fl").performClick();
        waitUntil(visitor::isFinishing);
        assertEquals(203, nextStarted().getIntExtra("code", 0));

        startGame(new JSONObject().put("account_anti_addiction", true));
        guestLogin();
        MobileActivity window = open(100, null).get();
        fill(window, "王五", "110101201503076638");
        view(window, "lg_submit_fl").performClick();
        waitUntil(window::isFinishing);
        Intent page = nextStarted();
        assertEquals(203, page.getIntExtra("code", 0));
    }

    @Test
    public void backSwapsInAFreshScreenAndClosingWithoutResultReopens() {
        startGame(new JSONObject());
        Bundle arguments = new Bundle();
        arguments.putBoolean("show_back_btn", true);
        ActivityController<MobileActivity> controller = open(102, arguments);
        MobileActivity window = controller.get();
        Object first = window.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Back, shown because show_back_btn is set, swaps in a new fragment without starting any
        // activity; the wait compares fragment identity so the transaction has completed first.
        view(window, "lg_real_name_iv_back").performClick();
        waitUntil(() -> window.getSupportFragmentManager().findFragmentById(android.R.id.content) != first);
        assertNotSame(first, window.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertNull(nextStarted());

        // Destroying the window without a result makes it start itself again with CODE_REAL_NAME
        // and the same real_name_type 102.
        controller.pause().stop().destroy();
        Intent reopened = nextStarted();
        assertEquals(MobileActivity.CODE_REAL_NAME, reopened.getIntExtra("code", 0));
        assertEquals(102, reopened.getIntExtra("real_name_type", 0));
    }
}
