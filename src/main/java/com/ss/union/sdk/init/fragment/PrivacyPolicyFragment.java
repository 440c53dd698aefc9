/*
 * Shows the privacy-policy dialog: the text has two tappable phrases that open web pages, plus
 * agree and deny buttons. Agreeing hides the body, sets agreeFinished and finishes the host
 * activity. onDestroy then reports acceptance and resumes SDK init. Without agreement it reports
 * rejection, unless a second deny tap already started exitApp. The first deny tap only shows a
 * warning toast. The second logs an event and ends the whole process once the tracker calls back.
 * Back presses are reported as handled, so the buttons are the intended way out.
 */
package com.ss.union.sdk.init.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.app.AbsFragment;
import com.ss.union.gamecommon.app.AppManager;
import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.SpanBuilder;
import com.ss.union.login.sdk.ApiConstants;
import com.ss.union.sdk.base.toast.Toaster;
import com.ss.union.sdk.init.InitActivity;
import com.ss.union.sdk.init.track.InitTracker;

public class PrivacyPolicyFragment extends AbsFragment implements FragmentCallbacks.BackHandler {
    private Activity activity;
    private View agreeButton;
    private View denyButton;
    private TextView policyText;
    private View contentView;
    private View bodyView;
    /**
     * Set on the second deny tap. After that, further deny taps do nothing and onDestroy skips the
     * rejection call.
     */
    private boolean denySecondTime = false;
    /**
     * True until the first deny tap, so that tap shows the warning toast instead of exiting.
     */
    private boolean showDenyWarning = true;
    /**
     * Set only in finishAfterAgree, and only when finish() is really called. onDestroy reads it to
     * choose between the accept and reject branches.
     */
    private boolean agreeFinished = false;
    /**
     * Static, so it is shared across instances. exitApp resets it to true after reading it, so a
     * false value set elsewhere affects only one exit.
     */
    public static boolean moveToBackOnExit = true;
    /**
     * -1 matches no Configuration orientation value, so the first orientation change always
     * reapplies the sizes.
     */
    private int lastOrientation = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getInstance().getIdentifier("layout", "lg_fragment_privacy_policy"), container, false);
        bodyView = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_privacy_policy_body"));
        contentView = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_privacy_policy_content"));
        policyText = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_privacy_policy_webView"));
        agreeButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_privacy_policy_agree"));
        denyButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_privacy_policy_deny"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the fragment is already detached, nothing is wired and the show event is not logged.
        activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        bindClickListeners();
        // Logged on every onActivityCreated, so a recreated fragment logs the show event again.
        InitTracker.getInstance().onEvent("Light_GAME", "privacy_show", "privacy_window_show");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Acceptance is reported here, on destroy, after agree has finished the activity, not at
        // click time.
        if (agreeFinished) {
            GameSdk.getInstance().onPrivacyAccepted();
            GameSdk.getInstance().resumeInit();
        } else if (!denySecondTime) {
            GameSdk.getInstance().onPrivacyRejected();
        }
    }

    private void bindClickListeners() {
        setupPolicyText();
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDenyClicked();
            }
        });
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitTracker.getInstance().onEvent("Light_GAME", "privacy_show", "click_agree");
                onAgreeClicked();
            }
        });
    }

    private void setupPolicyText() {
        String description = ResUtil.getInstance().getString("lg_privacy_policy_desc");
        String userAgreement = ResUtil.getInstance().getString("lg_privacy_policy_desc_user_agreement");
        String policy = ResUtil.getInstance().getString("lg_privacy_policy_desc_privacy_policy");
        // Only the first occurrence of each phrase is linked. For example, in "Read User Agreement
        // and Privacy Policy" with "User Agreement", start is 5 and end is 5 + 14 = 19, exclusive.
        int agreementStart = description.indexOf(userAgreement);
        int agreementEnd = agreementStart + userAgreement.length();
        int policyStart = description.indexOf(policy);
        int policyEnd = policyStart + policy.length();
        int colorDeep = Color.parseColor("#FF8A00");
        policyText.setText(SpanBuilder.from(description)
                .color(colorDeep, agreementStart, agreementEnd)
                .span(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openUserAgreement();
                    }

                    // An empty override keeps ClickableSpan's default link colour and underline
                    // from being applied, so the orange colour span alone styles the phrase.
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {

                    }
                }, agreementStart, agreementEnd)
                .color(colorDeep, policyStart, policyEnd)
                .span(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openPrivacyPolicy();
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {

                    }
                }, policyStart, policyEnd)
                .build());
        // A transparent highlight means a tap on a phrase shows no selection background.
        policyText.setHighlightColor(Color.parseColor("#00000000"));
        // Without a LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
        // methods.
        policyText.setMovementMethod(new LinkMovementMethod());
    }

    private void openPrivacyPolicy() {
        InitActivity.openWebPage(activity, ApiConstants.getPrivacyPolicyUrl());
    }

    private void openUserAgreement() {
        InitActivity.openWebPage(activity, ApiConstants.getUserAgreementUrl());
    }

    private void onDenyClicked() {
        if (showDenyWarning) {
            InitTracker.getInstance().onEvent("Light_GAME", "privacy_show", "click_disagree");
            InitTracker.getInstance().onEvent("Light_GAME", "confirm_show", "toast_show");
            showDenyWarning = false;
            Toaster.getInstance().show(ResUtil.getInstance().getString("lg_privacy_policy_waring_toast"));
        } else if (!denySecondTime) {
            denySecondTime = true;
            // exitApp runs from both tracker callbacks, so the event gets a chance to be sent
            // before the process ends, whether or not the send succeeds.
            InitTracker.getInstance().onEvent("Light_GAME", "privacy_show", "click_disagree_second", new InitTracker.Callback() {
                @Override
                public void onSuccess() {
                    exitApp();
                }

                @Override
                public void onFailure() {
                    exitApp();
                }
            });
        }
    }


    /**
     * Optionally sends the task to the back, closes every activity known to AppManager, then kills
     * the process. Any Throwable along the way is caught and ignored.
     */
    private void exitApp() {
        try {
            if (moveToBackOnExit) {
                activity.moveTaskToBack(true);
            }
            // Reset before the process ends, so that if the kill is caught and execution
            // continues, the next exit moves the task to the back again.
            moveToBackOnExit = true;
            AppManager.getInstance().finishAllActivities();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Throwable e) {

        }
    }

    private void onAgreeClicked() {
        // Reads the activity fresh instead of using the field, so a finishing or detached host
        // makes the tap a no-op.
        Activity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The dialog body disappears at once while the activity finishes.
        bodyView.setVisibility(View.GONE);

        finishAfterAgree();

    }

    private void finishAfterAgree() {
        Activity activity = getLifecycleActivity();
        if (activity != null && !activity.isFinishing()) {
            agreeFinished = true;
            activity.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sizes are reapplied only when the orientation really changes. The dimens are read from
        // the fragment's current resources.
        if (lastOrientation == newConfig.orientation) {
            return;
        }
        lastOrientation = newConfig.orientation;
        ViewGroup.MarginLayoutParams textParams = (ViewGroup.MarginLayoutParams) policyText.getLayoutParams();
        textParams.height = getResources().getDimensionPixelSize(ResUtil.getInstance().getIdentifier("dimen",
                "lg_privacy_policy_web_height"));
        policyText.setLayoutParams(textParams);

        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        contentParams.height = getResources().getDimensionPixelSize(ResUtil.getInstance().getIdentifier("dimen", "lg_privacy_policy_container_height"));
        contentParams.width = getResources().getDimensionPixelSize(ResUtil.getInstance().getIdentifier("dimen", "lg_privacy_policy_container_width"));
        contentView.setLayoutParams(contentParams);
    }


    @Override
    public boolean isBackHandled() {
        // Always true, so a back press never closes this screen.
        return true;
    }
}
