/*
 * Creates the video preview player once the TextureView's surface exists, binding it to that
 * surface and to the recording at activity.outputPath. VideoSizeListener and PreparedListener get
 * this object so they can reach both the activity and the view.
 */
package com.e1c.mobile;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

    final CaptureActivity activity;
    final CaptureActivity.AspectTextureView textureView;

    PreviewSurfaceListener(CaptureActivity activity, CaptureActivity.AspectTextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Stored on the activity, where the ticker, seek bar and play button check for null and
        // stay idle until this callback runs.
        activity.player = new MediaPlayer();
        try {
            activity.player.setSurface(new Surface(surfaceTexture));
            activity.player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            activity.player.setDataSource(activity.outputPath);
            activity.player.setOnPreparedListener(new PreparedListener(this));
            activity.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
