/*
 * Receives WebRTC video frames through onFrame, with start and stop hooks, and is registered
 * through VideoSinkController.addSink.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.VideoFrame;

interface FrameSink
{
    void start();

    void stop();

    void onFrame(VideoFrame frame);
}
