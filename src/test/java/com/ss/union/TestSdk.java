/*
 * Shared helpers for Robolectric tests that drive the real SDK against AccountServer. The server
 * starts once when this class is first used, and its URL goes into the "union.api.base_url" system
 * property before any game is initialised. startGame registers settings, marks privacy as
 * accepted, builds an activity and waits for init. Because SDK work finishes on other threads,
 * every helper waits through waitUntil, which repeatedly drains the main looper.
 */
package com.ss.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import douyinauth.DouyinAuth;

/**
 * The account server stand-in, started once with the setting pointed at it, and waits on the
 * SDK's worker threads.
 */
public final class TestSdk {
    /**
     * A static initialiser starts the server exactly once per JVM, so all tests share it and its
     * registered games; that is why tests pass distinct app ids.
     */
    public static final AccountServer SERVER = start();

    private static AccountServer start() {
        try {
            AccountServer server = AccountServer.start();
            System.setProperty("union.api.base_url", server.baseUrl());
            return server;
        } catch (IOException e) {
            // A failed start becomes an unchecked exception, so the first use of TestSdk fails
            // instead of tests running without a server.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A game whose user already agreed to the privacy policy: the game registered on the server
     * with these settings, its activity, and init done.
     */
    public static Activity startGame(String appId, JSONObject settings) {
        SERVER.setSettings(appId, settings);
        // commit writes synchronously, so the flag is stored before init runs on the next lines.
        RuntimeEnvironment.getApplication().getSharedPreferences("lg_game_sdk", 0).edit().putBoolean("privacy_accepted", true).commit();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array gives the anonymous callback something it can change. Both success
        // and failure set it, so startGame returns either way without asserting that init
        // succeeded.
        boolean[] done = new boolean[1];
        GameSdk.getInstance().init(game, appId, new GameSdk.InitCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail(int code, String message) {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        return game;
    }

    /** Logs in as a guest through the login window, which is returned. */
    public static MobileActivity guestLogin(Activity game) {
        MobileActivity.start(game, MobileActivity.CODE_LOGIN);
        // next consumes the intent that MobileActivity.start queued on the game, so each call to
        // guestLogin needs its own start.
        MobileActivity login = next(game, MobileActivity.class).get();
        view(login, "lg_normal_guest").performClick();
        waitUntil(login::isFinishing);
        return login;
    }

    /** Installs the Douyin app, whose account the Douyin stand-in then authorises. */
    public static void installDouyin() {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = DouyinAuth.DOUYIN_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(douyin);
    }

    /** Starts the activity the game was last asked to start. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> activityClass) {
        // getNextStartedActivity removes the intent from the shadow's queue. The assertion catches
        // a test that expected one activity while the game started another.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return start(activityClass, intent);
    }

    /** Starts the activity with the intent, its extras read with the app's class loader as Android does. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // Without this class loader, Parcelable extras such as a User cannot be read back from the
        // intent.
        intent.setExtrasClassLoader(activityClass.getClassLoader());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 5000 ms of wall time. The 10 ms sleep lets worker threads post their
        // results between drains. The final assertion fails the test when time runs out.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String id) {
        // The id is looked up by resource name through ResUtil. The cast is unchecked, so a wrong
        // target type throws ClassCastException only where the caller uses the result.
        return (T) activity.findViewById(ResUtil.getInstance().getIdentifier("id", id));
    }
}
