/*
 * Wraps one WebRTC peer connection to a single remote peer, identified by peerId, and reports its
 * events to a RemotePeerListener. The constructor builds the connection from the ICE server list,
 * and its observer forwards remote streams, candidates, connection-state changes and data
 * channels. Signaling calls either apply remote descriptions or create local offers and answers;
 * OfferObserver or AnswerObserver set these locally before the listener hears of them. Local video
 * is added either as a plain sender, whose bitrate cap follows the outgoing quality, or as a
 * three-layer simulcast transceiver. requestStats treats each call as half a second after the last
 * one, and derives talking state, remote frame size, stalls and a quality level from inbound RTP
 * stats.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

class CallPeer implements SignalingListener, MediaStateListener {
    /**
     * Set by onAddStream and cleared by onRemoveStream, so it may be null when passed to
     * onStreamSizeChanged.
     */
    private MediaStream remoteStream;
    /**
     * Set only for non-simulcast video; stays null otherwise.
     */
    private RtpSender videoSender;
    private CallConfig.VideoQuality inVideoQuality = CallConfig.VideoQuality.Default;
    private CallConfig.VideoQuality outVideoQuality = CallConfig.VideoQuality.Default;
    /**
     * Reference size for the quality score. setSourceSize replaces it only when width, height and
     * frame rate are all nonzero, and it stores the caller's object itself.
     */
    private CallConfig.VideoSize sourceSize = new CallConfig.VideoSize();
    /**
     * Last remote size sent through onStreamSizeChanged; starts at 0x0.
     */
    private final CallConfig.VideoSize lastSize = new CallConfig.VideoSize();
    private boolean speaking = false;
    /**
     * Set once a second true notification has followed a switch to talking, so each talking
     * stretch sends at most two true notifications.
     */
    private boolean speakingNotified = false;
    /**
     * framesDecoded from the previous stats poll; the first poll compares against 0.
     */
    private long lastFramesDecoded = 0;
    /**
     * Grows by 0.5 for each poll with no new frames, stops at 4, and goes back to 0 as soon as
     * frames arrive.
     */
    private double stalledSeconds = 0;
    private boolean simulcast;
    final PeerConnection connection;
    final int peerId;
    final RemotePeerListener listener;
    /**
     * Set by setupScreenSharing; it takes data channels and screen subscriptions, and close closes
     * it and clears it.
     */
    DataChannelListener channelHandler;
    /**
     * The quality and stalled pair last sent to onStatsReport.
     */
    CallConfig.ConnectionStats stats = new CallConfig.ConnectionStats();

    CallPeer(int peerId, RemotePeerListener listener, List<CallConfig.IceServerConfig> iceServers, PeerConnectionFactory factory) {
        this.peerId = peerId;
        this.listener = listener;
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // A null iceServers list gives an empty server list.
        if (iceServers != null)
            for (CallConfig.IceServerConfig server : iceServers)
                servers.add(PeerConnection.IceServer.builder(server.url)
                        .setUsername(server.username)
                        .setPassword(server.credential)
                        .createIceServer());
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        // Keeps gathering ICE candidates after the first round, so onIceCandidate can still fire
        // later in the call.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // addTransceiver, used for simulcast, is available only with Unified Plan semantics.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        this.connection = factory.createPeerConnection(config, new PeerObserverAdapter() {

            @Override
            public void onAddStream(MediaStream stream) {
                remoteStream = stream;
                listener.onStreamAdded(peerId, remoteStream);
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                remoteStream = null;
                listener.onStreamClosed(peerId);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                listener.onIceCandidate(peerId, iceCandidate);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                // CONNECTED reapplies the outgoing bitrate cap. CLOSED is reported through
                // onStreamClosed and FAILED through onConnectionFailed; other states are ignored.
                if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED))
                    applyBitrateLimits();
                else if (newState.equals(PeerConnection.PeerConnectionState.CLOSED))
                    listener.onStreamClosed(peerId);
                else if (newState.equals(PeerConnection.PeerConnectionState.FAILED))
                    listener.onConnectionFailed(peerId);
            }

            @Override
            public void onDataChannel(final DataChannel dc) {
                // Reads the field once, so the null check and the call see the same handler even
                // if close clears the field in between.
                final DataChannelListener dcListener = channelHandler;
                if (dcListener != null)
                    dcListener.onDataChannel(dc);
            }
        });
        // A null connection is only logged; the peer object is still built.
        if (connection == null)
            Utils.logDebug("PeerConnection = NULL id = " + peerId);
    }

    /**
     * The base observer does nothing on success and logs failures, so a rejected remote
     * description is never reported to the listener.
     */
    private void applyRemoteDescription(SessionDescription description) {
        connection.setRemoteDescription(new SdpObserverAdapter(), description);
    }

    /**
     * Caps each encoding of the non-simulcast video sender at the bitrate of
     * outVideoQuality and deactivates it when that quality is Mute.
     */
    private void applyBitrateLimits() {
        // Returns early before a plain sender exists, and for simulcast, whose layers keep the
        // caps set in addVideoTrack.
        if (videoSender == null || simulcast)
            return;
        boolean active = outVideoQuality != CallConfig.VideoQuality.Mute;
        // Converts kbps to bps; for example, Low gives 130 * 1000 = 130000. Mute gives 1000 but
        // also marks each encoding inactive.
        int maxBps = maxBitrateFor(outVideoQuality) * 1000;
        if (videoSender.track() != null) {
            // getParameters hands back a copy, so the edits take effect only through setParameters
            // below.
            RtpParameters params = videoSender.getParameters();
            for (RtpParameters.Encoding encoding : params.encodings) {
                encoding.active = active;
                encoding.maxBitrateBps = maxBps;
            }
            videoSender.setParameters(params);
        }
    }

    /**
     * Returns kbps. Low, Default and High match the low, medium and high simulcast caps, and the
     * default branch returns the Default rate.
     */
    int maxBitrateFor(CallConfig.VideoQuality quality) {
        switch (quality) {
            case Mute:
                return 1;
            case Low:
                return 130;
            case Default:
                return 330;
            case High:
                return 1000;
            default:
                return 330;
        }
    }

    @Override
    public void close() {
        // Closes the screen-sharing handler before disposing of the connection it uses, then drops
        // the handler.
        DataChannelListener handler = channelHandler;
        if (handler != null)
            handler.close();
        PeerConnection conn = connection;
        if (conn != null)
            conn.dispose();
        channelHandler = null;
    }

    @Override
    public void setRemoteOffer(SessionDescription description) {
        applyRemoteDescription(description);
    }

    @Override
    public void setRemoteAnswer(SessionDescription description) {
        applyRemoteDescription(description);
    }

    @Override
    public void addIceCandidate(IceCandidate iceCandidate) {
        connection.addIceCandidate(iceCandidate);
    }

    @Override
    public void createOffer() {
        // On success, OfferObserver sets the offer locally and then the listener receives it.
        connection.createOffer(new OfferObserver(this), new MediaConstraints());
    }

    @Override
    public void createAnswer() {
        connection.createAnswer(new AnswerObserver(this), new MediaConstraints());
    }

    @Override
    public void setupScreenSharing(ObserverRegistry observerRegistry, boolean offer) {
        // The offering side creates the desktop data channel itself and hands it to the handler;
        // the other side gets it later through onDataChannel.
        channelHandler = new ScreenSharingConnection(this, observerRegistry);
        if (offer) {
            DataChannel dc = connection.createDataChannel("desktop", new DataChannel.Init());
            channelHandler.onDataChannel(dc);
        }
    }

    @Override
    public void requestStats() {
        // The callback runs after getStats completes, not within this call, and it updates the
        // speaking, stall, size and stats fields.
        connection.getStats(report -> {
            String videoKey = "";
            String audioKey = "";
            Map<String, RTCStats> statsMap = report.getStatsMap();
            // Inbound streams are the inbound-rtp entries, by their kind member. If several match,
            // the last one iterated wins; an empty string means no such stream.
            for (String key : statsMap.keySet()) {
                // A missing kind becomes the string "null", which matches neither video nor audio.
                String kind = statsMap.get(key).getType().equals("inbound-rtp") ? String.valueOf(statsMap.get(key).getMembers().get("kind")) : "";
                if (kind.equals("video"))
                    videoKey = key;
                if (kind.equals("audio"))
                    audioKey = key;
            }
            Double audioLevel = null;
            Integer frameWidth = null;
            Integer frameHeight = null;
            Long framesDecoded = null;
            if (!audioKey.equals("")) {
                try {
                    // A missing audioLevel member makes toString throw NullPointerException, so
                    // audioLevel stays null and the talking state is left unchanged.
                    audioLevel = Double.parseDouble(statsMap.get(audioKey).getMembers().get("audioLevel").toString());
                } catch (NullPointerException ignored) {
                }
                if (audioLevel != null) {
                    // audioLevel runs from 0 to 1; for example, 0.2 counts as talking and 0.01 as
                    // silent.
                    boolean isTalking = audioLevel > 0.05;
                    // A change is sent at once and clears speakingNotified. The next poll that is
                    // still talking sends true a second time and sets the flag, and later polls
                    // stay quiet until the state flips.
                    if (speaking != isTalking) {
                        speaking = isTalking;
                        speakingNotified = false;
                        listener.onPeerTalking(peerId, isTalking);
                    } else if (speaking && !speakingNotified) {
                        speakingNotified = true;
                        listener.onPeerTalking(peerId, true);
                    }
                }
            }
            if (!videoKey.equals("")) {
                try {
                    // A missing width, height or framesDecoded member throws NullPointerException.
                    // Values parsed before the throw remain set, but the check below needs all
                    // three.
                    Map<String, Object> member = statsMap.get(videoKey).getMembers();
                    frameWidth = Integer.parseInt(Objects.requireNonNull(member.get("frameWidth")).toString());
                    frameHeight = Integer.parseInt(member.get("frameHeight").toString());
                    framesDecoded = Long.parseLong(member.get("framesDecoded").toString());
                } catch (NullPointerException ignored) {
                }
                if (frameWidth != null && frameHeight != null && framesDecoded != null) {
                    // Frames per second, taking polls to be 0.5 s apart. For example, 45 decoded
                    // now after 30 before gives (45 - 30) / 0.5 = 30 fps.
                    double frameRate = (framesDecoded - lastFramesDecoded) / 0.5;
                    lastFramesDecoded = framesDecoded;
                    if (frameRate == 0) {
                        // Eight polls in a row with no new frames bring stalledSeconds to 4, which
                        // marks the peer as stalled.
                        if (stalledSeconds < 4)
                            stalledSeconds += 0.5;
                    } else
                        stalledSeconds = 0;
                    if (inVideoQuality == CallConfig.VideoQuality.Mute) {
                        frameWidth = 0;
                        frameHeight = 0;
                    }
                    // The size is reported only while frames arrive or incoming video is muted, so
                    // a frozen stream keeps its last reported size.
                    boolean notifySize = inVideoQuality == CallConfig.VideoQuality.Mute || frameRate > 0;
                    if (lastSize.width != frameWidth || lastSize.height != frameHeight) {
                        if (notifySize) {
                            lastSize.width = frameWidth;
                            lastSize.height = frameHeight;
                            listener.onStreamSizeChanged(peerId, remoteStream, frameWidth, frameHeight);
                        }
                    }
                    CallConfig.ConnectionStats currStats = new CallConfig.ConnectionStats();
                    // Starts from the previous quality, so without a known source size only the
                    // stalled flag can change.
                    currStats.quality = stats.quality;
                    currStats.stalled = stalledSeconds >= 4;
                    Utils.logDebug("peerstats " + peerId + " " + frameRate + " stalled=" + currStats.stalled);
                    if (sourceSize.width != 0 && sourceSize.height != 0 && sourceSize.frameRate != 0) {
                        // Scores the smaller of the width and height ratios as a percentage,
                        // scaled by the frame-rate ratio. For example, 640x360 at 15 fps against a
                        // 1280x720 30 fps source gives min(0.5, 0.5) * 100 * 0.5 = 25, which is
                        // Bad; below 60 is Average and 60 or more is Good. A muted 0x0 size scores
                        // 0.
                        double quality = Math.min(((double) frameWidth) / sourceSize.width, ((double) frameHeight) / sourceSize.height)
                                * 100
                                * (frameRate / sourceSize.frameRate);
                        currStats.quality = CallConfig.ConnectionStats.QualityLevel.Good;
                        if (quality < 60)
                            currStats.quality = CallConfig.ConnectionStats.QualityLevel.Average;
                        if (quality < 30)
                            currStats.quality = CallConfig.ConnectionStats.QualityLevel.Bad;
                    }
                    // Only changes are reported, and stats keeps the pair last reported.
                    if (stats.quality != currStats.quality || stats.stalled != currStats.stalled) {
                        stats = currStats;
                        listener.onStatsReport(peerId, currStats);
                    }
                }
            }
        });
    }

    @Override
    public void addAudioTrack(AudioTrack localAudio) {
        // Audio joins stream id "stream", the same id used for video.
        connection.addTrack(localAudio, Collections.singletonList("stream"));
    }

    @Override
    public void addVideoTrack(VideoTrack localVideo, boolean simulcast) {
        this.simulcast = simulcast;
        // Three send-only layers scaled down by 1, 2 and 8, capped like High, Default and Low and
        // listed from low to high. No sender is kept for them, so later quality changes leave them
        // alone.
        if (simulcast) {
            RtpParameters.Encoding high = new RtpParameters.Encoding("h", true, 1.0);
            RtpParameters.Encoding medium = new RtpParameters.Encoding("m", true, 2.0);
            RtpParameters.Encoding low = new RtpParameters.Encoding("l", true, 8.0);
            high.maxBitrateBps = 1000000;
            medium.maxBitrateBps = 330000;
            low.maxBitrateBps = 130000;
            List<RtpParameters.Encoding> encodings = new ArrayList<>();
            encodings.add(low);
            encodings.add(medium);
            encodings.add(high);
            RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    Collections.singletonList("stream"),
                    encodings
            );
            connection.addTransceiver(localVideo, init);
        } else {
            // Keeps the sender so that applyBitrateLimits can change its encodings later.
            videoSender = connection.addTrack(localVideo, Collections.singletonList("stream"));
        }
    }

    @Override
    public void subscribeScreen() {
        DataChannelListener handler = channelHandler;
        // Does nothing before setupScreenSharing or after close.
        if (handler != null)
            handler.subscribe();
    }

    @Override
    public void unsubscribeScreen() {
        DataChannelListener handler = channelHandler;
        if (handler != null)
            handler.unsubscribe();
    }

    /**
     * Stores both quality settings and reapplies the bitrate cap to the
     * outbound video.
     */
    @Override
    public void setVideoQualities(CallConfig.VideoQuality inQuality, CallConfig.VideoQuality outQuality) {
        // inQuality affects only how requestStats reports the remote size.
        inVideoQuality = inQuality;
        outVideoQuality = outQuality;
        applyBitrateLimits();
    }

    @Override
    public void setSourceSize(CallConfig.VideoSize size) {
        // A size with any zero value is ignored, and the previous sourceSize stays in place.
        if (size.width == 0 || size.height == 0 || size.frameRate == 0)
            return;
        sourceSize = size;
    }

    /**
     * Forwards screen-sharing events from the data channel handler, tagged with this peer's id.
     */
    @Override
    public void onRemoteSharingChanged(boolean shared) {
        listener.onRemoteScreenSharing(peerId, shared);
    }

    @Override
    public void onScreenOpened(FrameHolder frameHolder) {
        listener.onScreenOpened(peerId, frameHolder);
    }

    @Override
    public void onScreenClosed() {
        listener.onScreenClosed(peerId);
    }

    /**
     * Supplies no-op bodies for the observer callbacks that the constructor's anonymous observer
     * does not handle, and leaves the rest for it to implement.
     */
    abstract static class PeerObserverAdapter implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }
    }

    /**
     * Ignores success and only logs failures; the offer and answer observers override just the
     * success method they need.
     */
    static class SdpObserverAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
            Utils.logDebug("onSdpCreateFailure " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Utils.logDebug("onSdpSetFailure " + s);
        }
    }
}
