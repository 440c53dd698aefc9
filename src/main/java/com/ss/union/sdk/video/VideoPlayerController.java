/*
 * A full-size ImageView sits inside this FrameLayout and shows the bitmap passed to setThumbnail.
 * getCoverImageView returns the same view, so callers can load into it or hide it themselves.
 */
package com.ss.union.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The layer over the video: its cover until the video plays.
 */
public class VideoPlayerController extends FrameLayout {
    private final ImageView cover;

    public VideoPlayerController(Context context) {
        super(context);
        cover = new ImageView(context);
        // CENTER_CROP fills the whole layer and crops whatever overflows, so a thumbnail with a
        // different aspect ratio leaves no bars.
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getCoverImageView() {
        return cover;
    }

    public void setThumbnail(Bitmap thumbnail) {
        cover.setImageBitmap(thumbnail);
    }
}
