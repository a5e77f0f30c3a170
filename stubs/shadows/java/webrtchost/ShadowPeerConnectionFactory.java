package webrtchost;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

/** Stands in for the natives of org.webrtc.PeerConnectionFactory: the factory, sources, tracks and connections of {@link WebRtcHost}. */
@Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactory {

    @Implementation
    protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context, PeerConnectionFactory.Options options,
            long audioDeviceModule, long audioEncoderFactory, long audioDecoderFactory, long environment,
            VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory, long audioProcessor,
            long fecControllerFactory, long networkControllerFactory, long networkStatePredictorFactory,
            long neteqFactory, long fieldTrials) {
        // Every option, module and codec factory is ignored; the factory handle points only to a
        // marker.
        return ReflectionHelpers.callConstructor(PeerConnectionFactory.class, ClassParameter.from(long.class, WebRtcHost.put("factory")));
    }

    @Implementation
    protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration config, MediaConstraints constraints,
            long observer, SSLCertificateVerifier verifier) {
        synchronized (WebRtcHost.class) {
            // Only the ICE servers of the configuration are kept; other settings change nothing
            // here.
            WebRtcHost.Pc pc = new WebRtcHost.Pc(WebRtcHost.next, WebRtcHost.observers.get(observer), config.iceServers);
            WebRtcHost.put(pc);
            WebRtcHost.pcs.add(pc);
            return pc.handle;
        }
    }

    @Implementation
    protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
        return WebRtcHost.newSource().handle;
    }

    @Implementation
    protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean alignTimestamps) {
        return WebRtcHost.newSource().handle;
    }

    @Implementation
    protected static long nativeCreateAudioTrack(long factory, String id, long source) {
        return WebRtcHost.newTrack("audio", WebRtcHost.get(source)).handle;
    }

    @Implementation
    protected static long nativeCreateVideoTrack(long factory, String id, long source) {
        // The id passed is not stored here.
        return WebRtcHost.newTrack("video", WebRtcHost.get(source)).handle;
    }
}
