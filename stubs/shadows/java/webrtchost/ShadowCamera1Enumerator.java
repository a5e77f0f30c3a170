package webrtchost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;

/**
 * Stands in for the camera capturer org.webrtc.Camera1Enumerator makes (the cameras it lists are
 * ShadowCamera's): a {@link FakeCamera}.
 */
@Implements(value = Camera1Enumerator.class, isInAndroidSdk = false)
public class ShadowCamera1Enumerator {

    @Implementation
    protected CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The enumerator's texture setting is ignored: frames are always I420 buffers.
        return new FakeCamera(deviceName, eventsHandler);
    }
}
