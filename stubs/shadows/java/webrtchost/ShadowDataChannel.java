package webrtchost;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;

/** Stands in for the natives of org.webrtc.DataChannel: a channel of {@link WebRtcHost} whose messages reach its paired channel's observer on that channel's own thread. */
@Implements(value = DataChannel.class, isInAndroidSdk = false)
public class ShadowDataChannel {

    @RealObject
    private DataChannel real;

    private WebRtcHost.Channel channel() {
        return WebRtcHost.get(ReflectionHelpers.<Long>getField(real, "nativeDataChannel"));
    }

    @Implementation
    protected long nativeRegisterObserver(DataChannel.Observer observer) {
        channel().observer = observer;
        return WebRtcHost.put(observer);
    }

    @Implementation
    protected void nativeUnregisterObserver(long observer) {
        WebRtcHost.Channel c = channel();
        if (c.observer == WebRtcHost.get(observer))
            c.observer = null;
    }

    @Implementation
    protected DataChannel.State nativeState() {
        return channel().state;
    }

    @Implementation
    protected boolean nativeSend(byte[] data, boolean binary) {
        WebRtcHost.Channel to = channel().paired;
        if (channel().state != DataChannel.State.OPEN || to == null)
            return false;
        to.delivery.execute(() -> {
            DataChannel.Observer obs = to.observer;
            if (obs != null && to.state == DataChannel.State.OPEN)
                obs.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
        });
        return true;
    }

    @Implementation
    protected void nativeClose() {
        WebRtcHost.Channel c = channel();
        // Goes straight to CLOSED on both ends, without the CLOSING state the native channel
        // passes through first.
        WebRtcHost.setState(c, DataChannel.State.CLOSED);
        if (c.paired != null)
            WebRtcHost.setState(c.paired, DataChannel.State.CLOSED);
    }
}
