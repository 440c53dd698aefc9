/*
 * On every start command this start-only service creates a low-importance notification channel and
 * goes foreground with the media-projection type. It then turns the "code" and "data" extras into
 * a MediaProjection and hands it to ScreenRecordManager, which tells the waiting callback. onBind
 * returns null, so the service cannot be bound.
 */
package com.ss.union.sdk.videoshare.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.sdk.videoshare.ScreenRecordManager;

/**
 * The foreground service that apps targeting 29 or later need to take the screen projection:
 * extras "code" and "data" are the consent screen's result.
 */
public class RecordMediaProjectService extends Service {
    private static final String CHANNEL = "lg_screen_record";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = ResUtil.getInstance().getString("lg_screen_record_notification");
        // Creating a channel whose id already exists does not throw; repeating this on every start
        // only re-applies the title.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL).setContentTitle(title)
                .setSmallIcon(android.R.drawable.presence_video_online).build();
        // Going foreground with the media-projection type has to happen before getMediaProjection,
        // because recent Android versions throw a SecurityException when the projection is taken
        // first.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        ScreenRecordManager.getInstance().setMediaProjection(
                manager.getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data")));
        // After the process is killed the system does not recreate this service; a new projection
        // needs a new consent result anyway.
        return START_NOT_STICKY;
    }
}
