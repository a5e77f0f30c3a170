/*
 * Forwards start, stop and each frame from a screen source into one VideoSource's capturer
 * observer. The screen track built over that source then carries the forwarded frames as if they
 * had been captured.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

class VideoSourceRelay implements FrameSink {
    private final VideoSource source;

    VideoSourceRelay(VideoSource source) {

        this.source = source;
    }

    @Override
    public void start() {

        source.getCapturerObserver().onCapturerStarted(true);
    }

    @Override
    public void stop() {

        source.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public void onFrame(VideoFrame frame) {

        source.getCapturerObserver().onFrameCaptured(frame);
    }
}
