/*
 * Robolectric tests of the consent window that GameSdk.init shows: setUp stores server settings
 * for app-1 and builds a plain Activity as the game. init records each callback in initResults as
 * success or fail plus code, and initWithWindow also asserts that init started InitActivity and
 * builds it from that intent. Tests then agree, deny, close, press back or rotate and check
 * callbacks, stored preferences, GameConfig flags and started pages.
 */
package com.ss.union.sdk.init;

import static com.ss.union.TestSdk.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameConfig;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.ApiConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    private Activity game;
    /**
     * Filled in callback order; tests wait on its size before reading an entry.
     */
    private final List<String> initResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // After consent, GameConfig must report exactly these: device real name and account
        // anti-addiction on, account real name off.
        TestSdk.SERVER.setSettings("app-1", new JSONObject().put("device_real_name", true).put("account_anti_addiction", true));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init() {
        GameSdk.getInstance().init(game, "app-1", new GameSdk.InitCallback() {
            @Override
            public void onSuccess() {
                initResults.add("success");
            }

            @Override
            public void onFail(int code, String message) {
                initResults.add("fail " + code);
            }
        });
    }

    private ActivityController<InitActivity> initWithWindow() {
        init();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InitActivity.class, started).setup();
    }

    @Test
    public void agreeStoresConsentAndFetchesSettings() {
        ActivityController<InitActivity> window = initWithWindow();
        // The first two colour spans must cover the two bracketed document titles, in that order.
        Spanned text = (Spanned) ((TextView) view(window.get(), "lg_privacy_policy_webView")).getText();
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(colours[1]), text.getSpanEnd(colours[1])).toString());

        // The success callback is awaited only after the window is destroyed, and then the fetched
        // flags are checked.
        view(window.get(), "lg_privacy_policy_agree").performClick();
        assertTrue(window.get().isFinishing());
        window.pause().stop().destroy();
        TestSdk.waitUntil(() -> initResults.size() == 1);
        assertEquals("success", initResults.get(0));
        assertTrue(GameConfig.getInstance().isDeviceRealNameEnabled());
        assertTrue(GameConfig.getInstance().isAccountAntiAddiEnabled());
        assertFalse(GameConfig.getInstance().isAccountRealNameEnabled());

        // A second init starts no window, since consent was kept, and still succeeds.
        init();
        assertNull(shadowOf(game).getNextStartedActivity());
        TestSdk.waitUntil(() -> initResults.size() == 2);
        assertEquals("success", initResults.get(1));
    }

    @Test
    public void labelsOpenTheirPages() {
        InitActivity window = initWithWindow().get();
        Spanned text = (Spanned) ((TextView) view(window, "lg_privacy_policy_webView")).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Links fire in span order: the user agreement first, then an ACTION_VIEW intent for the
        // privacy policy URL.
        links[0].onClick(view(window, "lg_privacy_policy_webView"));
        assertEquals(ApiConstants.getUserAgreementUrl(), shadowOf(window).getNextStartedActivity().getDataString());
        links[1].onClick(view(window, "lg_privacy_policy_webView"));
        Intent page = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(ApiConstants.getPrivacyPolicyUrl(), page.getDataString());
    }

    @Test
    public void denyWarnsOnceThenExits() {
        InitActivity window = initWithWindow().get();
        // The first deny only shows a toast and keeps the window open.
        view(window, "lg_privacy_policy_deny").performClick();
        assertEquals("需要同意用户协议与隐私政策才能进入游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(window.isFinishing());

        // Any System.exit during the second deny throws a SecurityException from checkExit instead
        // of ending the test JVM; the empty checkPermission allows everything else, and finally
        // puts the previous manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            view(window, "lg_privacy_policy_deny").performClick();
        } finally {
            System.setSecurityManager(before);
        }
        // The second deny must log click_disagree_second under AppLog, move the task back, finish
        // and kill the process.
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(log -> log.msg.contains("click_disagree_second")));
        assertTrue(shadowOf(window).isTaskMovedToBack());
        assertTrue(window.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void closingOtherwiseRejects() {
        // Closing without a choice reports fail -1 and leaves privacy_accepted false.
        initWithWindow().pause().stop().destroy();
        TestSdk.waitUntil(() -> initResults.size() == 1);
        assertEquals("fail -1", initResults.get(0));
        assertFalse(GameSdk.getInstance().getPreferences().getBoolean("privacy_accepted", false));
    }

    @Test
    public void backDoesNothingAndRotationReappliesDimens() {
        ActivityController<InitActivity> window = initWithWindow();
        window.get().onBackPressed();
        assertFalse(window.get().isFinishing());

        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(window.get().getResources().getConfiguration());
        window.configurationChange(land);
        TextView text = view(window.get(), "lg_privacy_policy_webView");
        // Landscape height is 120dp rounded to pixels: at density 2.0, 120 × 2 + 0.5 = 240.5, cast
        // to 240.
        int landHeight = (int) (120 * window.get().getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(landHeight, text.getLayoutParams().height);
        assertFalse(window.get().isFinishing());
    }
}
