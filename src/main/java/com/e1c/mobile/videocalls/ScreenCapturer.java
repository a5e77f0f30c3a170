/*
 * Frames leave the WebRTC capturer through a CapturerObserver, which forwards start, stop and each
 * frame to notifyStarted(), notifyStopped() and notifyFrame(). startCapture() must run first. It
 * creates the capturer, the texture helper and captureSize, and updateRotation() and stopCapture()
 * depend on all three. captureSize is set by startCapture() and cleared by stopCapture(). The
 * rotation field holds the last display rotation applied to the capture format, where -1 means
 * none yet.
 */
package com.e1c.mobile.videocalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.e1c.mobile.App;

import org.webrtc.CapturerObserver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Screen capture through MediaProjection. startCapture() starts it, stopCapture() stops it and
 * applyRotation() reapplies the display rotation. Frames go to the hub's listeners.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenCapturer extends CallListenerHub {

    private int rotation = -1;
    private VideoCapturer capturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Size captureSize;

    /**
     * captureSize holds the display size as seen at rotation 0 or 180. At those rotations the swap
     * and the swapped Size arguments cancel out, while 90 and 270 get only the swapped arguments.
     * For example, 1080x2340 at rotation 0 gives Size(1080, 2340), and 2340x1080 at rotation 90
     * also gives Size(1080, 2340).
     */
    private void updateCaptureSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = App.sActivity.getWindowManager().getDefaultDisplay();

        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        int rotation = display.getRotation();

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            int t = width;
            width = height;
            height = t;
        }

        captureSize = new Size(height, width);
    }

    /**
     * rotation starts at -1, so the first call after startCapture() always changes the format. A
     * null captureSize resets rotation, so the next session changes the format too. At rotation 90
     * or 270 the stored 1080x2340 is applied as 2340x1080.
     */
    private void updateRotation() {
        if (captureSize == null) {
            rotation = -1;
            return;
        }

        int rotate = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == rotate) {
            return;
        }

        rotation = rotate;

        // The format set here uses 30 fps, while startCapture() begins with a frame rate of 0.
        int frameRate = 30;
        int destWidth = captureSize.width;
        int destHeight = captureSize.height;

        if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270) {
            int t = destWidth;
            destWidth = destHeight;
            destHeight = t;
        }

        capturer.changeCaptureFormat(destWidth, destHeight, frameRate);
    }

    @Override
    public void startCapture() {

        // The result is read from App fields right after startIntent returns.
        Intent captureIntent = ((MediaProjectionManager) App.sActivity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();

        App.startIntent(captureIntent, true, App.RESULT_EXTERNAL_ACTIVITY);

        // Any other result leaves capturer null, so stopCapture() and applyRotation() then do
        // nothing.
        if (App.extraResultCode == Activity.RESULT_OK) {

            capturer = new ScreenCapturerAndroid(App.extraResultIntent, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                }
            });

            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", WebRtcContext.getInstance().getEglBase().getEglBaseContext());

            capturer.initialize(surfaceTextureHelper, App.sActivity.getApplicationContext(), new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean b) {
                    notifyStarted();
                }

                @Override
                public void onCapturerStopped() {
                    notifyStopped();
                }

                @Override
                public void onFrameCaptured(VideoFrame videoFrame) {
                    notifyFrame(videoFrame);
                }
            });

            // captureSize is computed after initialize() and before startCapture(), which reads
            // it.
            updateCaptureSize();

            int frameRate = 0;
            capturer.startCapture(captureSize.width, captureSize.height, frameRate);
        }
    }

    @Override
    public void stopCapture() {

        if (capturer == null) {
            return;
        }

        // If stopping is interrupted, the later steps are skipped and capturer stays set, so a
        // later stopCapture() tries again.
        try {
            capturer.stopCapture();
            capturer.dispose();
            capturer = null;
            surfaceTextureHelper.dispose();
            // Clearing captureSize makes the next updateRotation() reset rotation to -1.
            captureSize = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRotation() {
        updateRotation();
    }
}
