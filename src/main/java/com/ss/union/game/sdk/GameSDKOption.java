/*
 * Container for SDK option types. Its one type, a video share description, is Parcelable so it can
 * travel in intents or bundles.
 */
package com.ss.union.game.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class GameSDKOption {

    /**
     * A video the game offers to share: its file, its id, its cover image and how often it was
     * previewed.
     */
    public static class VideoShareConfig implements Parcelable {
        public String videoPath;
        public int videoId;
        public String coverUrl;
        public int previewCount;

        public VideoShareConfig(String videoPath, int videoId, String coverUrl, int previewCount) {
            this.videoPath = videoPath;
            this.videoId = videoId;
            this.coverUrl = coverUrl;
            this.previewCount = previewCount;
        }

        @Override
        public int describeContents() {
            // Zero because the object holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here (string, int, string, int) is the wire format; createFromParcel
            // must read in exactly this order, or the fields shift into each other.
            dest.writeString(videoPath);
            dest.writeInt(videoId);
            dest.writeString(coverUrl);
            dest.writeInt(previewCount);
        }

        public static final Creator<VideoShareConfig> CREATOR = new Creator<VideoShareConfig>() {
            @Override
            public VideoShareConfig createFromParcel(Parcel in) {
                // Reads in the same order as writeToParcel, passing the values straight to the
                // constructor; a null string round-trips as null.
                return new VideoShareConfig(in.readString(), in.readInt(), in.readString(), in.readInt());
            }

            @Override
            public VideoShareConfig[] newArray(int size) {
                return new VideoShareConfig[size];
            }
        };
    }
}
