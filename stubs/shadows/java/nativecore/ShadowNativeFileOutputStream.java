package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.NativeFileOutputStream: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.NativeFileOutputStream", isInAndroidSdk = false)
public class ShadowNativeFileOutputStream {

    @Implementation
    protected static void NativeWrite(long nativeHandle, byte[] buffer, int offset, int length) {
        NativeCore.call("NativeFileOutputStream.NativeWrite", void.class, nativeHandle, buffer, offset, length);
    }

    @Implementation
    protected static void NativeFlush(long nativeHandle) {
        NativeCore.call("NativeFileOutputStream.NativeFlush", void.class, nativeHandle);
    }

    @Implementation
    protected static void NativeSeek(long nativeHandle, long position) {
        NativeCore.call("NativeFileOutputStream.NativeSeek", void.class, nativeHandle, position);
    }

    @Implementation
    protected static long NativeGetFileSize(long nativeHandle) {
        return (long) NativeCore.call("NativeFileOutputStream.NativeGetFileSize", long.class, nativeHandle);
    }
}
