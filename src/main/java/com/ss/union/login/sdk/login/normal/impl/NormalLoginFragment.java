/*
 * Shows the base login screen in login mode, with a guest button beside Douyin sign-in. A guest
 * tap first reads the stored auto-login info. If that info is present and enabled, its saved token
 * and login type are replayed together with the device id; otherwise a plain guest login starts. A
 * Douyin tap turns an auth code into a loginHelper.login call. Results of these requests come back
 * to handleMsg through messageHandler. There, what 10 with a LoginEvent completes the login, what
 * 11 routes failures (some of which disable auto-login and retry as guest), and other payloads
 * fall back to the base handler.
 */
package com.ss.union.login.sdk.login.normal.impl;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bytedance.applog.AppLog;
import com.ss.union.login.sdk.account.LoginHelper;
import com.ss.union.login.sdk.data.LoginEvent;
import com.ss.union.login.sdk.event.AutoLoginEvent;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.fragment.AbsMobileFragment;
import com.ss.union.login.sdk.login.normal.NormalBaseFragment;
import com.ss.union.login.sdk.model.AutoLoginInfo;
import com.ss.union.login.sdk.module.user.event.LaunchEventLogger;
import com.ss.union.login.sdk.util.EventTracker;
import com.ss.union.login.sdk.util.FragmentBuilder;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.base.config.ChannelConfig;
import com.ss.union.sdk.debug.DebugLog;
import com.ss.union.sdk.login.LoginManager;
import com.ss.union.sdk.realname.RealNameManager;

import java.util.HashMap;
import java.util.Map;

public class NormalLoginFragment extends NormalBaseFragment {
    /**
     * Auto-login record read on the latest guest tap, kept so a failed auto-login can disable and
     * save this same record in handleMsg; null until the first guest tap.
     */
    private AutoLoginInfo autoLoginInfo;

    public static Fragment createLoginFragment() {
        return FragmentBuilder.of(NormalLoginFragment.class).put("action_type", "action_type_login").build();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The guest button is forced visible here, while the bind and switch screens give guest
        // taps no action.
        guestLoginButton.setVisibility(View.VISIBLE);
        if (ChannelConfig.isSimpleMode()) {
            if (guestLoginTip != null) {
                guestLoginTip.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCloseClicked() {
        // Closing is reported as a login cancel rather than as an error.
        onLoginCancel("用户取消登录");
    }

    @Override
    protected String getTitle() {
        return getResString("lg_login_area_login_game");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isSilent()) {
            Map<String, String> eventDatas = new HashMap<>();
            eventDatas.put("launch_show", "window_show_normal");
            LaunchEventLogger.onShow(eventDatas);
        }
    }

    @Override
    protected void onGuestClicked() {
        EventTracker.onEvent("Light_GAME", "click_login", "GUEST");
        showLoadingDialog();
        // Read again on each tap and kept in the field, so the failure branch of handleMsg can
        // later flip enabled on this object and save it.
        autoLoginInfo = AccountManager.getInstance().getAutoLoginInfo(getLifecycleActivity());
        // For example, an enabled record replays its saved token through autoLogin; a null record
        // or one with enabled false falls through to guestLogin.
        if (autoLoginInfo != null && autoLoginInfo.enabled) {
            DebugLog.logAutoLogin();
            EventTracker.onEvent("Light_GAME", "new_auto_login", "GUEST");
            LoginHelper.autoLogin(getLifecycleActivity().getApplicationContext(), messageHandler, autoLoginInfo.user.token, autoLoginInfo.user.login_type, AppLog.getDid());
        } else {
            DebugLog.logGuestLogin();
            LoginHelper.guestLogin(getLifecycleActivity().getApplicationContext(), messageHandler);
        }
    }

    @Override
    protected void onDouyinClicked() {
        EventTracker.onEvent("Light_GAME", "click_login", "DOUYIN_AUTH");
        LoginManager.getInstance().authorize(getLifecycleActivity(), new LoginManager.AuthCallback() {
            @Override
            public void onSuccess(String code) {
                loginHelper.login(messageHandler, code, LoginRequest.LoginType.LOGIN_TYPE_DY);
            }

            @Override
            public void onFailure(int code, String error) {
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
    public void handleMsg(Message msg) {
        // Results can arrive after the fragment has lost its activity; with no activity there is
        // nothing to dismiss, show or start, so the message is dropped.
        if (getLifecycleActivity() == null) {
            return;
        }
        switch (msg.what) {
            case 10:
                // Only a LoginEvent success is handled here; any other success payload goes to the
                // base handler.
                if (msg.obj instanceof LoginEvent) {
                    dismissLoadingDialog();
                    LoginEvent loginSuccessEvent = (LoginEvent) msg.obj;
                    EventTracker.onEvent("Light_GAME", "login_success", "GUEST", "manual");
                    // 游客登录成功
                    onLoginSuccess(loginSuccessEvent.user, "login");
                    // Local success handling runs first, then the base class processes the same
                    // message.
                    super.handleLoginResult(msg);
                } else {
                    super.handleMsg(msg);
                }
                break;
            case 11:
                // The loading dialog is dismissed for every failure payload, before its type is
                // checked.
                dismissLoadingDialog();
                if (msg.obj instanceof LoginEvent) {
                    // The base class sees the failure before the local branching below, so both
                    // act on the same event.
                    super.handleLoginResult(msg);

                    LoginEvent loginFailEvent = (LoginEvent) msg.obj;
                    // Error 10012 starts another guest login instead of showing an error; the new
                    // result comes back through the same handler.
                    if (loginFailEvent.errorCode == 10012) {
                        DebugLog.log("NormalLoginFragment 游客登录 " + msg.obj);
                        // 错误码 10012 时重新发起游客登录
                        LoginHelper.guestLogin(getLifecycleActivity().getApplicationContext(), messageHandler);
                    } else {
                        handleLoginFailure(loginFailEvent);
                    }
                } else if (msg.obj instanceof AutoLoginEvent) {
                    AutoLoginEvent autoLoginEvent = (AutoLoginEvent) msg.obj;
                    // Codes 10000, 10001, 10010 and 10012 mark the saved auto-login as unusable.
                    // The record is disabled and saved so the next guest tap skips autoLogin, and
                    // a guest login starts at once; any other code only shows the error.
                    if (autoLoginEvent.errorCode == 10000 || (autoLoginEvent.errorCode == 10001) || (autoLoginEvent.errorCode == 10010) || (autoLoginEvent.errorCode == 10012)) {
                        // Guards the case where this fragment instance has not read a record, so
                        // there is nothing to disable.
                        if (autoLoginInfo != null) {
                            autoLoginInfo.enabled = false;
                            AccountManager.getInstance().saveAutoLoginInfo(getLifecycleActivity(), autoLoginInfo);
                        }
                        if (autoLoginEvent.errorCode == 10012) {
                            DebugLog.log("NormalLoginFragment 自动登录 " + autoLoginEvent.errorMsg);
                        }
                        LoginHelper.guestLogin(getLifecycleActivity().getApplicationContext(), messageHandler);
                    } else {
                        showError(autoLoginEvent.errorCode, autoLoginEvent.errorMsg);
                    }

                    // The failure is tracked for every AutoLoginEvent, on both the guest-fallback
                    // path and the error-shown path.
                    EventTracker.onEvent("Light_GAME", "login_fail", AbsMobileFragment.loginTypeToAuthType(autoLoginEvent.loginType), "manual", autoLoginEvent.errorCode, 6L, autoLoginEvent.extra);
                    DebugLog.logError(autoLoginEvent.errorCode, autoLoginEvent.errorMsg);
                } else {
                    super.handleMsg(msg);
                }
                break;
        }
    }

    /**
     * Tracks each LoginEvent failure whose code is not 10012, then branches on the code.
     */
    private void handleLoginFailure(LoginEvent loginFailEvent) {
        int code = loginFailEvent.errorCode;
        // 处理登录返回错误码
        EventTracker.onEvent("Light_GAME", "login_fail", "GUEST", "manual", code, 6L, loginFailEvent.detail);
        // Code 50000 goes to onLoginError and then starts the RealNameManager flow with the
        // current activity; any other code is shown as an error.
        if (code == 50000) {
            onLoginError(code, loginFailEvent.errorMsg, "login");
            RealNameManager.getInstance().start(getLifecycleActivity());
        } else {
            showError(loginFailEvent.errorCode, loginFailEvent.errorMsg);
        }
    }
}
