package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.NativeFileInputStream: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.NativeFileInputStream", isInAndroidSdk = false)
public class ShadowNativeFileInputStream {

    @Implementation
    protected static int NativeRead(long nativeHandle, byte[] buffer, int offset, int length) {
        return (int) NativeCore.call("NativeFileInputStream.NativeRead", int.class, nativeHandle, buffer, offset, length);
    }

    @Implementation
    protected static void NativeSeek(long nativeHandle, long position) {
        NativeCore.call("NativeFileInputStream.NativeSeek", void.class, nativeHandle, position);
    }

    @Implementation
    protected static long NativeGetFileSize(long nativeHandle) {
        return (long) NativeCore.call("NativeFileInputStream.NativeGetFileSize", long.class, nativeHandle);
    }
}
