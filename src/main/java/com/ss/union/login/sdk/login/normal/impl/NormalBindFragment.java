/*
 * Shows the base login screen in bind mode. The factory tags the fragment's arguments with
 * action_type_bind. initViews hides the other-login title and layout when ChannelConfig reports
 * simple mode. A show event is logged once the activity exists, unless the fragment is silent. A
 * Douyin tap reports a click_bind event and requests an auth code from LoginManager. On success,
 * the current account token and that code go to loginHelper.bindAccount, whose result comes back
 * through messageHandler. On auth failure, the error is shown and a client_fail result is logged.
 */
package com.ss.union.login.sdk.login.normal.impl;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.login.normal.NormalBaseFragment;
import com.ss.union.login.sdk.module.user.event.LaunchEventLogger;
import com.ss.union.login.sdk.util.FragmentBuilder;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.base.config.ChannelConfig;
import com.ss.union.sdk.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

public class NormalBindFragment extends NormalBaseFragment {
    public static final String TAG = "NormalBindFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create the fragment through this factory so the action_type argument is in its bundle; a
     * plain constructor call would leave that argument out.
     */
    public static Fragment createBindFragment() {
        return FragmentBuilder.of(NormalBindFragment.class).put("action_type", "action_type_bind").build();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The null checks keep this from failing when the base class left either view unset.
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
        // Silent fragments skip the show event, so only non-silent bind windows are counted as
        // window_show_bind.
        if (!isSilent()){
            Map<String, String> eventDatas = new HashMap<>();
            eventDatas.put("launch_show", "window_show_bind");
            LaunchEventLogger.onShow(eventDatas);
        }

    }

    @Override
    protected void onDouyinClicked() {
        reportClick("click_bind", "DOUYIN_AUTH");
        LoginManager.getInstance().authorize(getLifecycleActivity(), new LoginManager.AuthCallback() {
            @Override
            public void onSuccess(String code) {
                // Binding needs both the token of the account already held by AccountManager and
                // the fresh Douyin auth code, passed in that order.
                loginHelper.bindAccount(messageHandler, LoginRequest.LoginType.LOGIN_TYPE_DY, AccountManager.getInstance().getToken(), code);
            }

            @Override
            public void onFailure(int code, String error) {
                showError(code, error);
                Map<String, String> eventDatas = new HashMap<>();
                eventDatas.put("launch_result", "client_fail");
                eventDatas.put("launch_status", "douyin");
                // The numeric code is turned into a string by concatenation, so code 2 is logged
                // as "2".
                eventDatas.put("launch_error", "" + code);
                LaunchEventLogger.onResult(eventDatas);
            }
        });
    }

    @Override
    protected void onCloseClicked() {
        // Closing the window reports a bind failure with code -1004 and no extra data, rather than
        // going through a separate cancel path.
        onBindFail(-1004, "取消绑定", null);
    }

    @Override
    protected void onGuestClicked() {

    }

    @Override
    protected String getTitle() {
        return getResString("lg_login_bind_account");
    }

}
