package douyinauth;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Douyin's authorisation, a sign-in service that is not rebuilt here. It answers on
 * the main thread: with the Douyin app installed, an auth code for the account signed in there
 * ("account:nonce"; one account per process here); without it, the refusal -2.
 */
public class DouyinAuth {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    private static final String ACCOUNT = "dy" + UUID.randomUUID().toString().substring(0, 8);

    public interface Listener {
        void onAuthorized(String code);

        void onRefused(int code, String error);
    }

    public static void authorize(Activity activity, final Listener listener) {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final boolean authorized = installed;
        // This stub authorises at once with no consent screen, unlike Douyin, where the user
        // confirms in the Douyin app and may cancel.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (authorized) {
                listener.onAuthorized(ACCOUNT + ":" + UUID.randomUUID());
            } else {
                listener.onRefused(-2, "未安装抖音");
            }
        });
    }
}
