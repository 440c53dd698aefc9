/*
 * Shows a confirmation screen with two buttons after the user declines the privacy policy. "Still
 * disagree" logs two events and shows the warning toast on every tap, and the screen stays open.
 * "Return" logs an event and pops the fragment back stack, going back to the fragment underneath.
 * The screen makes no accept, reject or exit calls itself.
 */
package com.ss.union.sdk.init.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.fragment.AbsMobileFragment;
import com.ss.union.login.sdk.util.EventTracker;

public class PrivacyPolicyWaringFragment extends AbsMobileFragment {

    /**
     * Captured in onActivityCreated and used as the context for the deny toast.
     */
    private Activity hostActivity;

    private View agreeButton;
    private View denyButton;
    private TextView descText;
    private View contentView;
    private int lastOrientation = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getInstance().getIdentifier("layout", "lg_fragment_privacy_policy_waring"), container, false);
        contentView = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_privacy_policy_waring_content"));
        descText = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_request_permission_waring_desc"));
        agreeButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_request_permission_waring_agree"));
        denyButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "lg_request_permission_waring_deny"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = getLifecycleActivity();
        // When detached, no listeners are bound, so neither button does anything.
        if (hostActivity == null) {
            return;
        }
        bindClickListeners();
    }

    private void bindClickListeners() {
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no tap counter, so each tap logs both events and shows the toast again.
                EventTracker.onEvent("Light_GAME", "confirm_show", "click_still_disagree");
                EventTracker.onEvent("Light_GAME", "confirm_show", "toast_show");

                AbsMobileFragment.showToast(hostActivity, Toast.LENGTH_SHORT, ResUtil.getInstance().getString("lg_privacy_policy_waring_toast"));
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent("Light_GAME", "confirm_show", "click_return_privacy");

                returnToPrivacyPolicy();
            }
        });
    }

    protected void returnToPrivacyPolicy() {
        try {
            // Pops only when the back stack has an entry; otherwise the tap does nothing. A null
            // activity or a fragment-manager failure throws, and the exception is printed and
            // ignored.
            if (getLifecycleActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getLifecycleActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (lastOrientation == newConfig.orientation) {
            return;
        }
        // The new orientation is only stored; nothing else is done with it.
        lastOrientation = newConfig.orientation;
    }

}
