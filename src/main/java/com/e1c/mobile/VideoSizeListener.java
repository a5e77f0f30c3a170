/*
 * Passes each video size the player reports to the preview's AspectTextureView, which relayouts to
 * keep that aspect ratio inside its slot.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {

    final PreviewSurfaceListener owner;

    VideoSizeListener(PreviewSurfaceListener owner) {
        this.owner = owner;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        owner.textureView.setVideoSize(width, height);
    }
}
