/*
 * Robolectric tests for video preview, sharing and screen-record consent. setUp writes a small
 * record.mp4 into the app files directory and starts a game; open starts MobileActivity from the
 * game with a screen code and fragment arguments. Sharing is driven through the share view, with
 * network, installed app, storage permissions and the third_party_scope preference varied to reach
 * each branch, and results are read from the result intent once the window finishes. The
 * screen-record test calls permission and activity-result hooks on ScreenRecordFragment directly
 * and collects error numbers from the ScreenRecordManager callback.
 */
package com.ss.union.sdk.video;

import static com.ss.union.TestSdk.installDouyin;
import static com.ss.union.TestSdk.view;
import static com.ss.union.TestSdk.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSDKOption;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResUtil;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.sdk.video.fragment.HiQVideoPreviewFragment;
import com.ss.union.sdk.video.fragment.VideoPreviewFragment;
import com.ss.union.sdk.videoshare.ScreenRecordManager;
import com.ss.union.sdk.videoshare.fragment.ScreenRecordFragment;
import com.ss.union.sdk.videoshare.result.LGScreenRecordResult;
import com.ss.union.sdk.videoshare.service.RecordFileHelper;
import com.ss.union.sdk.videoshare.service.RecordMediaProjectService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VideoShareTest {
    private Application app;
    private Activity game;
    private String video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        game = TestSdk.startGame("video-" + UUID.randomUUID(), new JSONObject());
        File file = new File(app.getFilesDir(), "record.mp4");
        // The content is fixed so the shared copy can later be compared with it byte for byte.
        Files.write(file.toPath(), "recorded video".getBytes());
        video = file.getPath();
    }

    private MobileActivity open(int code, Bundle arguments) {
        MobileActivity.start(game, code, arguments);
        return TestSdk.next(game, MobileActivity.class).get();
    }

    /**
     * Stores third_party_scope as a JSON object whose list holds user_info and video.create;
     * commit writes it before the share that follows.
     */
    private static void storeScopes() throws Exception {
        GameSdk.getInstance().getPreferences().edit().putString("third_party_scope",
                "{\"third_party_scope\":[\"user_info\",\"video.create\"]}").commit();
    }

    /**
     * Clicks share and reads the result only once the window finishes.
     */
    private static Intent shareResult(MobileActivity window) {
        view(window, "share").performClick();
        waitUntil(window::isFinishing);
        return shadowOf(window).getResultIntent();
    }

    @Test
    public void recordedVideoPlaysAndShares() throws Exception {
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // Registers a 16x9 frame at time 0 for the file, so the cover image must come back with
        // exactly those dimensions.
        ShadowMediaMetadataRetriever.addFrame(video, 0, frame);
        MobileActivity window = open(MobileActivity.CODE_VIDEO_PREVIEW, VideoPreviewFragment.newInstance(video, 1).getArguments());
        VideoPlayer player = view(window, "video_player");
        // The player's first child is the VideoView, which must point at the file and be started;
        // the second is the VideoPlayerController holding the cover.
        ShadowVideoView playing = shadowOf((VideoView) player.getChildAt(0));
        assertEquals(video, playing.getVideoPath());
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        Bitmap thumbnail = ((BitmapDrawable) ((VideoPlayerController) player.getChildAt(1)).getCoverImageView().getDrawable()).getBitmap();
        assertEquals(16, thumbnail.getWidth());
        assertEquals(9, thumbnail.getHeight());

        // With storage permissions and scopes in place, sharing copies the file to
        // RecordFileHelper.getShareFilePath, checked against the original bytes, and returns the
        // path and the type 1 passed to newInstance.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storeScopes();
        Intent result = shareResult(window);
        assertEquals("dy_share_success", result.getStringExtra("result_code"));
        assertEquals(video, result.getStringExtra("path"));
        assertEquals(1, result.getIntExtra("type", 0));
        assertArrayEquals("recorded video".getBytes(), Files.readAllBytes(new File(RecordFileHelper.getShareFilePath()).toPath()));
    }

    @Test
    public void shareBranches() {
        MobileActivity window = open(MobileActivity.CODE_VIDEO_PREVIEW, VideoPreviewFragment.newInstance(video, 2).getArguments());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Branches in order: no network gives a toast at once; with network but no installed app
        // the toast comes later, hence waitUntil, and the window stays open; after installDouyin
        // the share succeeds.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(window, "share").performClick();
        assertEquals("请连接网络后再分享", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        view(window, "share").performClick();
        waitUntil(() -> "未安装抖音".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(window.isFinishing());

        installDouyin();
        assertEquals("dy_share_success", shareResult(window).getStringExtra("result_code"));

        MobileActivity closing = open(MobileActivity.CODE_VIDEO_PREVIEW, VideoPreviewFragment.newInstance(video, 2).getArguments());
        // Closing sets a fail result with error_code -2 and a cancel message straight away,
        // without any wait.
        view(closing, "image_close").performClick();
        Intent cancel = shadowOf(closing).getResultIntent();
        assertEquals("dy_share_fail", cancel.getStringExtra("result_code"));
        assertEquals(-2, cancel.getIntExtra("error_code", 0));
        assertEquals("您已取消分享", cancel.getStringExtra("error_msg"));
    }

    @Test
    public void hiqVideoPlaysWithCoverCountsAndShares() throws Exception {
        // A real 8x8 PNG is written so the cover path decodes; its drawable arrives later, so the
        // test waits for it.
        File cover = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Video id 7 shows up twice: after one open, preview_count_7 in lg_share_statistics must
        // read 3, the first argument to newInstance, and the share result carries video_id 7 with
        // type 3.
        GameSDKOption.VideoShareConfig config = new GameSDKOption.VideoShareConfig(video, 7, cover.getPath(), 2);
        MobileActivity window = open(MobileActivity.CODE_HIQ_VIDEO_PREVIEW, HiQVideoPreviewFragment.newInstance(3, config).getArguments());
        VideoPlayer player = view(window, "video_player");
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) player.getChildAt(0)).getCurrentVideoState());
        View coverView = ((VideoPlayerController) player.getChildAt(1)).getCoverImageView();
        waitUntil(() -> ((ImageView) coverView).getDrawable() != null);
        assertEquals(3, app.getSharedPreferences("lg_share_statistics", 0).getInt("preview_count_7", 0));

        installDouyin();
        InetSocketAddress stopped;
        // Binding port 0 on loopback picks a free port, and closing the socket leaves nothing
        // listening there, so every request sent through this HTTP proxy fails to connect and the
        // share must show lg_error_network followed by (-1).
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            stopped = (InetSocketAddress) socket.getLocalSocketAddress();
        }
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, stopped));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            view(window, "share").performClick();
            waitUntil(() -> (ResUtil.getInstance().getString("lg_error_network") + "(-1)").equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restoring the default selector in finally keeps the failing proxy out of later
            // network calls.
            ProxySelector.setDefault(direct);
        }
        assertFalse(window.isFinishing());

        storeScopes();
        Intent result = shareResult(window);
        assertEquals("dy_share_success", result.getStringExtra("result_code"));
        assertEquals(7, result.getIntExtra("video_id", 0));
        assertEquals(3, result.getIntExtra("type", 0));
    }

    @Test
    public void screenRecordConsentAndErrorCodes() {
        List<Integer> errors = new ArrayList<>();
        // One-element array so the anonymous callback can report consent back to the test.
        boolean[] consent = new boolean[1];
        ScreenRecordManager.Callback callback = new ScreenRecordManager.Callback() {
            @Override
            public void onConsent(MediaProjection projection) {
                consent[0] = true;
            }

            @Override
            public void onError(LGScreenRecordResult result) {
                errors.add(result.getErrno());
            }
        };
        ScreenRecordManager.getInstance().start(game, callback);
        MobileActivity refused = TestSdk.next(game, MobileActivity.class).get();
        ScreenRecordFragment fragment = (ScreenRecordFragment) refused.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Denying both permissions for request code 0x0A finishes the window; idling the main
        // looper runs anything queued there before the check.
        fragment.onRequestPermissionsResult(0x0A, new String[0], new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with permissions granted, no activity resolves the capture intent yet; after these
        // two starts the list must be -2003 then -2001.
        ScreenRecordManager.getInstance().start(game, callback);
        TestSdk.next(game, MobileActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-2003, -2001), errors);

        // Registering a resolver for the capture intent lets the third start reach the consent
        // step; cancelling request 10 then appends -1004.
        Intent capture = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        ResolveInfo consentScreen = new ResolveInfo();
        consentScreen.activityInfo = new ActivityInfo();
        consentScreen.activityInfo.packageName = "com.android.systemui";
        consentScreen.activityInfo.name = "MediaProjectionPermissionActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, consentScreen);
        ScreenRecordManager.getInstance().start(game, callback);
        MobileActivity window = TestSdk.next(game, MobileActivity.class).get();
        fragment = (ScreenRecordFragment) window.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onActivityResult(10, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-2003, -2001, -1004), errors);

        // Accepting starts RecordMediaProjectService with the result code in its code extra;
        // creating the service and running startCommand by hand is what delivers onConsent.
        Intent data = new Intent();
        fragment.onActivityResult(10, Activity.RESULT_OK, data);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordMediaProjectService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));
        Robolectric.buildService(RecordMediaProjectService.class, service).create().startCommand(0, 1);
        assertTrue(consent[0]);
    }
}
