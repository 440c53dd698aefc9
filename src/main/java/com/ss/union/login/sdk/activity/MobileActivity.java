/*
 * Starts a single activity that picks a screen fragment from an integer code carried in the "code"
 * extra. It merges the intent's extras into that fragment's arguments and adds it to the content
 * view. The screen's fragments then move through the swap helpers and through back handling, and
 * set the activity result that goes back to whoever started it. Codes with no matching fragment
 * close the activity straight away.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.login.sdk.fragment.LGPayFragment;
import com.ss.union.login.sdk.fragment.LGRealNameAuthFragment;
import com.ss.union.login.sdk.login.normal.impl.NormalBindFragment;
import com.ss.union.login.sdk.login.normal.impl.NormalLoginFragment;
import com.ss.union.login.sdk.login.normal.impl.NormalSwitchFragment;
import com.ss.union.login.sdk.model.User;
import com.ss.union.login.sdk.util.FragmentBuilder;
import com.ss.union.sdk.video.fragment.HiQVideoPreviewFragment;
import com.ss.union.sdk.video.fragment.VideoPreviewFragment;
import com.ss.union.sdk.videoshare.fragment.ScreenRecordFragment;

/**
 * Hosts the SDK's screens by code, with the intent's extras as the screen's arguments. A screen
 * sets the activity's result, which goes back to the caller. A code with no screen here closes.
 */
public class MobileActivity extends FragmentActivity {
    /**
     * Each code is used both as the "code" extra and as the request code of start, so the caller
     * can match the result by it.
     */
    public static final int CODE_LOGIN = 1;
    public static final int CODE_SWITCH = 2;
    public static final int CODE_BIND = 3;
    public static final int CODE_REAL_NAME = 17;
    public static final int CODE_PAY = 18;
    public static final int CODE_VIDEO_PREVIEW = 19;
    public static final int CODE_HIQ_VIDEO_PREVIEW = 20;
    public static final int CODE_SCREEN_RECORD = 21;

    /**
     * Opens the screen for the caller's result, with the code as request code.
     */
    public static void start(Activity activity, int code) {
        // Passes null arguments, so only the "code" extra reaches the screen.
        start(activity, code, null);
    }

    /**
     * The same, with the screen's arguments, as its newInstance gives them.
     */
    public static void start(Activity activity, int code, Bundle arguments) {
        Intent intent = new Intent(activity, MobileActivity.class);
        if (arguments != null) {
            // The code is put after these extras, so a "code" key in the bundle is always replaced
            // by the code parameter.
            intent.putExtras(arguments);
        }
        activity.startActivityForResult(intent.putExtra("code", code), code);
    }

    /**
     * Opens the screen with these arguments. From an activity, that activity's caller gets the
     * screen's result.
     */
    public static void startWithArguments(Context context, int code, User user, boolean fromLogin, Bundle arguments,
                                          boolean showClose, int realNameType) {
        // The fixed extras below are put after the bundle, so they override any bundle keys with
        // the same names, such as "user".
        Intent intent = new Intent(context, MobileActivity.class);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        intent.putExtra("code", code).putExtra("user", user).putExtra("from_login", fromLogin)
                .putExtra("key_real_name_show_close_btn", showClose).putExtra("real_name_type", realNameType);
        // From an activity, FORWARD_RESULT hands this screen's result to the caller that is
        // waiting on that activity. Any other context cannot receive a result and needs NEW_TASK
        // to start an activity at all.
        intent.addFlags(context instanceof Activity ? Intent.FLAG_ACTIVITY_FORWARD_RESULT : Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns null for any code not listed, including the default 0 used when the intent has no
     * code.
     */
    public static Class<? extends Fragment> getFragmentClass(int code) {
        switch (code) {
            case CODE_LOGIN:
                return NormalLoginFragment.class;
            case CODE_SWITCH:
                return NormalSwitchFragment.class;
            case CODE_BIND:
                return NormalBindFragment.class;
            case CODE_REAL_NAME:
                return LGRealNameAuthFragment.class;
            case CODE_PAY:
                return LGPayFragment.class;
            case CODE_VIDEO_PREVIEW:
                return VideoPreviewFragment.class;
            case CODE_HIQ_VIDEO_PREVIEW:
                return HiQVideoPreviewFragment.class;
            case CODE_SCREEN_RECORD:
                return ScreenRecordFragment.class;
            default:
                return null;
        }
    }

    /**
     * Login, switch and bind have their own factory methods; every other code is built from its
     * class by FragmentBuilder, and unknown codes give null.
     */
    private static Fragment createFragment(int code) {
        switch (code) {
            case CODE_LOGIN:
                return NormalLoginFragment.createLoginFragment();
            case CODE_SWITCH:
                return NormalSwitchFragment.createSwitchFragment();
            case CODE_BIND:
                return NormalBindFragment.createBindFragment();
            default:
                Class<? extends Fragment> fragmentClass = getFragmentClass(code);
                return fragmentClass == null ? null : FragmentBuilder.of(fragmentClass).build();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the screen fragment itself, so adding a
        // new one here would stack a duplicate on top of it.
        if (savedInstanceState != null) {
            return;
        }
        // A missing "code" extra reads as 0, which has no screen, so the activity finishes without
        // showing anything.
        Fragment fragment = createFragment(getIntent().getIntExtra("code", 0));
        if (fragment == null) {
            finish();
            return;
        }
        // Intent extras are put last, so they win over factory arguments with the same key. For
        // example, a "silent" flag in the intent overrides the factory's value.
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        if (getIntent().getExtras() != null) {
            arguments.putAll(getIntent().getExtras());
        }
        fragment.setArguments(arguments);
        // commitNow adds the fragment synchronously, so it is already the top of
        // android.R.id.content when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the swap run even after state has been saved, but such a
        // change may be dropped if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    public void addFragment(Fragment fragment) {
        // Because the change is on the back stack, back removes the added screen and shows the one
        // beneath it again.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void showFragment(Fragment from, Fragment to) {
        // Hiding rather than removing keeps the from screen's view and state, so popping this
        // transaction shows it again unchanged.
        getSupportFragmentManager().beginTransaction().hide(from).add(android.R.id.content, to).addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Back does nothing where the screen handles or refuses it.
     */
    @Override
    public void onBackPressed() {
        // Only the fragment currently in the content container is asked. The three checks run in
        // order, and the first one that handles or refuses back stops it.
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof FragmentCallbacks.BackHandler && ((FragmentCallbacks.BackHandler) top).isBackHandled()) {
            return;
        }
        if (top instanceof FragmentCallbacks.Callback && ((FragmentCallbacks.Callback) top).onBackPressed()) {
            return;
        }
        if (top instanceof FragmentCallbacks.Listener && !((FragmentCallbacks.Listener) top).supportsBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
