/*
 * Base fragment for the phone-login screens hosted by MobileActivity. onCreate reads the action
 * type and tab index from the arguments and creates the preferences, message handler and login
 * helper that later steps share. onViewCreated binds the common views, and handleMsg routes
 * asynchronous login, bind and captcha results by msg.what (10 for success, 11 for failure) and by
 * the event type in msg.obj. Success paths save the user, may run a real-name check, and finish
 * the host activity with a result Intent; failure paths send tracking events and show a toast.
 * Each lifecycle override finishes the host activity if anything inside it throws.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.app.AbsFragment;
import com.ss.union.gamecommon.util.MessageHandler;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.StringUtil;
import com.ss.union.gamecommon.util.ToastUtils;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.event.AutoLoginEvent;
import com.ss.union.login.sdk.event.CaptchaEvent;
import com.ss.union.login.sdk.event.DouyinAuthResult;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.event.LoginResultEvent;
import com.ss.union.login.sdk.event.LoginSuccessEvent;
import com.ss.union.login.sdk.event.VisitorBindEvent;
import com.ss.union.login.sdk.account.LoginHelper;
import com.ss.union.login.sdk.model.User;
import com.ss.union.login.sdk.login.normal.impl.NormalSwitchFragment;
import com.ss.union.login.sdk.module.user.UserCallbacks.AccountCallback;
import com.ss.union.login.sdk.module.user.UserHelper.AccountUtil;
import com.ss.union.login.sdk.util.EventTracker;
import com.ss.union.login.sdk.util.FragmentBuilder;
import com.ss.union.login.sdk.util.ThemeUtil;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.article.base.ui.UiHelper;
import com.ss.union.sdk.base.dialog.DialogUtils.ConfirmDialogUtil;
import com.ss.union.sdk.debug.DebugLog;
import com.ss.union.sdk.realname.RealNameManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own global-layout listener, registered in onViewCreated and removed in
 * onDestroyView, and as the listener for messageHandler, so both keyboard layout changes and
 * request results arrive back on this fragment.
 */
public abstract class AbsMobileFragment extends AbsFragment implements ViewTreeObserver.OnGlobalLayoutListener,
        MessageHandler.MessageListener {
    private boolean isLayoutAttached = false;
    /**
     * Last theme mode applied to the views. It starts false and is reset in onDestroyView, so
     * onResume re-applies night resources whenever night mode is on for a fresh view.
     */
    protected boolean nightMode;
    protected SharedPreferences preferences;
    protected LoginHelper loginHelper;
    protected MessageHandler messageHandler;
    /**
     * When non-empty, onLoginSuccess removes its spaces and writes it into user.mobile through
     * maskPhone.
     */
    public String phoneNumber;
    /**
     * Value of the "action_type" argument, or null without arguments. The login, switch and bind
     * branches throughout the class compare it against "action_type_login", "action_type_switch"
     * and "action_type_bind".
     */
    protected String actionType;

    /**
     * Created lazily by showLoadingDialog and reused after that; onDestroyView drops it so the
     * next view builds a new one.
     */
    private ProgressDialog progressDialog;

    protected View topLayout;
    protected View titleBar;
    protected TextView titleView;
    private View rootView;
    View backView;

    /**
     * Bottom margin last applied by adjustBottomMargin, starting at 0; the container is laid out
     * again only when this value changes.
     */
    int keyboardHeight;
    /**
     * Read from the "index" argument with a default of 0; onBackClick navigates only when it is
     * greater than 0.
     */
    private int tabIndex;

    /**
     * The captcha dialog currently in use, if any. showCaptcha creates it, dismissCaptcha clears
     * it, and a CaptchaEvent in handleMsg refreshes it only while it is non-null.
     */
    private InputCaptchaFragment captchaFragment;

    /**
     * Maps a login type value to a tracking auth type; any unmatched value, including null, keeps
     * the "GUEST" default because the constant's equals returns false for it.
     */
    public static String loginTypeToAuthType(String loginType) {
        String authType = "GUEST";
        if (LoginRequest.LoginType.LOGIN_TYPE_TT.getValue().equals(loginType)) {
            authType = "TOUTIAO_AUTH";
        } else if (LoginRequest.LoginType.LOGIN_TYPE_DY.getValue().equals(loginType)) {
            authType = "DOUYIN_AUTH";
        } else if (LoginRequest.LoginType.LOGIN_TYPE_CLOUD_PHONE.getValue().equals(loginType)) {
            authType = "APP_CLOUD_MOBILE";
        }
        return authType;
    }

    public static void showToast(Activity activity, int error, String errorMessage) {
        showToast(activity, error, errorMessage, Gravity.CENTER);
    }

    /**
     * Prefers the server message. When it is empty, builds text from the resource UiHelper picks
     * for the code and appends the code, so error 1203 shows as the resource text followed by
     * "(1203)". That fallback calls activity.getResources(), so the activity must be non-null
     * there.
     */
    public static void showToast(Activity activity, int error, String errorMessage, int gravity) {
        if (!TextUtils.isEmpty(errorMessage)) {
            ToastUtils.show(activity, errorMessage, gravity);
        } else {
            ToastUtils.show(activity, activity.getResources().getString(UiHelper.getErrorMessageRes(error)) + "(" + error + ")", gravity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Arguments can be absent when the fragment is created without a bundle; then tabIndex
            // stays 0 and actionType stays null.
            Bundle extras = getArguments();
            if (extras != null)
                tabIndex = extras.getInt("index", 0);
            actionType = extras != null ? extras.getString("action_type") : null;
            preferences = GameSdk.getInstance().getPreferences();
            // Messages posted to this handler come back to handleMsg on this fragment.
            messageHandler = new MessageHandler(this);
            // The helper is built from the activity this fragment is attached to at creation time.
            loginHelper = new LoginHelper(getLifecycleActivity());
        } catch (Throwable e) {
            // A failed setup closes the whole screen, so the fragment never runs with a null
            // handler or helper.
            this.finishActivity();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Without a view nothing is bound and no layout listener is registered.
            if (view == null)
                return;

            rootView = view.findViewById(ResUtil.getInstance().getIdentifier("", "root_view"));

            topLayout = view.findViewById(ResUtil.getInstance().getIdentifier("", "ll_top"));
            titleBar = view.findViewById(ResUtil.getInstance().getIdentifier("", "lg_title_bar"));
            titleView = view.findViewById(ResUtil.getInstance().getIdentifier("", "title"));
            backView = view.findViewById(ResUtil.getInstance().getIdentifier("", ""));
            // Must stay paired with the removal in onDestroyView; otherwise layout callbacks keep
            // reaching this fragment after its view is gone.
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } catch (Throwable e) {
            this.finishActivity();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // The back view may be missing from a subclass's layout; then no click handling is
            // installed.
            if (backView != null) {
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackClick();
                    }
                });
            }
        } catch (Throwable e) {
            this.finishActivity();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The theme is re-applied only when the global mode differs from the mode last applied
            // to these views.
            boolean currentMode = AccountManager.getInstance().isNightMode();
            if (nightMode != currentMode) {
                nightMode = currentMode;
                refreshTheme();
            }
        } catch (Throwable e) {
            this.finishActivity();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Forgets the applied mode, because the next view is inflated fresh and must be themed
            // again on resume.
            nightMode = false;
            if (getView() != null) {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Dismissing before the reference is dropped keeps the dialog from staying attached to
            // a window that no one holds anymore.
            dismissLoadingDialog();
            progressDialog = null;
            super.onDestroyView();
        } catch (Throwable e) {
            this.finishActivity();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable e) {
            this.finishActivity();
        }
    }

    /**
     * Hides the keyboard, then, for a positive tabIndex, replaces this screen with the fragment
     * class MobileActivity maps to that index. With index 0, or when no class is mapped, nothing
     * else happens here, so subclasses override this method for their own back behavior.
     * Exceptions are only printed.
     */
    protected void onBackClick() {
        try {
            hideKeyboard(backView);
            if (this.tabIndex > 0) {
                Class navTarget = MobileActivity.getFragmentClass(this.tabIndex);
                if (navTarget != null) {
                    replaceFragment(FragmentBuilder.of(navTarget).build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the fragment is attached to a MobileActivity. It dismisses the loading
     * dialog first so the spinner does not outlive the screen being replaced.
     */
    protected void replaceFragment(Fragment fragment) {
        if (getLifecycleActivity() == null) {
            return;
        }
        if (!(getLifecycleActivity() instanceof MobileActivity)) {
            return;
        }
        this.dismissLoadingDialog();
        ((MobileActivity) getLifecycleActivity()).replaceFragment(fragment, true);
    }
    /**
     * Builds the dialog on first use and makes it non-cancellable, so touches and the back key
     * cannot close it while a request runs. If anything throws, the error is swallowed and the
     * possibly null dialog is returned.
     */
    protected ProgressDialog showLoadingDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = UiHelper.createLoadingDialog(getLifecycleActivity(), AccountManager.getInstance().isNightMode());
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                // The custom layout is set after show(), because show() runs the dialog's own
                // onCreate, which installs its default content and would overwrite a layout set
                // earlier.
                progressDialog.setContentView(ResUtil.getInstance().getIdentifier("layout", "lg_base_dialog_loading"));
                View view = progressDialog.getWindow().getDecorView().findViewById(ResUtil.getInstance().getIdentifier("", "lg_loading_iv"));
                // Spins the loading image around its own center, from 0 to 359 degrees, at one
                // linear turn per 1000 ms, repeating until the dialog is dismissed.
                RotateAnimation rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setStartOffset(10);
                view.startAnimation(rotateAnimation);
            }

        } catch (Throwable e) {
        }
        return progressDialog;
    }

    /**
     * Can be called when no dialog exists or none is showing; it then does nothing, and errors
     * from dismiss are swallowed.
     */
    protected void dismissLoadingDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Hook that subclasses override to restyle their own views; it runs after the shared views are
     * restyled.
     */
    protected void onThemeChanged() {
    }

    /**
     * ThemeUtil.getThemeRes picks the day or night variant of each resource for the current
     * nightMode. Any shared view missing from the layout is skipped.
     */
    private void refreshTheme() {
        Resources res = getResources();
        if (rootView != null) {
            rootView.setBackgroundResource(ThemeUtil.getThemeRes(ResUtil.getInstance().getIdentifier("color", "login_mask_bg"), nightMode));
        }
        if (titleBar != null) {
            titleBar.setBackgroundResource(ThemeUtil.getThemeRes(ResUtil.getInstance().getIdentifier("drawable", "bg_titlebar"), nightMode));
        }
        if (titleView != null) {
            titleView.setTextColor(res.getColor(ThemeUtil.getThemeRes(ResUtil.getInstance().getIdentifier("color", "title_text_color"), nightMode)));
        }
        onThemeChanged();
    }

    /**
     * Uses the given view's window token to close the soft keyboard and returns early when the
     * fragment is detached.
     */
    protected void hideKeyboard(View view) {
        if (getLifecycleActivity() == null)
            return;
        final InputMethodManager inputMethodManager = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void handleMsg(Message msg) {
        // Results that arrive after the view is gone, or that carry no payload, are dropped. Every
        // handled result dismisses the loading dialog before it is dispatched.
        if (isViewValid() && msg.obj != null) {
            if (getLifecycleActivity() != null) {
                logDebug("handleMsg() msg.what:" + msg.what + ",msg.obj:" + msg.obj);
                dismissLoadingDialog();
                switch (msg.what) {
                    // Code 10 carries success events; the branch is picked by the runtime type of
                    // msg.obj.
                    case 10:
                        if (msg.obj instanceof LoginSuccessEvent) {
                            LoginSuccessEvent event = (LoginSuccessEvent) msg.obj;
                            // In the bind flow, the phone-login token binds the visitor account,
                            // together with the current account token and the event's bind token.
                            // Otherwise the token drives a normal phone login. In both cases
                            // messageHandler is handed to the helper.
                            if ("action_type_bind".equals(actionType)) {
                                logDebug("handleMsg() visitorBind");
                                loginHelper.visitorBind(messageHandler, event.bindToken,
                                        AccountManager.getInstance().getToken(), event.token);
                            } else {
                                loginHelper.login(messageHandler, event.token, LoginRequest.LoginType.LOGIN_TYPE_PHONE);
                                DebugLog.markPhoneLogin();
                            }
                        } else if (msg.obj instanceof DouyinAuthResult) {
                            DouyinAuthResult authResult = (DouyinAuthResult) msg.obj;
                            // With a bind action or a null action type, an auth success neither
                            // reports nor finishes.
                            if ("action_type_switch".equals(actionType)) {
                                reportSwitchSuccess(authResult.loginType);
                                onLoginSuccess(authResult.user, "switch_account");
                            } else if ("action_type_login".equals(actionType)) {
                                reportLoginSuccessType(authResult.loginType);
                                onLoginSuccess(authResult.user, "login");
                            }
                        } else if (msg.obj instanceof AutoLoginEvent) {
                            AutoLoginEvent autoLoginEvent = (AutoLoginEvent) msg.obj;
                            // Success tracking runs before the action check, and
                            // reportLoginSuccess itself picks its event from actionType.
                            reportLoginSuccess();
                            if ("action_type_switch".equals(actionType)) {
                                onLoginSuccess(autoLoginEvent.user, "switch_account");
                            } else if ("action_type_login".equals(actionType)) {
                                onLoginSuccess(autoLoginEvent.user, "login");
                            }
                            logDebug("handleMsg() auto login suc");
                        }  else if (msg.obj instanceof CaptchaEvent) {
                            // A refreshed captcha is applied only while the dialog exists, and its
                            // error text is cleared.
                            if (captchaFragment != null) {
                                CaptchaEvent captchaEvent = (CaptchaEvent) msg.obj;
                                captchaFragment.updateCaptcha(captchaEvent.captcha, "");
                            }
                        } else if (msg.obj instanceof VisitorBindEvent) {
                            onBindSuccess(0, "", (VisitorBindEvent) msg.obj);
                        }
                        break;
                    // Code 11 carries failures and login results that need another step.
                    case 11:
                        if (msg.obj instanceof LoginResultEvent) {
                            LoginResultEvent resultEvent = (LoginResultEvent) msg.obj;
                            // Invalid results are ignored. A captcha requirement is checked before
                            // an auth requirement, so a result that needs both shows only the
                            // captcha.
                            if (resultEvent.isValid()) {
                                if (resultEvent.needCaptcha()) {
                                    showCaptcha(resultEvent);
                                } else if (resultEvent.needAuth()) {
                                    onAuthEvent(resultEvent);
                                }
                            }
                        }else if (msg.obj instanceof DouyinAuthResult) {
                            DouyinAuthResult authResult = (DouyinAuthResult) msg.obj;
                            if ("action_type_switch".equals(actionType)) {
                                reportSwitchFail(authResult);
                            } else if ("action_type_login".equals(actionType)) {
                                reportLoginFail(authResult);
                            }
                            showError(authResult.errorCode, authResult.errorMsg);

                            DebugLog.log("LightGameLog",
                                    "handleMsg() login fail, error:" + authResult.errorCode +",msg:"+authResult.errorMsg);
                        } else if (msg.obj instanceof AutoLoginEvent) {
                            AutoLoginEvent autoLoginEvent = (AutoLoginEvent) msg.obj;
                            // An auto-login failure is always tracked as "switch_fail" with status
                            // 6, whatever the action type, and the user is sent to the switch
                            // screen after the toast.
                            EventTracker.onEvent("Light_GAME", "switch_fail", "APP_CLOUD_MOBILE", "manual",  autoLoginEvent.errorCode, 6L, autoLoginEvent.extra);
                            showError(autoLoginEvent.errorCode, autoLoginEvent.errorMsg);
                            replaceFragment(NormalSwitchFragment.createSwitchFragment());
                        } else if (msg.obj instanceof VisitorBindEvent) {
                            VisitorBindEvent visitorBindEvent = (VisitorBindEvent) msg.obj;
                            onBindFail(visitorBindEvent.errorCode, visitorBindEvent.errorMsg, visitorBindEvent.loginType);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends a login or switch success event according to actionType; a bind or null action type
     * sends nothing.
     */
    private void reportLoginSuccess() {
        if ("action_type_login".equals(actionType)) {
            EventTracker.onEvent("Light_GAME", "login_success", "GUEST", "manual");
        } else if ("action_type_switch".equals(actionType)) {
            EventTracker.onEvent("Light_GAME", "switch_success", "APP_CLOUD_MOBILE", "manual");
        }
    }

    private void reportLoginSuccessType(LoginRequest.LoginType loginType) {
        EventTracker.onEvent("Light_GAME", "login_success", loginType.getValue(), "manual");
    }

    void reportLoginFail(DouyinAuthResult authResult) {
        EventTracker.onEvent("Light_GAME", "login_fail", authResult.loginType.getValue(), "manual", authResult.errorCode, 6L);
    }

    void reportSwitchFail(DouyinAuthResult authResult) {
        EventTracker.onEvent("Light_GAME", "switch_fail", authResult.loginType.getValue(), authResult.errorCode, 6L);
    }

    void reportSwitchSuccess(LoginRequest.LoginType loginType) {
        EventTracker.onEvent("Light_GAME", "switch_success", loginType.getValue());
    }

    /**
     * Turns the action type into a numeric code: switch gives 2 and bind gives 3; login, empty,
     * null or unknown values give 1.
     */
    int getActionCode() {
        int action;
        if (StringUtil.isEmpty(actionType)) {
            action = 1;
        } else if ("action_type_switch".equals(actionType)) {
            action = 2;
        } else if ("action_type_bind".equals(actionType)) {
            action = 3;
        } else {
            action = 1;
        }
        return action;
    }

    String getActionHint() {
        String hint = "";
        if (!StringUtil.isEmpty(actionType)) {
            switch (actionType) {
                case "action_type_switch":
                    hint = "";
                    break;
                case "action_type_bind":
                    hint = "";
                    break;
                case "action_type_login":
                    hint = "";
                    break;
                default:
                    break;
            }
        }
        return hint;
    }

    /**
     * Returns early if the activity is gone or finishing. It saves the user, then finishes at once
     * only for a user who is both identity-validated and adult. For any other user it hands a
     * bundle with the same result code to RealNameManager. If checkRealName returns true, this
     * method does not finish the activity.
     */
    protected void onLoginSuccess(User user, String resultCode) {
        Activity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent results = new Intent();
        results.putExtra("result_code", resultCode);
        results.putExtra("error_code", 0);
        if (!StringUtil.isEmpty(phoneNumber)) {
            user.mobile = maskPhone(phoneNumber.replace(" ",""));
        }
        results.putExtra("user", user);
        // Saving happens before any finish, so the account is stored before the caller receives
        // the result.
        AccountManager.getInstance().saveUser(user, true);
        if (user.is_identify_validated && user.is_adult) {
            finishWithResult(activity, results, user, resultCode);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("result_code", resultCode);
            bundle.putInt("error_code", 0);
            if (!RealNameManager.getInstance().checkRealName(activity, user, bundle, true)) {
                finishWithResult(activity, results, user, resultCode);
            }
        }
    }

    /**
     * When AccountUtil asks for confirmation, the activity finishes only from the dialog's
     * onConfirm, and hideContent leaves just the dialog visible. Otherwise the result is set and
     * the activity finishes at once.
     */
    private void finishWithResult(final Activity activity, final Intent results, User user, String resultCode) {
        if (AccountUtil.shouldConfirm(user)) {
            ConfirmDialogUtil.show(activity,
                    AccountUtil.getConfirmMessage(resultCode), new AccountCallback() {
                        @Override
                        public void onConfirm() {
                            activity.setResult(Activity.RESULT_OK, results);
                            activity.finish();
                        }
                    });
            hideContent();
        } else {
            activity.setResult(Activity.RESULT_OK, results);
            activity.finish();
        }
    }

    private String maskPhone(String phoneStr) {
        String newStr;
        try {
            newStr = phoneStr.replaceAll("", "$1****$2");
        } catch (Exception e) {
            newStr = phoneStr;
        }
        return newStr;
    }

    /**
     * Even a failed bind returns RESULT_OK; the caller has to read error_code and error_msg in the
     * Intent to tell the outcomes apart. The event is tracked with status 6.
     */
    protected void onBindFail(int errorCode, String errorMsg, LoginRequest.LoginType loginType) {
        final Activity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        reportBind("bind_fail", errorCode, loginType, 6L);

        Intent results = new Intent();
        putResultExtras(results, errorCode, errorMsg);
        activity.setResult(Activity.RESULT_OK, results);
        activity.finish();
    }

    /**
     * Tracked with status 0. It adds success=true and the bound user to the result and saves that
     * user. If the real-name check returns true, the activity is left open here.
     */
    protected void onBindSuccess(int errorCode, String errorMsg, VisitorBindEvent event) {
        final Activity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        reportBind("bind_success", errorCode, event.loginType, 0L);

        Intent results = new Intent();
        putResultExtras(results, errorCode, errorMsg);
        results.putExtra("success", true);
        results.putExtra("user", event.user);
        AccountManager.getInstance().saveUser(event.user, true);

        Bundle bundle = new Bundle();
        bundle.putString("result_code", "visitor_bind");
        bundle.putInt("error_code", 0);
        bundle.putString("error_msg", errorMsg);
        if (!RealNameManager.getInstance().checkRealName(activity, event.user, bundle, true)) {
            activity.setResult(Activity.RESULT_OK, results);
            activity.finish();
        }
    }

    /**
     * A null login type skips tracking entirely instead of failing.
     */
    protected void reportBind(String stage, int errorCode, LoginRequest.LoginType loginType, long status) {
        if (loginType == null) {
            return;
        }
        EventTracker.onEvent("Light_GAME", stage, loginType.getValue(), errorCode, status);
    }

    /**
     * Every bind result, success or failure, carries result_code "visitor_bind".
     */
    private void putResultExtras(Intent results, int errorCode, String errorMsg) {
        results.putExtra("error_code", errorCode);
        results.putExtra("error_msg", errorMsg);
        results.putExtra("result_code", "visitor_bind");
    }

    private void onAuthEvent(LoginRequest request) {

    }

    /**
     * Reuses an existing captcha dialog, updating its image and error text; otherwise it creates
     * one. Submit passes the input to onCaptchaInput and then closes the dialog. Refresh asks
     * loginHelper for a new captcha for the same scene.
     */
    private void showCaptcha(final LoginRequest request) {
        DebugLog.markCaptchaShow();
        if (captchaFragment == null) {
            captchaFragment = InputCaptchaFragment.newInstance(request.captcha, request.captchaScene, new InputCaptchaFragment.Callback() {
                @Override
                public void onSubmit(String captcha, int codeType) {
                    onCaptchaInput(captcha, codeType);
                    dismissCaptcha();
                }

                @Override
                public void onRefresh() {
                    loginHelper.refreshCaptcha(messageHandler, request.captchaScene);
                }
            });
        } else {
            captchaFragment.updateCaptcha(request.captcha, request.errorMsg);
        }
        // The tag lookup keeps the dialog from being added twice when it is already in the
        // fragment manager.
        if (getLifecycleActivity().getSupportFragmentManager().findFragmentByTag("captcha") == null) {
            captchaFragment.show(getLifecycleActivity().getSupportFragmentManager(), "captcha");
        }
    }

    /**
     * Hook that subclasses override to resend their request with the captcha the user typed.
     */
    protected void onCaptchaInput(String captcha, int codeType) {

    }

    /**
     * Clearing the reference makes the next showCaptcha build a new dialog bound to the new
     * request.
     */
    protected void dismissCaptcha() {
        if (captchaFragment != null) {
            captchaFragment.dismiss();
            captchaFragment = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (getLifecycleActivity() == null) {
            return;
        }
        // Height at the bottom of the window covered by the soft keyboard
        Rect r = new Rect();
        getLifecycleActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = getLifecycleActivity().getWindow().getDecorView().getRootView().getHeight();
        // For example, a root view 2340 px tall with a visible frame ending at 1500 px gives a
        // margin of 840 px.
        int heightDifference = screenHeight - r.bottom;

        adjustBottomMargin(heightDifference, getScrollContainer());
    }

    /**
     * Does nothing for a null container, and then keyboardHeight is not updated either. The
     * container must use MarginLayoutParams; otherwise the cast fails and is swallowed. Only the
     * bottom margin changes; the other margins are kept.
     */
    protected void adjustBottomMargin(final int bottomHeight, final ViewGroup container) {
        if (container == null) {
            return;
        }
        try {
            if (this.keyboardHeight != bottomHeight) {
                this.keyboardHeight = bottomHeight;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, this.keyboardHeight);
                container.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The default of null turns off keyboard adjustment; subclasses return the view that should
     * move above the keyboard.
     */
    protected ViewGroup getScrollContainer() {
        return null;
    }

    /**
     * A non-empty errorMsg is returned unchanged, and so is any code outside the listed cases.
     */
    protected String mapErrorMessage(int error, String errorMsg) {
        if (StringUtil.isEmpty(errorMsg)) {
            switch (error) {
                case 1201:
                    errorMsg = "";
                    break;
                case 1202:
                    errorMsg = "";
                    break;
                case 1203:
                    errorMsg = "";
                    break;
                case 1204:
                    errorMsg = "";
                    break;
                case 1205:
                    errorMsg = "";
                    break;
                case 1206:
                    errorMsg = "";
                    break;
                default:
                    break;
            }
        }
        return errorMsg;
    }

    /**
     * Shows the message as a centered toast through showToast.
     */
    public void showError(int error, String errorMsg) {
        final Activity activity = getLifecycleActivity();
        showToast(activity, error, errorMsg);
    }

    /**
     * Opens a BrowserFragment on top of the current screen rather than replacing it, passing the
     * url, title and tab index as arguments.
     */
    protected void openBrowser(String url, String title, int tabIndex) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_url", url);
        bundle.putString("extra_title", title);
        bundle.putInt("index", tabIndex);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(bundle);
        addFragment(fragment);
    }

    /**
     * Like replaceFragment, it is a no-op outside a MobileActivity. The new fragment is added
     * rather than swapped in, and the loading dialog is left as it is.
     */
    protected void addFragment(Fragment fragment) {
        if (getLifecycleActivity() == null) {
            return;
        }
        if (!(getLifecycleActivity() instanceof MobileActivity)) {
            return;
        }
        ((MobileActivity) getLifecycleActivity()).addFragment(fragment);
    }

    /**
     * Passes this fragment together with the new one to MobileActivity.showFragment.
     */
    protected void addFragmentFrom(Fragment fragment) {
        if (getLifecycleActivity() == null) {
            return;
        }
        if (!(getLifecycleActivity() instanceof MobileActivity)) {
            return;
        }
        ((MobileActivity) getLifecycleActivity()).showFragment(this, fragment);
    }

    /**
     * All debug output from these screens shares one log tag and one label.
     */
    public void logDebug(String content) {
        DebugLog.log("LightGameLog", "fun_account 帐号", content);
    }

    /**
     * The stored preference must hold JSON such as
     * {"third_party_scope":["user_info","video.create"]}, which gives true as soon as both scopes
     * have been seen. ["user_info"] alone, an empty array, an empty preference or a JSON parse
     * error gives false.
     */
    protected boolean hasRequiredScopes() {
        String authScope = GameSdk.getInstance().getPreferences().getString("third_party_scope", "");
        if (TextUtils.isEmpty(authScope)) {
            return false;
        } else {
            try {
                JSONObject scopeJson = new JSONObject(authScope);
                JSONArray array = scopeJson.optJSONArray("third_party_scope");
                if (array.length() > 0) {
                    boolean userInfo = false;
                    boolean videoCreate = false;
                    for (int i = 0, len = array.length(); i < len; i++) {
                        String scope = array.optString(i);
                        if ("video.create".equals(scope)) {
                            videoCreate = true;
                        }
                        if ("user_info".equals(scope)) {
                            userInfo = true;
                        }
                        if (userInfo && videoCreate) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Errors are swallowed because this runs inside catch blocks, where a second exception would
     * escape the lifecycle callback.
     */
    private void finishActivity() {
        try {
            if (getLifecycleActivity() != null) {
                this.getLifecycleActivity().finish();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Hides the activity's whole content view; it is used so that only the confirmation dialog
     * stays visible, and it does nothing while the activity is finishing.
     */
    protected void hideContent() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            View content = window.getDecorView().findViewById(android.R.id.content);
            if (content != null) {
                content.setVisibility(View.GONE);
            }
        }
    }
}
