package webrtchost;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.JniCommon;

/** Stands in for the natives of org.webrtc.JniCommon: direct buffers from the JVM. */
@Implements(value = JniCommon.class, isInAndroidSdk = false)
public class ShadowJniCommon {

    @Implementation
    protected static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Frees nothing; the garbage collector reclaims the buffer.
     */
    @Implementation
    protected static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
