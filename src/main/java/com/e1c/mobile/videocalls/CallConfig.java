/*
 * Holds the settings and status for one call as plain mutable fields: call type, ICE servers, SDP
 * text, microphone and camera status, video size and qualities, peer ids and mute, sharing and
 * talking flags. The nested enums fix the allowed values. The small nested classes group
 * connection quality, ICE server credentials and video dimensions, and each field has its default
 * set in the constructor.
 */
package com.e1c.mobile.videocalls;

import java.util.List;

/**
 * Per-call settings and state. The constructor fills every non-list field, so only iceServers,
 * sdp, action and sdpMid start out null.
 */
class CallConfig {
    CallType callType;
    List<IceServerConfig> iceServers;
    CallAction action;
    CallStatus micStatus;
    CallStatus webcamStatus;
    ConnectionStats stats;
    /**
     * Holds session description text; left null until filled.
     */
    String sdp;
    VideoSize size;
    VideoQuality inVideoQuality;
    VideoQuality outVideoQuality;
    int dpi;
    int peerId;
    int localPeerId;
    boolean videoMuted;
    boolean audioMuted;
    boolean shared;
    boolean useSimulcast;
    boolean talking;
    /**
     * sdpMid and sdpMLineIndex identify the media section that an ICE candidate belongs to, as in
     * org.webrtc.IceCandidate.
     */
    int sdpMLineIndex;
    long videoTrackId;
    String sdpMid;
    CameraFacing cameraFacing;

    enum CallType {RTCCT_P2P, RTCCT_Server_Send, RTCCT_Server_Receive, RTCCT_P2P_ShareV1}

    enum CameraFacing { None, FrontCamera, BackCamera }

    /**
     * CallPeer.maxBitrateFor maps these to 1, 130, 330 and 1000 kbps. Mute also deactivates the
     * encodings of the non-simulcast sender, and an incoming Mute makes the reported remote size
     * 0x0.
     */
    enum VideoQuality { Mute, Low, Default, High }

    /**
     * Starts as Good and not stalled. CallPeer.requestStats swaps in a new instance only when the
     * quality or the stalled flag differs from the last one reported.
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
     * CallPeer turns each entry into a PeerConnection.IceServer, with url as the server address,
     * username as the username and credential as the password.
     */
    static class IceServerConfig {
        String url;
        String username;
        String credential;
    }

    /**
     * Zero fields mean unknown; CallPeer.setSourceSize ignores any size with a zero width,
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

    CallConfig() {
        micStatus = CallStatus.Unknown;
        webcamStatus = CallStatus.Unknown;
        stats = new ConnectionStats();
        size = new VideoSize();
        peerId = 0;
        localPeerId = 0;
        sdpMLineIndex = 0;
        videoTrackId = 0;
        cameraFacing = CameraFacing.None;
        inVideoQuality = VideoQuality.Default;
        outVideoQuality = VideoQuality.Default;
        dpi = 0;
        videoMuted = false;
        audioMuted = false;
        shared = false;
        useSimulcast = false;
        talking = false;
        callType = CallType.RTCCT_P2P;
    }
}
