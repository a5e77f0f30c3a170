package webrtchost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;

/** Stands in for the natives of org.webrtc.NativeAndroidVideoTrackSource: frames pass through unchanged into the {@link WebRtcHost} source. */
@Implements(className = "org.webrtc.NativeAndroidVideoTrackSource", isInAndroidSdk = false)
public class ShadowNativeAndroidVideoTrackSource {

    @Implementation
    protected static void nativeAdaptOutputFormat(long source, int landscapeWidth, int landscapeHeight, Integer maxLandscapePixelCount,
            int portraitWidth, int portraitHeight, Integer maxPortraitPixelCount, Integer maxFps) {
        WebRtcHost.<WebRtcHost.Source>get(source).format = new int[] {landscapeWidth, landscapeHeight, maxFps == null ? 0 : maxFps};
    }

    /**
     * Never crops, scales or drops: the format asked through nativeAdaptOutputFormat is only
     * stored, while the native source adapts frames to it.
     */
    @Implementation
    protected static VideoProcessor.FrameAdaptationParameters nativeAdaptFrame(long source, int width, int height, int rotation, long timestampNs) {
        return new VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height, timestampNs, false);
    }

    @Implementation
    protected static void nativeOnFrameCaptured(long source, int rotation, long timestampNs, VideoFrame.Buffer buffer) {
        WebRtcHost.frame(WebRtcHost.get(source), new VideoFrame(buffer, rotation, timestampNs));
    }
}
