/*
 * Shows the captcha the server sent, together with an optional error line, inside a dialog. Submit
 * passes the typed text and the scene back through the callback. Refresh asks the caller to fetch
 * a new captcha, which the caller then pushes in with updateCaptcha. bindCaptcha copies the
 * current captcha and error into the views once they exist.
 */
package com.ss.union.login.sdk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ss.union.gamecommon.util.ResUtil;

/**
 * Asks for the captcha the server sent; refresh asks the caller for a new one.
 */
public class InputCaptchaFragment extends DialogFragment {
    /**
     * These are set only by newInstance and never stored in the arguments bundle, so an instance
     * the system recreates starts with them null.
     */
    private String captcha;
    private String errorMsg;
    private int scene;
    private Callback callback;
    private TextView captchaText;
    private TextView errorText;
    private EditText input;

    public interface Callback {
        /**
         * codeType receives the scene given to newInstance, so the caller can tell which flow the
         * captcha belongs to.
         */
        void onSubmit(String captcha, int codeType);

        void onRefresh();
    }

    public static InputCaptchaFragment newInstance(String captcha, int scene, Callback callback) {
        InputCaptchaFragment fragment = new InputCaptchaFragment();
        fragment.captcha = captcha;
        fragment.scene = scene;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResUtil res = ResUtil.getInstance();
        View view = inflater.inflate(res.getIdentifier("layout", "lg_dialog_captcha"), container, false);
        captchaText = view.findViewById(res.getIdentifier("id", "lg_captcha_code"));
        errorText = view.findViewById(res.getIdentifier("id", "lg_captcha_error"));
        input = view.findViewById(res.getIdentifier("id", "lg_captcha_input"));
        // Refresh only notifies the caller; the shown captcha does not change until updateCaptcha
        // is called.
        view.findViewById(res.getIdentifier("id", "lg_captcha_refresh")).setOnClickListener(v -> callback.onRefresh());
        view.findViewById(res.getIdentifier("id", "lg_captcha_submit")).setOnClickListener(
                v -> callback.onSubmit(input.getText().toString(), scene));
        bindCaptcha();
        return view;
    }

    /**
     * Safe to call before the view exists: the values are stored, and onCreateView shows them
     * later.
     */
    public void updateCaptcha(String captcha, String errorMsg) {
        this.captcha = captcha;
        this.errorMsg = errorMsg;
        bindCaptcha();
    }

    private void bindCaptcha() {
        // captchaText is null until onCreateView has run, and then bindCaptcha simply keeps the
        // values for later.
        if (captchaText != null) {
            captchaText.setText(captcha);
            errorText.setText(errorMsg);
            // A null or empty error text hides the error line completely instead of leaving a
            // blank gap.
            errorText.setVisibility(TextUtils.isEmpty(errorMsg) ? View.GONE : View.VISIBLE);
        }
    }
}
