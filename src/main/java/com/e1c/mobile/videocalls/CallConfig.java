package com.e1c.mobile.videocalls;

import java.util.List;

/**
 * Per-call settings and state. The constructor fills every non-list field, so only iceServers,
 * title, action and peerName start out null.
 */
class CallConfig {
    CallType callType;
    List<IceServerConfig> iceServers;
    CallAction action;
    CallStatus status;
    CallStatus previousStatus;
    ConnectionStats stats;
    String title;
    VideoSize size;
    VideoQuality quality;
    VideoQuality remoteQuality;
    int attempts;
    int width;
    int height;
    boolean muted;
    boolean enabled;
    boolean shared;
    boolean screenShared;
    boolean talking;
    int fps;
    long startTime;
    String peerName;
    CameraFacing cameraFacing;

    enum CallType {RTCCT_P2P, RTCCT_Server_Send, RTCCT_Server_Receive, RTCCT_P2P_ShareV1}

    enum CameraFacing { None, FrontCamera, BackCamera }

    /**
     * CallPeer.maxBitrateFor maps these to 1, 130, 330 and 1000 kbps, and Mute also deactivates
     * the sender's encodings.
     */
    enum VideoQuality { Mute, Low, Default, High }

    /**
     * A new instance starts as Good and not stalled; CallPeer replaces its copy only when either
     * field changes.
     */
    static class ConnectionStats {
        enum QualityLevel {Good, Average, Bad}

        QualityLevel quality;
        boolean stalled;

        ConnectionStats() {
            quality = QualityLevel.Good;
            stalled = false;
        }
    }

    enum CallStatus { Unknown, NotFound, Error, Busy, Acquired }

    /**
     * username and credential go straight to the ICE server builder.
     */
    static class IceServerConfig {
        String url;
        String username;
        String credential;
    }

    /**
     * Zero fields mean unknown; CallPeer.setRendererSink ignores any size with a zero width,
     * height or frame rate.
     */
    static class VideoSize {
        int width;
        int height;
        int frameRate;
        boolean mirrored;
        boolean defaultProfile;

        VideoSize() {
            width = 0;
            height = 0;
            frameRate = 0;
            mirrored = false;
            defaultProfile = false;
        }
    }

    enum CallAction {
        CreateLocalStream,
        CreateScreenStream,
        Connect,
        Receive,
        CloseStream,
        OpenScreen,
        CloseScreen,
        ShareScreen,
        UnshareScreen,
        Mute,
        SDPOffer,
        SDPAnswer,
        ICECandidate,
        SetMediaInfo,
        SetMediaProfile,
        Shutdown,
        SetCaptureDevice,
        SetProximityState,
        UpdatePeersStats,

        OnOpenStream,
        OnChangeStream,
        OnCloseStream,
        OnFailStream,
        OnLocalScreenSharing,
        OnRemoteScreenSharing,
        OnOpenScreen,
        OnCloseScreen,
        OnMute,
        OnSDPOffer,
        OnSDPAnswer,
        OnICECandidate,
        OnMediaInfo,
        OnQuality,
        OnShutdown,
        OnChangeCaptureDevice,
        OnPeerTalking
    }

    /**
     * A new call starts as P2P with Default quality in both directions, unknown status and no
     * camera.
     */
    CallConfig() {
        status = CallStatus.Unknown;
        previousStatus = CallStatus.Unknown;
        stats = new ConnectionStats();
        size = new VideoSize();
        width = 0;
        height = 0;
        fps = 0;
        startTime = 0;
        cameraFacing = CameraFacing.None;
        quality = VideoQuality.Default;
        remoteQuality = VideoQuality.Default;
        attempts = 0;
        muted = false;
        enabled = false;
        shared = false;
        screenShared = false;
        talking = false;
        callType = CallType.RTCCT_P2P;
    }
}
