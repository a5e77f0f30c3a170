/*
 * Once the video player is prepared, sets the activity's seek bar range and duration label from
 * its length and rewinds it, reaching the activity through the owning PreviewSurfaceListener.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final PreviewSurfaceListener owner;

    PreparedListener(PreviewSurfaceListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        int duration = owner.activity.player.getDuration();
        owner.activity.seekBar.setMax(duration);
        owner.activity.durationText.setText(owner.activity.formatTime(duration));
        owner.activity.player.seekTo(0);
    }
}
