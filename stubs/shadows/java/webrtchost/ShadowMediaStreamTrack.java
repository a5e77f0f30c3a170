package webrtchost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.MediaStreamTrack;

/** Stands in for the natives of org.webrtc.MediaStreamTrack: kind and enabled flag of a {@link WebRtcHost} track. */
@Implements(value = MediaStreamTrack.class, isInAndroidSdk = false)
public class ShadowMediaStreamTrack {

    @Implementation
    protected static String nativeGetKind(long track) {
        return WebRtcHost.<WebRtcHost.Track>get(track).kind;
    }

    @Implementation
    protected static boolean nativeGetEnabled(long track) {
        return WebRtcHost.<WebRtcHost.Track>get(track).enabled;
    }

    @Implementation
    protected static boolean nativeSetEnabled(long track, boolean enabled) {
        // Only video frames heed this flag; audio levels in stats ignore it.
        WebRtcHost.<WebRtcHost.Track>get(track).enabled = enabled;
        return true;
    }
}
