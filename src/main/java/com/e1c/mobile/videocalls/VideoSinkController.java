package com.e1c.mobile.videocalls;

/**
 * Registers FrameSink receivers and follows the host's pause, resume and release.
 */
interface VideoSinkController {
    void addSink(FrameSink sink);

    void removeSink(FrameSink sink);

    void release();

    void onPause();

    void onResume();
}
