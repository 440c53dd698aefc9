/*
 * load always returns an object. setDataSource opens the path and getFrameAtTime(0) takes a frame
 * near the start. Any RuntimeException along the way, such as an unreadable path, leaves thumbnail
 * null.
 */
package com.ss.union.sdk.videoshare.info;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * What can be read of a video file: its first frame as thumbnail, or null.
 */
public class VideoInfoLoader {
    public Bitmap thumbnail;

    public static VideoInfoLoader load(String path) {
        VideoInfoLoader info = new VideoInfoLoader();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.thumbnail = retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            info.thumbnail = null;
        } finally {
            try {
                // Release runs in finally whatever happened before, and its own exception is
                // swallowed so it cannot replace the result being returned.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
        return info;
    }
}
