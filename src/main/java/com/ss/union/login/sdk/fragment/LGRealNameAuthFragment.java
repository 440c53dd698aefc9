/*
 * Collects a real name and ID card number, checks the number's shape locally, and submits it as a
 * device request for visitors or an account request for logged-in users. Responses come back
 * through a MessageHandler into handleMsg: what 3 starts a submit, 10 carries a success and 11 a
 * failure. A successful auth is saved, then an anti-addiction query decides whether to finish the
 * activity, call the external callback, or reopen MobileActivity with a follow-up code. Closing
 * the window or server code 40001 goes through finishWithResult instead. The resultHandled flag
 * marks a deliberate exit; if it is still false in onDestroy, the real-name screen is launched
 * again.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bytedance.applog.AppLog;
import com.ss.union.game.sdk.GameConfig;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.gamecommon.util.LogUtils;
import com.ss.union.gamecommon.util.MessageHandler;
import com.ss.union.gamecommon.util.NetworkUtil;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.StringUtil;
import com.ss.union.login.sdk.LGException;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.util.EventTracker;
import com.ss.union.login.sdk.callback.LGRealNameAuthCallback;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.model.User;
import com.ss.union.login.sdk.module.user.UserHelper;
import com.ss.union.login.sdk.module.user.UserCallbacks;
import com.ss.union.sdk.article.base.AccountManager;
import com.ss.union.sdk.base.dialog.DialogUtils;
import com.ss.union.sdk.base.toast.Toaster;
import com.ss.union.sdk.realname.RealNameManager;
import com.ss.union.sdk.realname.RealNameTimeUtil;
import com.ss.union.sdk.realname.model.AccountAntiAddiInfo;
import com.ss.union.sdk.realname.model.DeviceRealNameInfo;
import com.ss.union.sdk.realname.request.AccountAuthRequest;
import com.ss.union.sdk.realname.request.AuthResult;
import com.ss.union.sdk.realname.request.DeviceAuthRequest;
import com.ss.union.sdk.realname.request.RealNameQuery;
import com.ss.union.sdk.realname.report.RealNameReporter;
import com.ss.union.sdk.realname.network.RealNameRequester;
import com.ss.union.sdk.views.LGFormattedEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements FragmentCallbacks.Listener so the MessageHandler built in initData can hand responses
 * to handleMsg.
 */
public class LGRealNameAuthFragment extends AbsMobileFragment implements FragmentCallbacks.Listener {
    private static final String TAG = "RealNameAuthFragment";
    private static final String KEY_SHOW_BACK_BUTTON = "show_back_btn";
    /**
     * Values of realNameType, read from the "real_name_type" argument. They choose the prompt in
     * setMessageText and the follow-up route after a result. 100 is the default only when
     * arguments exist; with no arguments the field stays 0, which matches none of these constants.
     */
    private static final int REAL_NAME_TYPE_FIRST_AFTER_LOGIN = 100;
    private static final int REAL_NAME_TYPE_CREATE_FAILED = 101;
    private static final int REAL_NAME_TYPE_TOURIST_MODE = 102;
    private static final int REAL_NAME_TYPE_CREATE_VISITOR_FAILED = 103;
    private static final int REAL_NAME_TYPE_VISITOR_ANTI_ADDICTION = 104;
    private static final int REAL_NAME_TYPE_TEENAGER_FREE_ALERT = 105;
    private static final int REAL_NAME_TYPE_TEENAGER_PASS_NO_PAY = 106;
    private static final int REAL_NAME_TYPE_TEENAGER_PASS_PAY_ALLOWED = 107;
    private static final int REAL_NAME_TYPE_OPEN_REAL_NAME_AUTH = 108;

    LinearLayout contentLayout;
    ImageView closeButton;
    ImageView nameDeleteButton;
    ImageView cardDeleteButton;
    EditText nameEdit;
    LGFormattedEditText cardEdit;
    TextView cardErrorText;
    TextView nameErrorText;
    TextView nextText;
    ProgressBar loadingBar;
    FrameLayout submitLayout;
    TextView messageText;
    ImageView backButton;

    /**
     * Both flags start true, so submit stays disabled until a name is typed and the card number
     * passes the checks in the card text watcher.
     */
    boolean nameEmpty = true;
    boolean cardInvalid = true;
    /**
     * Set only for non-visitors. Whether it is null is what isVisitor, handleAntiAddiResult and
     * handleAntiAddiInfo use to choose the device path or the account path.
     */
    private User user;
    private MessageHandler handler;
    /**
     * Loaded for visitors in initData and replaced by updateDeviceRealNameInfo. handleAntiAddiInfo
     * reads it whenever user is null.
     */
    private DeviceRealNameInfo deviceInfo;
    private Bundle arguments;
    private boolean fromLogin;
    private boolean showBackButton;
    /**
     * True once the screen is left on purpose (close, submit, back, finishActivity, error 40001).
     * onDestroy relaunches the screen only while it is false, then resets it.
     */
    private boolean resultHandled;

    private int realNameType;

    /**
     * A null bundle leaves the fragment without arguments, so initData keeps the field defaults:
     * fromLogin false, realNameType 0 and no back button.
     */
    public static LGRealNameAuthFragment newInstance(Bundle arguments) {
        LGRealNameAuthFragment fragment = new LGRealNameAuthFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * Reads the launch options, then picks visitor or account state. The handler is created last,
     * so it exists before any view or click can send a message.
     */
    private void initData() {
        try {
            //获取传参
            arguments = getArguments();
            if (arguments != null) {
                fromLogin = arguments.getBoolean("from_login");
                realNameType = arguments.getInt("real_name_type", 100);
                showBackButton = arguments.getBoolean(KEY_SHOW_BACK_BUTTON, false);
            }
            // preferences is not declared here; it is filled from GameSdk only when the base class
            // has not already set it.
            if (preferences == null) {
                preferences = GameSdk.getInstance().getPreferences();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exactly one of deviceInfo and user is assigned here; the other stays null for the
        // fragment's life, unless updateDeviceRealNameInfo later replaces deviceInfo.
        if (AccountManager.getInstance().isVisitor()) {
            //游客读取设备实名信息
            deviceInfo = RealNameManager.getInstance().getDeviceRealNameInfo();
        } else {
            //非游客读取当前用户
            user = AccountManager.getInstance().getCurrentUser();
        }
        handler = new MessageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by resource name through ResUtil at run time, so the
        // names must match the packaged resources.
        View view = inflater.inflate(ResUtil.getInstance().getIdentifier("layout", "lg_real_name_authentication"), container, false);
        contentLayout = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_rl_ll"));
        closeButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_rl_close"));
        nameDeleteButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_name_del_iv"));
        cardDeleteButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_card_del_iv"));
        nameEdit = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_rl_name_et"));
        cardEdit = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_rl_card_et"));
        cardErrorText = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_card_error_tv"));
        nameErrorText = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_name_error_tv"));
        nextText = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_rl_next"));
        loadingBar = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_rl_loading"));
        submitLayout = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_submit_fl"));
        messageText = view.findViewById(ResUtil.getInstance().getIdentifier("id", "real_name_msg_tv"));
        backButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_real_name_iv_back"));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clearing a field fires its text watcher, which hides the delete button and recomputes
        // the submit state.
        nameDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameEdit != null) {
                    nameEdit.setText("");
                }
            }
        });
        cardDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardEdit != null) {
                    cardEdit.setText("");
                }
            }
        });

        // Runs before the watchers are attached; with both flags still true it disables submit.
        updateSubmitState();
        // Mode 2 also sets cardInvalid to false, but submit is not recomputed here. The next text
        // change re-runs validation and updateSubmitState.
        cardEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardError(2, null);
                }
            }
        });
        cardEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e(TAG, "afterTextChanged: ");
                // Validation uses getRealText, the same value that handleMsg later submits, not
                // the displayed text.
                String text = cardEdit.getRealText();
                if (text != null) {
                    int length = text.length();
                    if (length > 0) {
                        // Only lengths 15 and 18 are matched against the ID pattern, and only
                        // lengths above 18 are flagged as too long. Lengths 1 to 14, 16 and 17
                        // mark the number invalid without a message, so submit stays off.
                        cardInvalid = true;
                        // Example: "123456789012345678" has length 18, so it is tested by
                        // isValidIdCard and clears the error. "12345" has length 5 and stays
                        // invalid with no message. Twenty digits show the too-long message.
                        if (length >= 15) {
                            if (length == 15 || length == 18) {
                                if (!isValidIdCard(text)) {
                                    //身份证格式不正确
                                    showCardError(1, "填写格式不正确");
                                } else {
                                    showCardError(2, null);
                                }
                            } else if (length > 18) {
                                //身份证长度超过18
                                showCardError(1, "身份证长度不能超过18位！");
                            }
                        }
                        if (cardDeleteButton != null) {
                            if (cardDeleteButton.getVisibility() == View.GONE) {
                                cardDeleteButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    showCardError(2, null);
                    if (cardDeleteButton != null) {
                        if (cardDeleteButton.getVisibility() == View.VISIBLE) {
                            cardDeleteButton.setVisibility(View.GONE);
                        }
                    }
                }
                updateSubmitState();
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text counts as a name, with no trimming, so a single space clears
                // nameEmpty.
                if (s != null && s.length() > 0) {
                    if (nameDeleteButton != null) {
                        if (nameDeleteButton.getVisibility() == View.GONE) {
                            nameDeleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                    nameEmpty = false;
                } else {
                    if (nameDeleteButton != null) {
                        if (nameDeleteButton.getVisibility() == View.VISIBLE) {
                            nameDeleteButton.setVisibility(View.GONE);
                        }
                    }
                    nameEmpty = true;
                }
                updateSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // The flag is set before finishing so onDestroy does not relaunch. -1004 is the cancel
        // code that getErrorMessage maps. The close report is sent after the result handling has
        // started.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultHandled = true;
                finishWithResult(-1004);
                RealNameReporter.reportCloseClick(realNameType);
            }
        });
        // With no network the click only shows a toast and leaves resultHandled unchanged.
        // Otherwise it marks the screen handled and posts what 3, so the request starts from
        // handleMsg.
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtil.isNetworkAvailable(getLifecycleActivity())) {
                    Toaster.getInstance().show(ResUtil.getInstance().getString("lg_common_net_work_unavailable"));
                    return;
                }
                resultHandled = true;
                handler.sendEmptyMessage(3);
            }
        });
        // See shouldShowCloseButton for how visitor config, the source page and the explicit flag
        // combine.
        if (shouldShowCloseButton()) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        setMessageText();
        // Reported only when real-name is enabled. Logged-in users are split into active (type
        // 108) and passive windows; a user who is not logged in gets the non-tourist window event.
        if (AccountManager.getInstance().isRealNameEnabled()) {
            boolean isOpenRealNameAuth = realNameType == REAL_NAME_TYPE_OPEN_REAL_NAME_AUTH;
            if (AccountManager.getInstance().isLoggedIn()) {
                RealNameReporter.reportWindow(isOpenRealNameAuth ? "realname_window_login_zhudong" : "realname_window_login_beidong");
            } else {
                RealNameReporter.reportWindow("realname_window_login_nontourist");
            }
        }
        // Back replaces this fragment with a new one built from the same arguments. resultHandled
        // is set first so this instance's onDestroy does not relaunch the screen.
        backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultHandled = true;
                replaceFragment(newInstance(getArguments()));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 根据实名类型设置提示文案
     */
    private void setMessageText() {
        if (realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_TOURIST_MODE) {
            messageText.setText(ResUtil.getInstance().getIdentifier("string", "lg_tt_ss_real_name_msg_visitor"));
        } else {
            if (realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_FIRST_AFTER_LOGIN
                    || realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_CREATE_FAILED) {
                messageText.setText(ResUtil.getInstance().getIdentifier("string", "lg_tt_ss_real_name_after_login"));
            } else if (realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_CREATE_VISITOR_FAILED) {
                messageText.setText(ResUtil.getInstance().getIdentifier("string", "lg_tt_ss_real_name_msg_create_visitor_fail"));
            } else if (realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_VISITOR_ANTI_ADDICTION) {
                messageText.setText(ResUtil.getInstance().getIdentifier("string", "lg_tt_ss_real_name_msg_visitor_anti_addi"));
            } else if (realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_TEENAGER_FREE_ALERT
                    || realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_TEENAGER_PASS_NO_PAY
                    || realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_TEENAGER_PASS_PAY_ALLOWED) {
                messageText.setText(ResUtil.getInstance().getIdentifier("string", "lg_tt_ss_real_name_msg_teenager_anti_add"));
            } else if (realNameType == LGRealNameAuthFragment.REAL_NAME_TYPE_OPEN_REAL_NAME_AUTH) {
                messageText.setText(ResUtil.getInstance().getIdentifier("string", "lg_tt_ss_real_name_msg_outer"));
            }
        }
    }

    /**
     * 是否显示关闭按钮
     */
    private boolean shouldShowCloseButton() {
        boolean enabled;
        if (AccountManager.getInstance().isVisitor()) {
            //游客
            enabled = GameConfig.getInstance().isDeviceRealNameEnabled();
        } else {
            //非游客
            enabled = GameConfig.getInstance().isAccountRealNameEnabled();
        }
        if (arguments == null) {
            return enabled;
        }
        String fromPage = arguments.getString("key_page_from", "");
        // On the login selection page, only the explicit flag can show the button; config alone
        // cannot.
        if ("page_from_login_real_name_select".equals(fromPage) && !arguments.getBoolean("key_real_name_show_close_btn")) {
            return false;
        }
        return arguments.getBoolean("key_real_name_show_close_btn") || enabled;
    }

    /**
     * The failure or cancel exit. It records an "unnamed" event and, for login flows, copies the
     * login result into the activity result. If UserHelper asks for confirmation, setResult and
     * the follow-up wait for the dialog while the form is hidden. Nothing happens, not even the
     * event, once the fragment is detached.
     */
    private void finishWithResult(final int resultCode) {
        final FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("realname_status", "unnamed");
        EventTracker.onEvent("ohayoo_sdk_realname", param);

        final Intent intent = new Intent();
        if (fromLogin) {
            if (arguments != null) {
                intent.putExtra("result_code", arguments.getString("result_code", "login"));
                intent.putExtra("error_code", arguments.getInt("error_code", 0));
                intent.putExtra("user", (Parcelable) arguments.getParcelable("user"));
            }
            // Read back from the intent, not from the field, so it is the parcelable passed in the
            // arguments and is null when none was given.
            User user = intent.getParcelableExtra("user");
            if (UserHelper.AccountUtil.shouldConfirm(user)) {
                DialogUtils.ConfirmDialogUtil.show(activity, UserHelper.AccountUtil.getConfirmMessage(arguments != null ? arguments.getString("result_code", "login") : ""), new UserCallbacks.AccountCallback() {
                    @Override
                    public void onConfirm() {
                        activity.setResult(Activity.RESULT_OK, intent);
                        handleAntiAddiResult(resultCode, activity, intent);
                    }
                });
                hideContent();
                return;
            }
            activity.setResult(Activity.RESULT_OK, intent);
        }
        handleAntiAddiResult(resultCode, activity, intent);
    }

    /**
     * Stores the error on RealNameManager first, then routes. Type 108 fails the external
     * callback. Type 103 reopens MobileActivity with code 205 and error_code 50000. Visitors and
     * accounts go through their anti-addiction handling or a teenager screen. Any case without its
     * own return finishes the activity.
     */
    private void handleAntiAddiResult(int resultCode, FragmentActivity activity, Intent intent) {
        RealNameManager.getInstance().setError(resultCode, getErrorMessage(resultCode));
        //关闭实名认证窗口,走自己的回调，后面的操作也不用走了
        if (realNameType == REAL_NAME_TYPE_OPEN_REAL_NAME_AUTH) {
            LGRealNameAuthCallback callback = RealNameManager.getInstance().getCallback();
            if (callback != null) {
                callback.onFail(new LGException(resultCode, getErrorMessage(resultCode)));
            }
            // The callback is cleared after one call so a later result cannot reach it again.
            RealNameManager.getInstance().setCallback(null);
            finishActivity(activity);
            return;
        }
        if (realNameType == REAL_NAME_TYPE_CREATE_VISITOR_FAILED) {
            intent.putExtra("error_code", 50000);
            activity.setResult(Activity.RESULT_OK, intent);
            MobileActivity.start(getLifecycleActivity(), 205);
            return;
        }
        if (user == null) {
            //游客模式
            LogUtils.debug(TAG, "realname fragment -> handleDeviceAntiAddi()");
            if (GameConfig.getInstance().isDeviceAntiAddiEnabled()) {
                //防沉迷
                LogUtils.debug(TAG, "handleDeviceAntiAddi()");
                // After the device result is recorded, control falls through to finishActivity.
                RealNameManager.getInstance().setDeviceRealNameResult(false, false);
            } else {
                if (realNameType == REAL_NAME_TYPE_TEENAGER_FREE_ALERT
                        || realNameType == REAL_NAME_TYPE_TEENAGER_PASS_PAY_ALLOWED) {
                    // The second argument is true only for PASS_PAY_ALLOWED; FREE_ALERT passes
                    // false.
                    RealNameManager.getInstance().getDeviceAntiAddiHandler().show(getLifecycleActivity(), realNameType == REAL_NAME_TYPE_TEENAGER_PASS_PAY_ALLOWED, false);
                    return;
                }
            }
        } else {
            LogUtils.debug(TAG, "realname fragment -> handleAccountAntiAddi()");
            // 防沉迷
            if (GameConfig.getInstance().isAccountAntiAddiEnabled()) {
                RealNameManager.getInstance().startAccountAntiAddi();
            } else {
                if (realNameType == REAL_NAME_TYPE_VISITOR_ANTI_ADDICTION) {
                    MobileActivity.start(getLifecycleActivity(), 206);
                    return;
                } else if (realNameType == REAL_NAME_TYPE_TEENAGER_FREE_ALERT) {
                    AccountAntiAddiInfo info = RealNameManager.getInstance().getAccountAntiAddiInfo();
                    // Minors get code 203 and everyone else 204, using the cached account
                    // anti-addiction info.
                    MobileActivity.start(getLifecycleActivity(), info.isMinor ? 203 : 204);
                    return;
                } else if (realNameType == REAL_NAME_TYPE_TEENAGER_PASS_PAY_ALLOWED) {
                    MobileActivity.start(getLifecycleActivity(), 202);
                    return;
                } else if (realNameType == REAL_NAME_TYPE_TEENAGER_PASS_NO_PAY) {
                    MobileActivity.start(getLifecycleActivity(), 201);
                    return;
                }
            }
        }
        finishActivity(activity);
    }

    /**
     * The success exit. It persists and reports the result, and for login flows copies the login
     * result and the updated user into the activity result. As in finishWithResult, a required
     * confirmation dialog delays setResult and the follow-up until it is confirmed.
     */
    private void saveRealNameResult(final boolean isIdentifyValidated, final boolean isAdult) {
        //记录是否实名
        RealNameManager.getInstance().updateRealNameResult(isIdentifyValidated, isAdult);
        RealNameReporter.reportResult(true, realNameType, 0);
        if (isIdentifyValidated) {
            RealNameReporter.reportAdultStatus(isAdult ? "adult" : "minor");
        }
        final FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent();
        if (fromLogin) {
            if (arguments != null) {
                intent.putExtra("result_code", arguments.getString("result_code", "login"));
                intent.putExtra("error_code", arguments.getInt("error_code", 0));
                intent.putExtra("error_msg", arguments.getString("error_msg", "成功"));
            }
            // For visitors the field is null, so the intent carries no user and shouldConfirm
            // receives null.
            if (user != null) {
                user.is_identify_validated = isIdentifyValidated;
                user.is_adult = isAdult;
                intent.putExtra("user", user);
            }
            if (UserHelper.AccountUtil.shouldConfirm(user)) {
                DialogUtils.ConfirmDialogUtil.show(activity, UserHelper.AccountUtil.getConfirmMessage(arguments != null ? arguments.getString("result_code", "login") : ""), new UserCallbacks.AccountCallback() {
                    @Override
                    public void onConfirm() {
                        activity.setResult(Activity.RESULT_OK, intent);
                        // 执行实名结果逻辑
                        finishWithRealNameResult(isIdentifyValidated, isAdult, activity);
                    }
                });
                hideContent();
                return;
            }
            activity.setResult(Activity.RESULT_OK, intent);
        }
        finishWithRealNameResult(isIdentifyValidated, isAdult, activity);
    }

    /**
     * 根据实名结果结束页面或查询防沉迷信息
     */
    private void finishWithRealNameResult(boolean isIdentifyValidated, boolean isAdult, FragmentActivity activity) {
        //成年人标记防沉迷检测通过
        if (isIdentifyValidated && isAdult) {
            RealNameManager.getInstance().onAntiAddiPassed();
        }
        //关闭实名认证窗口,走自己的回调，后面的操作也不用走了
        if (realNameType == REAL_NAME_TYPE_OPEN_REAL_NAME_AUTH) {
            LGRealNameAuthCallback callback = RealNameManager.getInstance().getCallback();
            if (callback != null) {
                callback.onSuccess(isIdentifyValidated, isAdult);
            }
            RealNameManager.getInstance().setCallback(null);
            finishActivity(activity);
            return;
        }

        if (isIdentifyValidated && isAdult) {
            finishActivity(activity);
            return;
        }
        if (user != null) {
            user.is_identify_validated = isIdentifyValidated;
            user.is_adult = isAdult;
            AccountManager.getInstance().updateUser(user, true);
            // Accounts whose login type is guest also get their device record rewritten with the
            // same result.
            if (LoginRequest.LoginType.LOGIN_TYPE_GUEST.getValue().equals(user.login_type)) {
                updateDeviceRealNameInfo(isIdentifyValidated, isAdult);
            }
            LogUtils.debug(TAG, "realname fragment -> handleAccountAntiAddi()");
        }
        // The reply arrives as what 10, handled by handleRealNameInfo, or as what 11, handled by
        // handleAccountRealNameInfo.
        getAntiAddictionInfo();
    }

    private void handleRealNameInfo(RealNameQuery query) {
        handleAntiAddiInfo(query.isAntiEnabled(), query.birthTime, query.limitTime, query.isMinor);
    }

    /**
     * On a failed query, the enabled flag, limit and minor status come from the cached account
     * info, but birthTime is still read from the query.
     */
    private void handleAccountRealNameInfo(RealNameQuery query) {
        AccountAntiAddiInfo info = RealNameManager.getInstance().getAccountAntiAddiInfo();
        handleAntiAddiInfo(info.isAntiEnabled(), query.birthTime, info.limitTime, info.isMinor);
    }

    /**
     * Disabled anti-addiction passes and finishes. Otherwise birthTime is multiplied by 1000
     * before conversion, so it is treated as seconds. When both limitTime and birthDay are
     * non-zero, handling passes to the device result or account anti-addiction and then finishes.
     * Otherwise a missing birthday opens code 201 if validated, else 202; a non-adult opens 203 if
     * minor, else 204; an adult finishes.
     */
    private void handleAntiAddiInfo(boolean isAntiEnabled, long birthTime, long limitTime, boolean isMinor) {
        if (!isAntiEnabled) {
            LogUtils.debug(TAG, "handleAntiAddiInfo() antiEnable：" + isAntiEnabled);
            RealNameManager.getInstance().onAntiAddiPassed();
            finishActivity(getLifecycleActivity());
            return;
        }
        // 不关闭防沉迷时
        long birthDay = RealNameTimeUtil.toTimestamp(birthTime * 1000);
        if (limitTime != 0 && birthDay != 0) {
            if (user == null) {
                RealNameManager.getInstance().setDeviceRealNameResult(deviceInfo.isIdentifyValidated, deviceInfo.isAdult);
            } else {
                RealNameManager.getInstance().startAccountAntiAddi();
            }
        } else {
            if (user == null) {
                if (birthDay == 0) {
                    MobileActivity.start(getLifecycleActivity(),
                            deviceInfo.isIdentifyValidated ? 201 : 202);
                    return;
                }
                if (!deviceInfo.isAdult) {
                    MobileActivity.start(getLifecycleActivity(),
                            isMinor ? 203 : 204);
                    return;
                }
            } else {
                if (birthDay == 0) {
                    MobileActivity.start(getLifecycleActivity(),
                            user.is_identify_validated ? 201 : 202);
                    return;
                }
                if (!user.is_adult) {
                    MobileActivity.start(getLifecycleActivity(),
                            isMinor ? 203 : 204);
                    return;
                }
            }
        }
        finishActivity(getLifecycleActivity());
    }

    /**
     * Skips finishing when the activity is null or already finishing, but sets resultHandled in
     * every case so onDestroy does not relaunch.
     */
    private void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        this.resultHandled = true;
    }

    /**
     * Builds a fresh record keyed by the device id from AppLog, keeps it in deviceInfo and saves
     * it through RealNameManager.
     */
    private void updateDeviceRealNameInfo(boolean isIdentifyValidated, boolean isAdult) {
        deviceInfo = new DeviceRealNameInfo();
        deviceInfo.did = AppLog.getDid();
        deviceInfo.isIdentifyValidated = isIdentifyValidated;
        deviceInfo.isAdult = isAdult;
        LogUtils.debug(TAG, "updateDeviceRealNameInfo() " + deviceInfo.toJsonObject().toString());
        RealNameManager.getInstance().saveDeviceRealNameInfo(deviceInfo);
    }


    /**
     * Both the raw field text and the two flags must pass. Enabled state is set on both the
     * container and its label, and only when submitLayout exists.
     */
    private void updateSubmitState() {
        if (TextUtils.isEmpty(nameEdit.getText().toString()) || TextUtils.isEmpty(cardEdit.getText().toString())
                || nameEmpty || cardInvalid) {
            if (submitLayout != null) {
                submitLayout.setEnabled(false);
                nextText.setEnabled(false);
            }

        } else {
            if (submitLayout != null) {
                submitLayout.setEnabled(true);
                nextText.setEnabled(true);
            }
        }
    }

    /**
     * Mode 1 shows the message only when it is non-empty, but always sets the error background and
     * cardInvalid. Mode 2 hides the message and clears cardInvalid. Any other mode changes
     * nothing. Nothing happens before the views are bound.
     */
    private void showCardError(int mode, String errorMsg) {
        if (cardEdit == null || cardErrorText == null) {
            return;
        }
        switch (mode) {
            case 1:
                if (!StringUtil.isEmpty(errorMsg)) {
                    cardErrorText.setVisibility(View.VISIBLE);
                    cardErrorText.setText(errorMsg);
                }
                cardEdit.setBackgroundResource(ResUtil.getInstance().getIdentifier("drawable", "lg_rl_input_error"));
                cardInvalid = true;
                break;
            case 2:
                if (cardErrorText.getVisibility() == View.VISIBLE) {
                    cardErrorText.setVisibility(View.GONE);
                }
                cardEdit.setBackgroundResource(ResUtil.getInstance().getIdentifier("drawable", "selector_real_name_input"));
                cardInvalid = false;
                break;
        }
    }


    @Override
    public boolean supportsBackPress() {
        return true;
    }


    @Override
    protected void onBackClick() {
        super.onBackClick();
    }


    @Override
    protected void onThemeChanged() {
    }

    /**
     * Messages that arrive after the fragment is detached are dropped. The order of case labels
     * does not matter in a Java switch, so what 11 is still matched even though it comes after
     * default.
     */
    @Override
    public void handleMsg(Message msg) {
        if (getLifecycleActivity() == null) {
            return;
        }
        switch (msg.what) {
            // Shows the spinner in place of the label and hides the keyboard, then sends a device
            // request when user is null and an account request otherwise.
            case 3:
                loadingBar.setVisibility(View.VISIBLE);
                nextText.setVisibility(View.GONE);
                hideSoftInput(getLifecycleActivity());
                String name = nameEdit.getText().toString();
                String id = cardEdit.getRealText();
                if (isVisitor()) {
                    deviceRealNameAuth(id, name);
                } else {
                    accountRealNameAuth(id, name);
                }
                Map<String, String> param = new HashMap<>();
                param.put("realname_click", "realname_submit");
                EventTracker.onEvent("ohayoo_sdk_realname", param);
                break;
            case 10:
                // The request object itself comes back as msg.obj, so its class tells a device
                // auth from an account auth. Account requests are only sent when user is non-null,
                // so the account branch can write to it.
                if (msg.obj instanceof AuthResult) {
                    loadingBar.setVisibility(View.GONE);
                    nextText.setVisibility(View.VISIBLE);
                    AuthResult result = (AuthResult) msg.obj;
                    if (msg.obj instanceof DeviceAuthRequest) {
                        updateDeviceRealNameInfo(result.isIdentifyValidated, result.isAdult);
                    } else if (msg.obj instanceof AccountAuthRequest) {
                        user.is_identify_validated = result.isIdentifyValidated;
                        user.is_adult = result.isAdult;
                        AccountManager.getInstance().updateUser(user, true);
                    }
                    saveRealNameResult(result.isIdentifyValidated, result.isAdult);
                } else if (msg.obj instanceof RealNameQuery) {
                    handleRealNameInfo((RealNameQuery) msg.obj);
                }
                break;
            default:
                break;
            case 11:
                // A failed auth request goes to handleSubmitFail. A failed anti-addiction query
                // falls back to the cached account info.
                if (msg.obj instanceof DeviceAuthRequest || msg.obj instanceof AccountAuthRequest) {
                    handleSubmitFail(((AuthResult) msg.obj).errorCode, ((AuthResult) msg.obj).errorMessage);
                } else if (msg.obj instanceof RealNameQuery) {
                    handleAccountRealNameInfo((RealNameQuery) msg.obj);
                }
                break;
        }
    }

    private boolean isVisitor() {
        return user == null;
    }

    /**
     * 实名认证提交失败处理
     */
    private void handleSubmitFail(int errorCode, String errorMessage) {
        RealNameReporter.reportResult(false, realNameType, errorCode);
        RealNameReporter.reportErrorCode(errorCode + "");
        loadingBar.setVisibility(View.GONE);
        cardErrorText.setVisibility(View.VISIBLE);
        nextText.setVisibility(View.VISIBLE);
        if (!NetworkUtil.isNetworkAvailable(getLifecycleActivity())) {
            cardErrorText.setText(ResUtil.getInstance().getString("game_sdk_network_error_tips"));
        } else if (errorCode == -18) {
            cardErrorText.setText(ResUtil.getInstance().getString("lg_common_net_work_unavailable"));
            Toaster.getInstance().showByKey("lg_common_net_work_unavailable");
        }

        // Only 40001 closes the window. Otherwise the screen stays, and going away relaunches it.
        resultHandled = errorCode == 40001;
        //无法实名关闭实名窗口
        if (errorCode == 40001) {
            // 40001 leaves through the failure exit, so getErrorMessage's text for that code is
            // recorded on RealNameManager.
            finishWithResult(errorCode);
        } else if (errorCode == 40002 || errorCode == 40003 || errorCode == 41000 || errorCode == 6) {
            cardErrorText.setText(errorMessage);
        }
        Log.d(TAG, "submit fail: error_code =" + errorCode + "--errorMsg = " + errorMessage);
    }

    /**
     * 账号实名
     */
    private void accountRealNameAuth(String id, String name) {
        LogUtils.debug(TAG, "accountRealNameAuth()");
        AccountAuthRequest auth = new AccountAuthRequest();
        auth.openId = user.open_id;
        auth.token = user.token;
        auth.idCard = id;
        auth.realName = name;
        new RealNameRequester(getContext()).request(handler, auth);
    }

    /**
     * 设备实名
     */
    private void deviceRealNameAuth(String id, String name) {
        LogUtils.debug(TAG, "deviceRealNameAuth()");
        DeviceAuthRequest auth = new DeviceAuthRequest();
        auth.idCard = id;
        auth.realName = name;
        new RealNameRequester(getContext()).request(handler, auth);
    }

    @Override
    protected void onCaptchaInput(String captcha, int codeType) {
    }

    /**
     * Reads the current user from AccountManager again rather than the field. The ACCOUNT type is
     * used only when that user is logged in; otherwise the query is a DEVICE query.
     */
    protected void getAntiAddictionInfo() {
        LogUtils.debug(TAG, "getAntiAddictionInfo()");
        RealNameQuery query = new RealNameQuery();
        User user = AccountManager.getInstance().getCurrentUser();
        //游客为null
        if (user != null && user.mIsLogin) {
            //非游客
            query.token = user.token;
            query.openId = user.open_id;
            query.type = RealNameQuery.Type.ACCOUNT;
        } else {
            query.type = RealNameQuery.Type.DEVICE;
        }
        RealNameRequester requester = new RealNameRequester(getLifecycleActivity());
        requester.request(handler, query);
    }

    @Override
    protected ViewGroup getScrollContainer() {
        return contentLayout;
    }

    /**
     * The context is used only to get the service; the window token always comes from the attached
     * activity's decor view.
     */
    public void hideSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getLifecycleActivity().getWindow()
                    .getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Upper-casing lets a trailing lowercase x pass. Only the shape is checked: 15 digits, or 17
     * digits followed by a digit or X. For example, "11010119900101123x" matches.
     */
    public static boolean isValidIdCard(String id) {
        //15位或18位身份证
        return id.toUpperCase().matches("(^\\d{15}$)|(^\\d{17}([0-9]|X)$)");
    }

    /**
     * If the screen was not left on purpose and is still attached, MobileActivity is relaunched
     * with the same user, arguments, close-button choice and type. Any exception from the relaunch
     * is swallowed, and the flag is reset afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //未主动结束页面时重新启动MobileActivity
        if (!resultHandled && getLifecycleActivity() != null) {
            try {
                MobileActivity.startWithArguments(getLifecycleActivity().getApplication(), MobileActivity.CODE_REAL_NAME, user, fromLogin, arguments, shouldShowCloseButton(), realNameType);
            } catch (Exception e) {

            }
        }
        this.resultHandled = false;
    }

    /**
     * True for types 103 to 107; false for 100 to 102, for 108 and for any other value.
     */
    public static boolean isAntiAddictionCode(int realNameType) {
        return REAL_NAME_TYPE_TEENAGER_FREE_ALERT == realNameType || REAL_NAME_TYPE_TEENAGER_PASS_NO_PAY == realNameType || REAL_NAME_TYPE_TEENAGER_PASS_PAY_ALLOWED == realNameType || REAL_NAME_TYPE_VISITOR_ANTI_ADDICTION == realNameType || REAL_NAME_TYPE_CREATE_VISITOR_FAILED == realNameType;
    }

    /**
     * Used by handleAntiAddiResult both for RealNameManager.setError and for the LGException
     * passed to the external callback. Any unlisted code, including 41000 and -18, gets the
     * generic server-error text.
     */
    public static String getErrorMessage(int errorCode) {
        if (errorCode == -1004) {
            return "取消实名认证";
        } else if (errorCode == 4) {
            return "参数错误";
        } else if (errorCode == 10002) {
            return "自动登录token不合法";
        }
        switch (errorCode) {
            case 40000:
                return "不能对游客帐号进行实名";
            case 40001:
                return "该帐号已经完成实名认证";
            case 40002:
                return "身份证号不合法";
            case 40003:
                return "实名认证失败";
            default:
                return "服务器出错,请稍后重试";
        }
    }

}
