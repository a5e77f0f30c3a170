package com.e1c.mobile.videocalls;

/**
 * Registers FrameSink receivers, starts and stops the capture and reapplies the display rotation.
 */
interface VideoSinkController {
    void addSink(FrameSink sink);

    void removeSink(FrameSink sink);

    void applyRotation();

    void startCapture();

    void stopCapture();
}
