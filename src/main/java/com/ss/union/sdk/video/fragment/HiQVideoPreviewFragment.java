/*
 * Previews a recorded video and lets the user share it or cancel. onCreate reads the share config
 * and type from the arguments. onCreateView builds the player with its controller and sizes it
 * 9:16 after the first layout. onViewCreated loads the cover, wires the buttons and starts
 * playback. Share checks the network, then either returns success at once or starts authorization.
 * The login result comes back through handleMsg, which calls shareOrAuthorize again. Close and
 * share both end through finishWithShareResult, which sets the result intent and finishes the host
 * activity.
 */
package com.ss.union.sdk.video.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.ss.union.game.sdk.GameSDKOption;
import com.ss.union.gamecommon.error.ErrorResult;
import com.ss.union.gamecommon.util.FragmentCallbacks;
import com.ss.union.gamecommon.util.NetworkUtil;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.gamecommon.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.ss.union.login.sdk.fragment.AbsMobileFragment;
import com.ss.union.login.sdk.event.DouyinAuthResult;
import com.ss.union.login.sdk.event.LoginRequest;
import com.ss.union.login.sdk.util.EventTracker;
import com.ss.union.sdk.common.stat.ShareStatistics;
import com.ss.union.sdk.login.LoginManager;
import com.ss.union.sdk.video.PlaybackManager;
import com.ss.union.sdk.video.VideoPlayer;
import com.ss.union.sdk.video.VideoPlayerController;

public class HiQVideoPreviewFragment extends AbsMobileFragment implements FragmentCallbacks.BackHandler {
    ImageView closeImage;
    String videoPath;
    LinearLayout shareLayout;
    VideoPlayer videoPlayer;
    VideoPlayerController playerController;
    /**
     * Read from the "type" argument, passed to the player and echoed back in the result intent.
     */
    int videoType;
    /**
     * Captured once in onCreate. It decides whether the share bar width follows the player width
     * after layout.
     */
    int screenOrientation;
    /**
     * newInstance never puts "config_change", so getBoolean returns false and the show event is
     * logged unless the caller sets it.
     */
    boolean configChanged;
    GameSDKOption.VideoShareConfig shareConfig;
    private boolean active;

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        screenOrientation = getResources().getConfiguration().orientation;
        if (args != null) {
            videoType = args.getInt("type");
            configChanged = args.getBoolean("config_change");
            if (!configChanged) {
                EventTracker.onEvent("Light_GAME", "window_show", "good_video_preview_window");
            }
            // If the parcelable is missing, videoPath stays null and videoId stays 0.
            shareConfig = args.getParcelable("hq_video");
            if (shareConfig != null) {
                videoPath = shareConfig.videoPath;
                videoId = shareConfig.videoId;
            }
        }
    }

    /**
     * Filled in onCreate, which runs before onCreateView passes it to the player.
     */
    int videoId;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(ResUtil.getInstance().getIdentifier("layout", "lg_hiq_video_preview"), viewGroup, false);
        videoPlayer = view.findViewById(ResUtil.getInstance().getIdentifier("id", "video_player"));
        videoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener is removed first so it runs only once. Otherwise setting
                        // layout params below would trigger another layout and call it again.
                        videoPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        videoPlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Size the player to a 9:16 portrait frame based on its laid-out height.
                    int height = videoPlayer.getHeight();
                    ViewGroup.LayoutParams playerParams = videoPlayer.getLayoutParams();
                    // Width comes from the laid-out height. For example, a height of 1600 gives
                    // (int)(1600 * 9 / 16) = 900.
                    int width = playerParams.width = (int) (height * 9f / 16);
                    // In portrait, the share bar is made exactly as wide as the player.
                    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT
                            && shareLayout != null) {
                        ViewGroup.LayoutParams shareParams = shareLayout.getLayoutParams();
                        shareParams.width = width;
                        shareLayout.setLayoutParams(shareParams);
                    }
                    videoPlayer.setLayoutParams(playerParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        closeImage = view.findViewById(ResUtil.getInstance().getIdentifier("id", "image_close"));
        shareLayout = view.findViewById(ResUtil.getInstance().getIdentifier("id", "share"));
        // The controller supplies the cover ImageView that loadCover later fills.
        playerController = new VideoPlayerController(getLifecycleActivity());
        // Type and id must already be set by onCreate. They are applied before the controller is
        // attached.
        videoPlayer.setType(videoType);
        videoPlayer.setVideoID(videoId);
        videoPlayer.setController(playerController);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Loads the cover before playback starts, so the controller's cover image is filled while
        // the video is set up.
        loadCover();
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent("Light_GAME", "click_button", "share_button_video_preview_window");
                // With no network the tap shows a toast and returns without starting
                // authorization.
                if (!NetworkUtil.isNetworkAvailable(getLifecycleActivity())) {
                    ToastUtils.show(getLifecycleActivity(), "请连接网络后再分享");
                    return;
                }
                shareOrAuthorize();
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent("Light_GAME", "click_button", "cancel_button_video_preview_window");
                // A cancel is returned as a failure with error code -2.
                finishWithShareResult(false, new ErrorResult(-2, "您已取消分享"));
            }
        });
        videoPlayer.setUp(videoPath, null);
        videoPlayer.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Host start and stop are forwarded to the PlaybackManager singleton so that it tracks
        // this screen's visibility.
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
        active = false;
    }

    private void loadCover() {
        if (shareConfig != null) {
            String url = shareConfig.coverUrl;
            Glide.with(this).load(url).into(playerController.getCoverImageView());
            // Each time the cover loads, the stored count goes up by one, for example 3 becomes 4,
            // saved under the video id. This includes a recreated view.
            int count = shareConfig.previewCount + 1;
            ShareStatistics.getInstance(getLifecycleActivity().getApplicationContext()).savePreviewCount(shareConfig.videoId, count);
        }
    }

    /**
     * When the Douyin scopes are already granted, the share succeeds at once. Otherwise
     * authorization starts, and the login result arrives in handleMsg.
     */
    private void shareOrAuthorize() {
        if (hasRequiredScopes()) {
            finishWithShareResult(true, new ErrorResult());
        } else {
            requestDouyinAuth();
        }
    }

    private void requestDouyinAuth() {
        EventTracker.onEvent("Light_GAME", "good_video_share_douyin_auth", "call_douyin_auth");
        LoginManager.getInstance().authorize(getLifecycleActivity(), new LoginManager.AuthCallback() {
            @Override
            public void onSuccess(String code) {
                // The login result is posted to messageHandler and handled in handleMsg.
                loginHelper.login(messageHandler, code, LoginRequest.LoginType.LOGIN_TYPE_DY);
            }

            @Override
            public void onFailure(int errCode, String error) {
                // On authorization failure the error is logged and shown as a toast, and the
                // screen stays open.
                EventTracker.onEvent("Light_GAME", "good_video_share_douyin_auth", "douyin_auth_result", "fail", errCode);
                ToastUtils.show(getLifecycleActivity(), error);
            }
        });
    }

    /**
     * The activity result is always RESULT_OK. Success or failure travels in the "result_code"
     * extra, and the error message and code are added only on failure. Nothing is set if the host
     * is gone or finishing.
     */
    private void finishWithShareResult(boolean success, ErrorResult error) {
        Activity activity = getLifecycleActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent data = new Intent();
        if (success) {
            data.putExtra("result_code", "dy_share_success");
        } else {
            data.putExtra("result_code", "dy_share_fail");
            data.putExtra("error_msg", error.getMessage());
            data.putExtra("error_code", error.getCode());
        }
        // The video id, path and type are added in both outcomes.
        data.putExtra("video_id", shareConfig.videoId);
        data.putExtra("path", videoPath);
        data.putExtra("type", videoType);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Only the config and type are stored. onCreate reads them back when the fragment is created.
     */
    public static HiQVideoPreviewFragment newInstance(int type, GameSDKOption.VideoShareConfig config) {
        Bundle args = new Bundle();
        HiQVideoPreviewFragment fragment = new HiQVideoPreviewFragment();
        args.putParcelable("hq_video", config);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleMsg(Message msg) {
        // Messages without a payload, or arriving after the fragment has detached, are dropped.
        if (msg.obj == null || getLifecycleActivity() == null) {
            return;
        }
        // A what of 10 with the auth result logs success and reruns shareOrAuthorize. That
        // finishes with success if hasRequiredScopes now passes, and otherwise starts
        // authorization again.
        if (msg.what == 10) {
            if (msg.obj instanceof DouyinAuthResult) {
                EventTracker.onEvent("Light_GAME", "good_video_share_douyin_auth", "douyin_auth_result", "success");
                shareOrAuthorize();
            }
        } else if (msg.what == 11) {
            if (msg.obj instanceof DouyinAuthResult) {
                DouyinAuthResult res = (DouyinAuthResult) msg.obj;
                EventTracker.onEvent("Light_GAME", "good_video_share_douyin_auth", "douyin_auth_result", "fail", res.errorCode);
                ToastUtils.show(getLifecycleActivity(), res.errorMsg);
            }
        }
    }

    @Override
    public boolean isBackHandled() {
        // Always true, so back is consumed and only the close or share buttons leave the screen.
        return true;
    }
}
