/*
 * Inflates one shared layout, finds its views by resource name, and wires the close, guest and
 * other button clicks to abstract hooks that each window implements. The order is fixed: the views
 * are found in onCreateView, then initViews runs from onViewCreated. It also offers helpers that
 * finish the host activity with an error result, and that report clicks and guest login results to
 * event logging.
 */
package com.ss.union.login.sdk.login.normal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.data.LoginEvent;
import com.ss.union.login.sdk.fragment.AbsMobileFragment;
import com.ss.union.login.sdk.module.user.event.LaunchEventLogger;
import com.ss.union.login.sdk.util.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The login window's layout and actions, shared by the login, bind and switch windows.
 */
public abstract class NormalBaseFragment extends AbsMobileFragment {
    /**
     * These stay null until onCreateView runs, and are filled in by resource name there.
     */
    protected TextView titleText;
    protected View closeButton;
    protected View douyinButton;
    protected View guestLoginButton;
    protected View guestLoginTip;
    protected View otherLoginTitle;
    protected View otherLoginLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResUtil res = ResUtil.getInstance();
        View view = inflater.inflate(res.getIdentifier("layout", "lg_normal_login"), container, false);
        titleText = view.findViewById(res.getIdentifier("id", "lg_normal_title"));
        closeButton = view.findViewById(res.getIdentifier("id", "lg_normal_close"));
        douyinButton = view.findViewById(res.getIdentifier("id", "lg_normal_douyin"));
        guestLoginButton = view.findViewById(res.getIdentifier("id", "lg_normal_guest"));
        guestLoginTip = view.findViewById(res.getIdentifier("id", "lg_normal_guest_tip"));
        otherLoginTitle = view.findViewById(res.getIdentifier("id", "lg_normal_other_title"));
        otherLoginLayout = view.findViewById(res.getIdentifier("id", "lg_normal_other_layout"));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must come after onCreateView has found the views; subclasses that override it
        // should call super, or the click handlers are never set.
        initViews();
    }

    protected void initViews() {
        titleText.setText(getTitle());
        closeButton.setOnClickListener(v -> onCloseClicked());
        douyinButton.setOnClickListener(v -> onDouyinClicked());
        guestLoginButton.setOnClickListener(v -> onGuestClicked());
    }

    protected abstract String getTitle();

    protected abstract void onCloseClicked();

    protected abstract void onDouyinClicked();

    protected abstract void onGuestClicked();

    /**
     * A window opened with the argument "silent" logs no show event.
     */
    protected boolean isSilent() {
        // Missing arguments, or a missing "silent" key, both count as not silent.
        return getArguments() != null && getArguments().getBoolean("silent");
    }

    protected void reportClick(String event, String label) {
        // Every click is reported under the same fixed category "Light_GAME", with the event name
        // and label supplied by the caller.
        EventTracker.onEvent("Light_GAME", event, label);
    }

    protected String getResString(String name) {
        return ResUtil.getInstance().getString(name);
    }

    protected void onLoginCancel(String msg) {
        // -1004 is the code used for a cancel; the result code "login" tells the caller which flow
        // ended.
        onLoginError(-1004, msg, "login");
    }

    protected void onSwitchCancel(String msg) {
        // The cancel code is the same as for login, but the result code is "switch_account".
        onLoginError(-1004, msg, "switch_account");
    }

    /**
     * Closes the window with an error result for the caller.
     */
    protected void onLoginError(int code, String msg, String resultCode) {
        Activity activity = getLifecycleActivity();
        // Once the activity is finishing, nothing is changed, so the first result that was set is
        // the one the caller gets.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The result code is RESULT_OK even for errors; callers read the failure from
        // "result_code", "error_code" and "error_msg".
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("result_code", resultCode)
                .putExtra("error_code", code).putExtra("error_msg", msg));
        activity.finish();
    }

    /**
     * Reports a guest login's result.
     */
    protected void handleLoginResult(Message msg) {
        Map<String, String> params = new HashMap<>();
        // what 10 is the success message posted by LoginHelper; anything else, such as 11, counts
        // as a failure.
        params.put("launch_result", msg.what == 10 ? "success" : "fail");
        params.put("launch_status", "guest");
        if (msg.obj instanceof LoginEvent) {
            // launch_error is added only for guest login events, and it is "0" on success, because
            // the code is then 0.
            params.put("launch_error", String.valueOf(((LoginEvent) msg.obj).errorCode));
        }
        LaunchEventLogger.onResult(params);
    }
}
