/*
 * Runs a game's use of the SDK end to end on a Robolectric device. It grants the requested
 * permissions, fakes a SIM, queries carrier one-key login, then starts an account server and
 * points the SDK at it. It then calls init, agrees in the privacy window, opens the login window
 * and logs in as a guest. The steps must run in this order: init stores the app context and
 * callback that later calls depend on. Results arrive on the main looper, so the test idles it
 * after each asynchronous step.
 */
package com.ss.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.AuthorizeCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;
import com.bytedance.sdk.account.platform.onekey.OnekeyLoginConfig;
import com.ss.union.game.sdk.GameConfig;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

/**
 * What a game using the SDK writes, run on a Robolectric device: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed, with the permissions the SDK's manifest asks for granted.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device: a China Mobile SIM and its line, as the phone reports them.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // NetworkTypeHelper maps operator code 46000 to carrier type "mobile", so getCarrier
        // should report that carrier.
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setLine1Number("13812345678");

        // Carrier one-key login.
        IOnekeyLoginService onekey = new OnekeyLoginConfig(
                new OnekeyLoginConfig.CMSettingConfig("my-cm-app-id", "my-cm-app-key"),
                new OnekeyLoginConfig.CTSettingConfig("my-ct-app-key", "my-ct-secret", false, null),
                new OnekeyLoginConfig.CUSettingConfig("my-cu-app-id", "my-cu-secret"),
                null).createService(app);
        // The one-key config is built with placeholder keys for all three carriers and a null
        // monitor.
        System.out.println("carrier: " + onekey.getCarrier());
        onekey.getPhoneInfo(new AuthorizeCallback() {
            @Override
            public void onSuccess(Bundle data) {
                System.out.println("masked number: " + data.getString("security_phone"));
            }

            @Override
            public void onError(OnekeyLoginErrorResponse response) {
                System.out.println("no number: " + response.platformErrorCode + " " + response.platformErrorMsg);
            }
        });
        // Robolectric queues main-looper work until the looper is idled, so this lets a callback
        // that was posted to the main thread run and print before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();

        // The game's server (the stand-in here), with the game's settings, and the SDK pointed at it.
        AccountServer server = AccountServer.start();
        // GameConfig.update reads each flag with optBoolean, so if these settings come back as the
        // response's data, only account anti-addiction reads true and the other three read false.
        server.setSettings("example-game", new JSONObject().put("account_anti_addiction", true));
        System.setProperty("union.api.base_url", server.baseUrl());

        // The game's activity calls init; the first time, the privacy window opens.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous callback set a flag the test can read. Both
        // onSuccess and onFail set it, so waitFor ends on either outcome.
        final boolean[] initDone = new boolean[1];
        GameSdk.getInstance().init(game, "example-game", new GameSdk.InitCallback() {
            @Override
            public void onSuccess() {
                initDone[0] = true;
                System.out.println("init done: device real-name " + GameConfig.getInstance().isDeviceRealNameEnabled()
                        + ", account real-name " + GameConfig.getInstance().isAccountRealNameEnabled()
                        + ", device anti-addiction " + GameConfig.getInstance().isDeviceAntiAddiEnabled()
                        + ", account anti-addiction " + GameConfig.getInstance().isAccountAntiAddiEnabled());
            }

            @Override
            public void onFail(int code, String message) {
                initDone[0] = true;
                System.out.println("init failed: " + code + " " + message);
            }
        });
        // On a fresh device no consent is stored, so init starts InitActivity from the game
        // activity; that intent is the next one started.
        ActivityController<Activity> privacy = start(shadowOf(game).getNextStartedActivity());
        System.out.println("privacy window: " + ((TextView) view(privacy, "lg_privacy_policy_webView")).getText());
        // Agreeing is what lets init go on, per GameSdk.init's contract; the test then waits for
        // the callback.
        view(privacy, "lg_privacy_policy_agree").performClick();
        // Ends the window's lifecycle. AppManager, registered by init, drops it from its list on
        // destroy.
        privacy.pause().stop().destroy();
        waitFor(initDone);

        // The game opens the login window for a result; the player logs in as a guest.
        MobileActivity.start(game, MobileActivity.CODE_LOGIN);
        // The login window is whatever activity MobileActivity.start launched, built from its
        // intent.
        ActivityController<Activity> login = start(shadowOf(game).getNextStartedActivity());
        view(login, "lg_normal_guest").performClick();
        final Activity loginWindow = login.get();
        // The window finishes itself once the guest login completes; its result intent is read
        // only after that.
        waitFor(() -> loginWindow.isFinishing());
        Intent result = shadowOf(loginWindow).getResultIntent();
        // A missing error_code prints as -1, the default given here.
        System.out.println("login result: " + result.getStringExtra("result_code") + ", error " + result.getIntExtra("error_code", -1)
                + ", user " + result.getParcelableExtra("user"));
    }

    /** Starts the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws ClassNotFoundException {
        // The intent names its target only by class name, so the class is loaded reflectively to
        // build it.
        Class<Activity> activityClass = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // Parcelable extras are unmarshalled with this loader, so the SDK's own Parcelable classes
        // can be read back from the intent.
        intent.setExtrasClassLoader(activityClass.getClassLoader());
        // setup drives the activity through create, start and resume, so its views exist when the
        // test looks them up.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    private static View view(ActivityController<Activity> screen, String id) {
        // Views are found by resource name through ResUtil, not by a compiled R constant.
        return screen.get().findViewById(ResUtil.getInstance().getIdentifier("id", id));
    }

    /** Lets the main thread run until the flag is set. */
    private static void waitFor(boolean[] flag) throws InterruptedException {
        waitFor(() -> flag[0]);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms plus idle time. It returns quietly then, and
        // the test goes on.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Work that GameSdk.finishInit posts from its worker thread runs only when the main
            // looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
