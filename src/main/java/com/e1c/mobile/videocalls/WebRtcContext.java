/*
 * A holder created lazily by getInstance(), with one EglBase plus maps of video tracks and screen
 * FrameHolders keyed by stream id. release() empties both maps and frees the EglBase. The next
 * getInstance() creates a new EglBase, so callers must fetch it again after a release.
 */
package com.e1c.mobile.videocalls;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public class WebRtcContext {

    private static WebRtcContext instance;

    private EglBase eglBase;
    private final SparseArray<VideoTrack> videoTracks = new SparseArray<>();
    private final SparseArray<FrameHolder> screenInfos = new SparseArray<>();

    private WebRtcContext() {
    }

    public static WebRtcContext getInstance() {

        if (instance == null) {
            instance = new WebRtcContext();
        }

        // This is checked on every call, so an instance emptied by release() gets a fresh EGL
        // context.
        if (instance.eglBase == null) {
            instance.eglBase = EglBase.create();
        }

        return instance;
    }

    void putVideoTrack(int streamId, VideoTrack videoTrack) {
        videoTracks.put(streamId, videoTrack);
    }

    public void putScreenInfo(int streamId, FrameHolder frameInfo) {
        screenInfos.put(streamId, frameInfo);
    }

    /**
     * Same as putVideoTrack(): a track already stored under the id is replaced.
     */
    void addVideoTrack(int streamId, VideoTrack videoTrack) {
        putVideoTrack(streamId, videoTrack);
    }

    public VideoTrack getVideoTrack(int streamId) {
        return videoTracks.get(streamId);
    }

    public FrameHolder getScreenInfo(int streamId) {
        return screenInfos.get(streamId);
    }

    public void removeVideoTrack(int streamId) {
        videoTracks.remove(streamId);
    }

    public void removeScreenInfo(int streamId) {
        screenInfos.remove(streamId);
    }

    public void release() {
        videoTracks.clear();
        screenInfos.clear();

        eglBase.release();

        // getEglBase() returns null from here until the next getInstance().
        eglBase = null;
    }

    public EglBase getEglBase() {
        return eglBase;
    }
}
