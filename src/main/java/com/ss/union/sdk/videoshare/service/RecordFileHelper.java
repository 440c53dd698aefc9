/*
 * getShareFilePath returns the same fixed file name in the public Movies directory on every call,
 * creating the directory when it is missing. Each copy therefore overwrites the previous one.
 */
package com.ss.union.sdk.videoshare.service;

import android.os.Environment;

import java.io.File;

public class RecordFileHelper {

    /**
     * The file in shared storage that a video is copied to so that Douyin can read it.
     */
    public static String getShareFilePath() {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        return new File(movies, "lg_share_video.mp4").getPath();
    }
}
