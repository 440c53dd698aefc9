/*
 * Shows the base login screen in switch-account mode. It is created with action_type_switch, and
 * an optional key_from_visitor_limit flag picks the title. In simple mode the other-login views
 * are hidden, a non-silent screen logs its show event, and guest taps do nothing. A Douyin tap
 * tracks a switch_account event, obtains an auth code and sends it to loginHelper.login with
 * messageHandler, creating the helper first if it is null. Closing tracks the click and reports a
 * switch cancel.
 */
package com.ss.union.login.sdk.login.normal.impl;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ss.union.login.sdk.account.LoginHelper;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.login.normal.NormalBaseFragment;
import com.ss.union.login.sdk.module.user.event.LaunchEventLogger;
import com.ss.union.login.sdk.result.LGAccountSwitchResult;
import com.ss.union.login.sdk.util.EventTracker;
import com.ss.union.login.sdk.util.FragmentBuilder;
import com.ss.union.sdk.base.config.ChannelConfig;
import com.ss.union.sdk.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

public class NormalSwitchFragment extends NormalBaseFragment {

    public static Fragment createSwitchFragment() {
        return FragmentBuilder.of(NormalSwitchFragment.class).put("action_type", "action_type_switch").build();
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (ChannelConfig.isSimpleMode()) {
            if (otherLoginTitle != null) {
                otherLoginTitle.setVisibility(View.GONE);
            }
            if (otherLoginLayout != null) {
                otherLoginLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isSilent()){
            Map<String, String> eventDatas = new HashMap<>();
            eventDatas.put("launch_show", "window_show_switch");
            LaunchEventLogger.onShow(eventDatas);
        }

    }

    @Override
    protected void onCloseClicked() {
        EventTracker.onEvent("Light_GAME", "click_button", "close_switch_account_window");
        // Closing ends as a switch cancel carrying the message from
        // LGAccountSwitchResult.CANCEL_SWITCH, not as a login cancel or an error.
        onSwitchCancel(LGAccountSwitchResult.CANCEL_SWITCH.getError_msg());
    }

    @Override
    protected void onDouyinClicked() {
        EventTracker.onEvent("Light_GAME", "switch_account", "DOUYIN_AUTH");
        LoginManager.getInstance().authorize(getLifecycleActivity(), new LoginManager.AuthCallback() {
            @Override
            public void onSuccess(String code) {
                // Unlike the bind and login screens, this callback builds a LoginHelper on demand
                // for the current activity, so a null helper does not fail here.
                if (loginHelper == null) {
                    loginHelper = new LoginHelper(getLifecycleActivity());
                }
                loginHelper.login(messageHandler, code, LoginRequest.LoginType.LOGIN_TYPE_DY);
            }

            @Override
            public void onFailure(int code, String error) {
                // Auth failures keep the user on this screen: the error is shown and a client_fail
                // result is logged with the code as a string.
                showError(code, error);
                Map<String, String> eventDatas = new HashMap<>();
                eventDatas.put("launch_result", "client_fail");
                eventDatas.put("launch_status", "douyin");
                eventDatas.put("launch_error", "" + code);
                LaunchEventLogger.onResult(eventDatas);
            }
        });


    }

    @Override
    protected String getTitle() {
        // The title key depends on the argument flag; for example, key_from_visitor_limit set to
        // true gives lg_login_switch_account_from_visitor_limit.
        return getResString(isFromVisitorLimit() ? "lg_login_switch_account_from_visitor_limit" : "lg_login_switch_account");
    }

    @Override
    protected void onGuestClicked() {
    }

    private boolean isFromVisitorLimit() {
        // Missing arguments and a missing key both read as false, which gives the normal switch
        // title.
        if (getArguments() != null) {
            return getArguments().getBoolean("key_from_visitor_limit", false);
        } else {
            return false;
        }
    }
}
