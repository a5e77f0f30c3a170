package webrtchost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/** Stands in for the natives of org.webrtc.VideoTrack: the sinks of a {@link WebRtcHost} track, which get its source's frames. */
@Implements(value = VideoTrack.class, isInAndroidSdk = false)
public class ShadowVideoTrack {

    @Implementation
    protected static long nativeWrapSink(VideoSink sink) {
        return WebRtcHost.put(sink);
    }

    @Implementation
    protected static void nativeAddSink(long track, long sink) {
        synchronized (WebRtcHost.class) {
            WebRtcHost.<WebRtcHost.Track>get(track).sinks.add(WebRtcHost.get(sink));
        }
    }

    @Implementation
    protected static void nativeRemoveSink(long track, long sink) {
        synchronized (WebRtcHost.class) {
            WebRtcHost.<WebRtcHost.Track>get(track).sinks.remove(WebRtcHost.<VideoSink>get(sink));
        }
    }
}
