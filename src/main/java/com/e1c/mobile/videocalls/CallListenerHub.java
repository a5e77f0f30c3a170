package com.e1c.mobile.videocalls;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;

/**
 * Mixin that fans frame-stream callbacks out to a set of {@link FrameSink}s.
 * Implementors call {@link #notifyStarted()} / {@link #notifyStopped()} /
 * {@link #notifyFrame(VideoFrame)} at the matching lifecycle points.
 */
abstract class CallListenerHub implements VideoSinkController {
    /**
     * All access goes through this list's monitor.
     */
    private final List<FrameSink> listeners = new ArrayList<>();

    @Override
    public void addSink(FrameSink sink) {
        synchronized (listeners) {
            // Adding the same sink twice has no effect.
            if (!listeners.contains(sink))
                listeners.add(sink);
        }
    }

    @Override
    public void removeSink(FrameSink sink) {
        synchronized (listeners) {
            // Removing an absent sink is a no-op.
            if (listeners.contains(sink))
                listeners.remove(sink);
        }
    }

    protected void notifyStarted() {
        // Sinks run while the lock is held, so a sink must not add or remove sinks from within
        // these callbacks.
        synchronized (listeners) {
            for (FrameSink sink : listeners)
                sink.start();
        }
    }

    protected void notifyStopped() {
        synchronized (listeners) {
            for (FrameSink sink : listeners)
                sink.stop();
        }
    }

    protected void notifyFrame(VideoFrame frame) {
        synchronized (listeners) {
            for (FrameSink sink : listeners)
                sink.onFrame(frame);
        }
    }
}
