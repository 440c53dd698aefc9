/*
 * Singleton that tracks the last VideoPlayer to start, so the host screen's start and stop can
 * resume and pause it.
 */
package com.ss.union.sdk.video;

import java.lang.ref.WeakReference;

/**
 * Pauses the playing video while its screen is stopped, and plays it again when it starts.
 */
public class PlaybackManager {
    private static final PlaybackManager INSTANCE = new PlaybackManager();
    /**
     * Held weakly, so this does not keep a dropped player alive. Once the player is collected,
     * both host calls do nothing.
     */
    private WeakReference<VideoPlayer> playing = new WeakReference<>(null);

    public static PlaybackManager getInstance() {
        return INSTANCE;
    }

    void setPlaying(VideoPlayer player) {
        playing = new WeakReference<>(player);
    }

    public void onHostStart() {
        VideoPlayer player = playing.get();
        if (player != null) {
            // Starts the player again whether or not it was playing at the stop.
            player.resume();
        }
    }

    public void onHostStop() {
        VideoPlayer player = playing.get();
        if (player != null) {
            player.pause();
        }
    }
}
