package webrtchost;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Stands in for the natives of org.webrtc.PeerConnection: offer and answer with made-up SDP, ICE
 * candidates, tracks, data channels and stats of {@link WebRtcHost}; callbacks come later on the
 * signalling thread.
 */
@Implements(value = PeerConnection.class, isInAndroidSdk = false)
public class ShadowPeerConnection {

    @RealObject
    private PeerConnection real;

    private WebRtcHost.Pc pc() {
        return WebRtcHost.get(ReflectionHelpers.<Long>getField(real, "nativePeerConnection"));
    }

    @Implementation
    protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
        synchronized (WebRtcHost.class) {
            long h = WebRtcHost.put(observer);
            WebRtcHost.observers.put(h, observer);
            return h;
        }
    }

    @Implementation
    protected void nativeCreateOffer(SdpObserver observer, org.webrtc.MediaConstraints constraints) {
        WebRtcHost.Pc pc = pc();
        // Constraints are ignored; the offer is this connection's made-up SDP, not SDP the native
        // library would write.
        WebRtcHost.later(() -> observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, WebRtcHost.sdp(pc, "offer"))));
    }

    @Implementation
    protected void nativeCreateAnswer(SdpObserver observer, org.webrtc.MediaConstraints constraints) {
        WebRtcHost.Pc pc = pc();
        WebRtcHost.later(() -> {
            if (pc.remote == null || pc.remote.type != SessionDescription.Type.OFFER)
                observer.onCreateFailure("CreateAnswer called without a remote offer");
            else
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, WebRtcHost.sdp(pc, "answer")));
        });
    }

    @Implementation
    protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription sdp) {
        WebRtcHost.Pc pc = pc();
        WebRtcHost.later(() -> {
            pc.local = sdp;
            observer.onSetSuccess();
            // No real gathering happens: one fixed loopback host candidate per local description,
            // its port 40000 plus the handle, so handle 105 gives 40105.
            pc.observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + pc.handle) + " typ host"));
            WebRtcHost.connectIfReady(pc);
        });
    }

    @Implementation
    protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        WebRtcHost.Pc pc = pc();
        WebRtcHost.later(() -> {
            WebRtcHost.Pc other = WebRtcHost.named(sdp.description);
            // Only SDP made here by another connection of this process is accepted; any real SDP
            // fails to parse.
            if (other == null || other == pc) {
                observer.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            pc.other = other;
            pc.remote = sdp;
            observer.onSetSuccess();
            MediaStream stream = null;
            for (WebRtcHost.Track t : other.tracks) {
                if (pc.remoteTracks.containsKey(t))
                    continue;
                WebRtcHost.Track remote = WebRtcHost.newTrack(t.kind, t.source);
                pc.remoteTracks.put(t, remote);
                if (stream == null)
                    stream = new MediaStream(WebRtcHost.put("stream"));
                if (t.kind.equals("audio"))
                    stream.audioTracks.add(new org.webrtc.AudioTrack(remote.handle));
                else
                    stream.videoTracks.add(new org.webrtc.VideoTrack(remote.handle));
            }
            if (stream != null)
                pc.observer.onAddStream(stream);
            if (sdp.type == SessionDescription.Type.OFFER)
                for (WebRtcHost.Channel c : other.channels) {
                    WebRtcHost.Channel mine = newChannel(pc, c.label);
                    mine.paired = c;
                    c.paired = mine;
                    pc.observer.onDataChannel(new DataChannel(mine.handle));
                }
            WebRtcHost.connectIfReady(pc);
        });
    }

    private static WebRtcHost.Channel newChannel(WebRtcHost.Pc pc, String label) {
        synchronized (WebRtcHost.class) {
            WebRtcHost.Channel c = new WebRtcHost.Channel(WebRtcHost.next, label);
            WebRtcHost.put(c);
            pc.channels.add(c);
            return c;
        }
    }

    @Implementation
    protected DataChannel nativeCreateDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(newChannel(pc(), label).handle);
    }

    @Implementation
    protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        // Candidates are only stored; connecting never depends on them, unlike native ICE.
        pc().remoteCandidates.add(new IceCandidate(sdpMid, sdpMLineIndex, sdp));
        return true;
    }

    @Implementation
    protected RtpSender nativeAddTrack(long track, List<String> streamIds) {
        WebRtcHost.Pc pc = pc();
        pc.tracks.add(WebRtcHost.get(track));
        return new RtpSender(WebRtcHost.put(new ShadowRtpSender.Sender(track, pc)));
    }

    @Implementation
    protected RtpTransceiver nativeAddTransceiverWithTrack(long track, RtpTransceiver.RtpTransceiverInit init) {
        WebRtcHost.Pc pc = pc();
        pc.tracks.add(WebRtcHost.get(track));
        return ReflectionHelpers.callConstructor(RtpTransceiver.class, ClassParameter.from(long.class, WebRtcHost.put("transceiver")));
    }

    /**
     * Inbound stats of the remote tracks as the library reports them: one inbound-rtp entry a track
     * with its kind and audioLevel, or frameWidth, frameHeight and framesDecoded.
     */
    @Implementation
    protected void nativeNewGetStats(RTCStatsCollectorCallback callback) {
        // Only inbound-rtp entries come back, with none of the transport, candidate or outbound
        // stats a native report also holds.
        WebRtcHost.Pc pc = pc();
        WebRtcHost.later(() -> {
            long ts = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new TreeMap<>();
            synchronized (WebRtcHost.class) {
                for (WebRtcHost.Track t : pc.remoteTracks.values()) {
                    Map<String, Object> members = new TreeMap<>();
                    members.put("kind", t.kind);
                    if (t.kind.equals("audio")) {
                        members.put("audioLevel", t.source.level);
                    } else {
                        members.put("frameWidth", (long) t.source.width);
                        members.put("frameHeight", (long) t.source.height);
                        members.put("framesDecoded", t.source.frames);
                    }
                    String id = "IT01" + (t.kind.equals("audio") ? "A" : "V") + t.handle;
                    stats.put(id, new RTCStats(ts, "inbound-rtp", id, members));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(ts, stats));
        });
    }

    /** Closing: the channels close on both sides and the observer hears CLOSED, as the native close does. */
    @Implementation
    protected void nativeClose() {
        WebRtcHost.Pc pc = pc();
        if (pc.closed)
            return;
        pc.closed = true;
        for (WebRtcHost.Channel c : pc.channels) {
            WebRtcHost.setState(c, DataChannel.State.CLOSED);
            if (c.paired != null)
                WebRtcHost.setState(c.paired, DataChannel.State.CLOSED);
        }
        pc.observer.onConnectionChange(PeerConnection.PeerConnectionState.CLOSED);
    }
}
