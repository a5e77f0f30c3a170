package webrtchost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

/** Stands in for the natives of org.webrtc.RtpSender: its track and its one-encoding parameters, kept on the {@link WebRtcHost} connection. */
@Implements(value = RtpSender.class, isInAndroidSdk = false)
public class ShadowRtpSender {

    static final class Sender {
        final long track;
        final WebRtcHost.Pc pc;

        Sender(long track, WebRtcHost.Pc pc) {
            this.track = track;
            this.pc = pc;
        }
    }

    @Implementation
    protected static long nativeGetTrack(long sender) {
        return WebRtcHost.<Sender>get(sender).track;
    }

    @Implementation
    protected static String nativeGetMediaType(long sender) {
        return WebRtcHost.<WebRtcHost.Track>get(nativeGetTrack(sender)).kind;
    }

    @Implementation
    protected static RtpParameters nativeGetParameters(long sender) {
        // Always a fresh set with one active encoding, whatever nativeSetParameters was given,
        // whereas the native sender returns what was last set.
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding(null, true, 1.0));
        return ReflectionHelpers.callConstructor(RtpParameters.class,
                ClassParameter.from(String.class, "tx" + sender),
                ClassParameter.from(RtpParameters.DegradationPreference.class, RtpParameters.DegradationPreference.BALANCED),
                ClassParameter.from(RtpParameters.Rtcp.class, null),
                ClassParameter.from(List.class, Collections.emptyList()),
                ClassParameter.from(List.class, encodings),
                ClassParameter.from(List.class, Collections.emptyList()));
    }

    @Implementation
    protected static boolean nativeSetParameters(long sender, RtpParameters parameters) {
        // Only recorded on the connection, never checked or applied.
        WebRtcHost.<Sender>get(sender).pc.senderParameters.add(parameters);
        return true;
    }
}
