package com.ss.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bytedance.sdk.account.platform.api.IOnekeyLoginService;
import com.bytedance.sdk.account.platform.base.AuthorizeCallback;
import com.bytedance.sdk.account.platform.base.OnekeyLoginErrorResponse;
import com.bytedance.sdk.account.platform.onekey.OnekeyLoginConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a game using the SDK writes, run on a Robolectric device: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed, with the permissions the SDK's manifest asks for granted.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device: a China Mobile SIM and its line, as the phone reports them.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setLine1Number("13812345678");

        // Carrier one-key login.
        IOnekeyLoginService onekey = new OnekeyLoginConfig(
                new OnekeyLoginConfig.CMSettingConfig("my-cm-app-id", "my-cm-app-key"),
                new OnekeyLoginConfig.CTSettingConfig("my-ct-app-key", "my-ct-secret", false, null),
                new OnekeyLoginConfig.CUSettingConfig("my-cu-app-id", "my-cu-secret"),
                null).createService(app);
        System.out.println("carrier: " + onekey.getCarrier());
        onekey.getPhoneInfo(new AuthorizeCallback() {
            @Override
            public void onSuccess(Bundle data) {
                System.out.println("masked number: " + data.getString("security_phone"));
            }

            @Override
            public void onError(OnekeyLoginErrorResponse response) {
                System.out.println("no number: " + response.platformErrorCode + " " + response.platformErrorMsg);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }
}
