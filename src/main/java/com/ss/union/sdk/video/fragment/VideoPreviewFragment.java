/*
 * Shows a just-recorded video in a preview screen, plays it, and turns the user's share or close
 * choice into a result Intent on the host activity. onCreate reads the path and record type from
 * the arguments that newInstance builds. onCreateView inflates the layout and attaches a
 * VideoPlayerController, and onViewCreated loads a thumbnail, wires the two buttons and starts
 * playback. Sharing may first copy the file, then either finishes with success when the required
 * scopes are held or starts an authorization whose login outcome comes back through handleMsg,
 * which retries the share on success. Playback follows the fragment's start and stop through
 * PlaybackManager.
 */
package com.ss.union.sdk.video.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.ss.union.gamecommon.error.ErrorResult;
import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.gamecommon.util.NetworkUtil;
import com.ss.union.gamecommon.util.PermissionUtils;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.ToastUtils;
import com.ss.union.login.sdk.fragment.AbsMobileFragment;
import com.ss.union.sdk.login.LoginManager;
import com.ss.union.sdk.video.PlaybackManager;
import com.ss.union.sdk.video.VideoPlayer;
import com.ss.union.sdk.video.VideoPlayerController;
import com.ss.union.sdk.videoshare.ShareFileUtils;
import com.ss.union.sdk.videoshare.info.VideoInfoLoader;
import com.ss.union.sdk.videoshare.service.RecordFileHelper;
import com.ss.union.login.sdk.event.DouyinAuthResult;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.util.EventTracker;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class VideoPreviewFragment extends AbsMobileFragment implements FragmentCallbacks.Callback {

    String videoPath;
    /**
     * Record type from the arguments, passed through unchanged into the result Intent's "type"
     * extra.
     */
    int recordType;
    /**
     * Kept after loadThumbnail hands it to the controller; stays null when the path is empty or no
     * frame was extracted.
     */
    Bitmap thumbnail;
    VideoPlayerController playerController;

    ImageView closeButton;
    LinearLayout shareLayout;
    VideoPlayer videoPlayer;
    /**
     * Captured once in onCreate; the layout listener uses it to choose 9:16 or 16:9, so the player
     * width is based on the orientation at creation time.
     */
    int orientation;
    /**
     * True when the arguments mark a re-creation after a configuration change; in that case the
     * window_show event is not logged again.
     */
    boolean configChanged;
    private boolean destroyed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        orientation = getResources().getConfiguration().orientation;
        if (bundle != null) {
            recordType = bundle.getInt("type");
            configChanged = bundle.getBoolean("config_change");
            if (!configChanged) {
                EventTracker.onEvent("Light_GAME", "window_show", "record_screen_preview_window");
            }
            videoPath = bundle.getString("path");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("HiQVideoPreviewFragment", "onPause: ");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("HiQVideoPreviewFragment", "onCreateView: ");
        View view = inflater.inflate(ResUtil.getInstance().getIdentifier("layout", "lg_video_preview"), container, false);
        videoPlayer = view.findViewById(ResUtil.getInstance().getIdentifier("id", "video_player"));
        // The player's real height is only known after the first layout pass, so the width is
        // derived here; the listener removes itself first so that the setLayoutParams call below
        // does not trigger it again.
        videoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // removeOnGlobalLayoutListener exists only from API 16; older devices need the
                    // deprecated spelling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        videoPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        videoPlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
                    int actualHeight = videoPlayer.getHeight();
                    int actualWidth;
                    // keep the player at 9:16 in portrait and 16:9 in landscape
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Example: a height of 1600 px in portrait gives 1600 * 9 / 16 = 900 px
                        // wide; in landscape a height of 900 px gives 900 * 16 / 9 = 1600 px.
                        actualWidth = (int) (actualHeight * 9f / 16f);
                    } else {
                        actualWidth = (int) (actualHeight * 16f / 9f);
                    }

                    layoutParams.width = actualWidth;
                    Log.e("HiQVideoPreviewFragment", "onGlobalLayout: actual_width-" + actualWidth);
                    // The share bar gets the same width so it lines up with the player;
                    // shareLayout is assigned later in onCreateView, but the listener only runs
                    // after layout, by which time it is set.
                    if (shareLayout != null) {
                        ViewGroup.LayoutParams shareParams = shareLayout.getLayoutParams();
                        shareParams.width = actualWidth;
                        shareLayout.setLayoutParams(shareParams);
                    }

                    videoPlayer.setLayoutParams(layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        closeButton = view.findViewById(ResUtil.getInstance().getIdentifier("id", "image_close"));
        shareLayout = view.findViewById(ResUtil.getInstance().getIdentifier("id", "share"));
        // Created here, before onViewCreated, because loadThumbnail passes the thumbnail to this
        // controller.
        playerController = new VideoPlayerController(getLifecycleActivity());
        videoPlayer.setController(playerController);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadThumbnail();
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy runs only when ShareFileUtils reports that the path needs copying and
                // both storage permissions are held; it runs synchronously inside the click
                // handler, and a failure is only logged, so the share continues either way.
                if (ShareFileUtils.shouldCopy(videoPath) && hasStoragePermissions(getLifecycleActivity())) {
                    copyVideoToShareFile();
                }
                EventTracker.onEvent("Light_GAME", "click_button", "share_button_record_preview_window");
                // The click event is logged before this check, so it is counted even when the
                // device is offline.
                if (!NetworkUtil.isNetworkAvailable(getLifecycleActivity())) {
                    ToastUtils.show(getLifecycleActivity(), "请连接网络后再分享");
                    return;
                }
                shareOrAuthorize();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent("Light_GAME", "click_button", "cancel_button_record_preview_window");
                // Cancelling reports code -2 through the failure extras of the result Intent.
                finishWithResult(false, new ErrorResult(-2, "您已取消分享"));
            }
        });

        videoPlayer.setUp(videoPath, null);
        videoPlayer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        PlaybackManager.getInstance().onHostStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        PlaybackManager.getInstance().onHostStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean hasStoragePermissions(Activity activity) {
        boolean ret = false;
        if (PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Streams the whole video into the path from RecordFileHelper.getShareFilePath(). The sink is
     * closed first so its buffered bytes are flushed before the source is released, and each close
     * failure is logged without skipping the other close.
     */
    private void copyVideoToShareFile() {
        String sharePath = RecordFileHelper.getShareFilePath();
        BufferedSource bufferedSource = null;
        BufferedSink bufferedSink = null;
        try {
            File file = new File(sharePath);
            bufferedSource = Okio.buffer(Okio.source(new File(videoPath)));
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeAll(bufferedSource);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedSink != null) {
                try {
                    bufferedSink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedSource != null) {
                try {
                    bufferedSource.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null or empty path skips loading entirely; otherwise the controller receives a thumbnail
     * only when VideoInfoLoader extracted one.
     */
    private void loadThumbnail() {
        if (!TextUtils.isEmpty(videoPath)) {
            thumbnail = VideoInfoLoader.load(videoPath).thumbnail;
            if (thumbnail != null) {
                playerController.setThumbnail(thumbnail);
            }
        }
    }

    /**
     * Reached from the share click and again after a successful login in handleMsg; once the
     * scopes are present it finishes with success, otherwise it starts another authorization
     * round.
     */
    private void shareOrAuthorize() {
        if (hasRequiredScopes()) {
            finishWithResult(true, new ErrorResult());
        } else {
            requestDouyinAuth();
        }
    }

    private void requestDouyinAuth() {
        EventTracker.onEvent("Light_GAME", "quick_share_douyin_auth", "call_douyin_auth");
        LoginManager.getInstance().authorize(getLifecycleActivity(), new LoginManager.AuthCallback() {
            @Override
            public void onSuccess(String code) {
                // Exchanges the authorization code through loginHelper, passing messageHandler so
                // the login outcome can arrive as a Message; handleMsg treats what 10 as success
                // and what 11 as failure.
                loginHelper.login(messageHandler, code, LoginRequest.LoginType.LOGIN_TYPE_DY);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                EventTracker.onEvent("Light_GAME", "quick_share_douyin_auth", "douyin_auth_result", "fail", errorCode);
                // On authorization failure the preview stays open, so the user can tap share
                // again.
                ToastUtils.show(getLifecycleActivity(), message);
            }
        });
    }

    /**
     * Always sets RESULT_OK; success or failure travels in the "result_code" extra, and the error
     * extras are added only on failure, so errorResult is not read when done is true. Path and
     * type are included in both cases. Returns without doing anything when the activity is gone or
     * already finishing, so a repeated tap cannot set the result twice.
     */
    private void finishWithResult(boolean done, ErrorResult errorResult) {
        Activity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        if (done) {
            intent.putExtra("result_code", "dy_share_success");
        } else {
            intent.putExtra("result_code", "dy_share_fail");
            intent.putExtra("error_msg", errorResult.getMessage());
            intent.putExtra("error_code", errorResult.getCode());
        }
        intent.putExtra("path", videoPath);
        intent.putExtra("type", recordType);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Puts path and type into the arguments read by onCreate; "config_change" is not set here, so
     * onCreate reads it as false and logs the window_show event.
     */
    public static VideoPreviewFragment newInstance(String videoPath, int type) {
        Bundle bundle = new Bundle();
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        bundle.putString("path", videoPath);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleMsg(Message msg) {
        Log.e("HiQVideoPreviewFragment", "handleMsg: ");
        // Messages without an object are ignored regardless of their what code.
        if (msg.obj == null) {
            return;
        }
        if (msg.what == 10) {
            if (msg.obj instanceof DouyinAuthResult) {
                EventTracker.onEvent("Light_GAME", "quick_share_douyin_auth", "douyin_auth_result", "success");
                // Re-checks the scopes after login instead of finishing directly, so a login that
                // still lacks them starts authorization again.
                shareOrAuthorize();
            }
        } else if (msg.what == 11) {
            if (msg.obj instanceof DouyinAuthResult) {
                DouyinAuthResult douyinAuthResult = (DouyinAuthResult) msg.obj;
                EventTracker.onEvent("Light_GAME", "quick_share_douyin_auth", "douyin_auth_result", "fail", douyinAuthResult.errorCode);
                // On login failure the fragment stays open and shows the message carried in the
                // result.
                ToastUtils.show(getLifecycleActivity(), douyinAuthResult.errorMsg);
            }
        }
    }

    @Override
    public boolean isActive() {
        // Always reports active, so callback delivery through FragmentCallbacks is not gated on
        // the fragment's state.
        return true;
    }
}
