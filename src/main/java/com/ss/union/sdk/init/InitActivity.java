/*
 * Shows PrivacyPolicyFragment over the whole content area and lets that fragment consume the back
 * key. Also offers a static helper that opens a URL in another app.
 */
package com.ss.union.sdk.init;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.sdk.init.fragment.PrivacyPolicyFragment;

/**
 * Hosts the privacy window that init opens.
 */
public class InitActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy. commitNow puts it in place before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PrivacyPolicyFragment()).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The activity stays open only when the fragment implements BackHandler and answers true.
        if (top instanceof FragmentCallbacks.BackHandler && ((FragmentCallbacks.BackHandler) top).isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }

    public static void openWebPage(Activity activity, String url) {
        // Throws ActivityNotFoundException when no app can view the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
