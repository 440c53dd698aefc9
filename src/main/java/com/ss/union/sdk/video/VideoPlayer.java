/*
 * Stacks a VideoView under an optional controller view and hides the controller's cover once the
 * video is prepared. start registers the player with PlaybackManager, which calls the
 * package-private pause and resume when the host stops and starts.
 */
package com.ss.union.sdk.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.Map;

/**
 * Plays a video file, with its controller's cover over it until playback starts.
 */
public class VideoPlayer extends FrameLayout {
    private final VideoView videoView;
    private VideoPlayerController controller;
    private int type;
    private int videoId;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView.setOnPreparedListener(player -> {
            // The controller may be set late or never; without one there is no cover to hide.
            if (controller != null) {
                controller.getCoverImageView().setVisibility(View.GONE);
            }
        });
    }

    /** The kind of video, as the game's recording types it. */
    public void setType(int type) {
        this.type = type;
    }

    public void setVideoID(int videoId) {
        this.videoId = videoId;
    }

    public void setController(VideoPlayerController controller) {
        this.controller = controller;
        // Added after the VideoView, so it is drawn above the video.
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A file path or a URL; headers go with a URL's request.
     */
    public void setUp(String path, Map<String, String> headers) {
        // Null headers take the plain path route. Any map, even an empty one, takes the URI route.
        if (headers == null) {
            videoView.setVideoPath(path);
        } else {
            videoView.setVideoURI(Uri.parse(path), headers);
        }
    }

    public void start() {
        // Registering replaces any earlier player, so only this one follows the host lifecycle.
        PlaybackManager.getInstance().setPlaying(this);
        videoView.start();
    }

    void pause() {
        videoView.pause();
    }

    void resume() {
        // VideoView.start after a pause continues from the paused position.
        videoView.start();
    }
}
