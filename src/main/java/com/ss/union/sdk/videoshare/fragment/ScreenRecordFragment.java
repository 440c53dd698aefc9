/*
 * Runs the system screen-capture consent flow for ScreenRecordManager inside a host activity,
 * which it finishes when done. Once the activity exists it fetches the MediaProjectionManager,
 * requests both storage permissions where runtime permissions apply, then launches the consent
 * screen. An approved result hands the projection either to RecordMediaProjectService or directly
 * to ScreenRecordManager, depending on the API level and target SDK. Each failure point is
 * reported as an LGScreenRecordResult error number sent to the manager's handler as message 1001.
 */
package com.ss.union.sdk.videoshare.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.union.gamecommon.app.AbsFragment;
import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.gamecommon.util.MessageHandler;
import com.ss.union.sdk.videoshare.ScreenRecordManager;
import com.ss.union.sdk.videoshare.result.LGScreenRecordResult;
import com.ss.union.sdk.videoshare.service.RecordMediaProjectService;

public class ScreenRecordFragment extends AbsFragment implements FragmentCallbacks.Callback {

    private MediaProjectionManager projectionManager;
    /**
     * Set in onActivityCreated; every later step reads it without a null check.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getLifecycleActivity();
        // Without an activity nothing is requested and the flow stops here.
        if (activity == null)
            return;
        projectionManager = (MediaProjectionManager) activity.getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        requestStoragePermissions();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted; for example, granted plus denied gives -1 and triggers the request.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
                // Request code 0x0A is the value that onRequestPermissionsResult matches on.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                        0x0A);
            } else {
                startScreenCapture();
            }
        } else {
            // Before API 23 permissions are granted at install time, so capture starts
            // immediately.
            startScreenCapture();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenCapture() {
        if (projectionManager != null) {
            Intent intent = projectionManager.createScreenCaptureIntent();
            // The consent Intent is launched only if some activity can handle it; otherwise error
            // -2001 is sent. With a null projectionManager nothing is launched or sent.
            if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivityForResult(intent, 10);
            } else {
                finishWithError(-2001);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0x0A) {
            // Both results must be granted, and the index order matches the order of the request
            // array: write first, then read.
            if (grantResults != null && grantResults.length >= 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startScreenCapture();
            } else {
                finishWithError(-2003);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled consent, or a result for any request code other than 10, is reported as
        // -1004.
        if (requestCode != 10 || resultCode != Activity.RESULT_OK) {
            finishWithError(-1004);
        } else {
            // apps targeting API 29+ must obtain the projection from a foreground service
            if (Build.VERSION.SDK_INT >= 29 && activity.getApplicationInfo().targetSdkVersion >= 29) {
                // The service receives the raw result code and consent data and obtains the
                // projection itself.
                Intent service = new Intent(activity, RecordMediaProjectService.class);
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                activity.startService(service);
            } else {
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                ScreenRecordManager.getInstance().setMediaProjection(mediaProjection);
            }
            // Success sends no message from here; the projection reaches ScreenRecordManager
            // directly or through the service.
            finishActivity();
        }
    }

    private void finishActivity() {
        // Guards against calling finish twice, for example after finishWithError has already
        // finished the activity.
        if (activity.isFinishing()) {
            return;
        }
        activity.finish();
    }

    private void finishWithError(int errno) {
        MessageHandler handler = ScreenRecordManager.getInstance().getHandler();
        // Without a handler no error is delivered, and the activity is also left open.
        if (handler == null) {
            return;
        }
        LGScreenRecordResult screenRecordResult = new LGScreenRecordResult();
        screenRecordResult.setErrno(errno);
        Message message = handler.obtainMessage(1001);
        message.obj = screenRecordResult;
        handler.sendMessage(message);
        finishActivity();
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
