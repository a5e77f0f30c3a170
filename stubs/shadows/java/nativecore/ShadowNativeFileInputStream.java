package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.e1c.mobile.NativeFileInputStream: every call goes to the journal, {@link NativeCore}.
 * A file's bytes put with {@code NativeCore.put(handle, "Contents", bytes)} are served from the position NativeSeek set.
 */
@Implements(className = "com.e1c.mobile.NativeFileInputStream", isInAndroidSdk = false)
public class ShadowNativeFileInputStream {

    @Implementation
    protected static int NativeRead(long nativeHandle, byte[] buffer, int offset, int length) {
        int answer = (int) NativeCore.call("NativeFileInputStream.NativeRead", int.class, nativeHandle, buffer, offset, length);
        byte[] contents = (byte[]) NativeCore.get(nativeHandle, "Contents");
        if (contents == null)
            return answer;
        Long at = (Long) NativeCore.get(nativeHandle, "Position");
        int position = at == null ? 0 : at.intValue();
        if (position >= contents.length)
            return -1;
        // A read past the end is cut short: with 10 stored bytes, position 8 and length 4, it
        // copies 2, moves the position to 10, and the next read answers -1.
        int count = Math.min(length, contents.length - position);
        System.arraycopy(contents, position, buffer, offset, count);
        NativeCore.put(nativeHandle, "Position", (long) position + count);
        return count;
    }

    @Implementation
    protected static void NativeSeek(long nativeHandle, long position) {
        NativeCore.call("NativeFileInputStream.NativeSeek", void.class, nativeHandle, position);
        NativeCore.put(nativeHandle, "Position", position);
    }

    @Implementation
    protected static long NativeGetFileSize(long nativeHandle) {
        long answer = (long) NativeCore.call("NativeFileInputStream.NativeGetFileSize", long.class, nativeHandle);
        byte[] contents = (byte[]) NativeCore.get(nativeHandle, "Contents");
        return contents == null ? answer : contents.length;
    }
}
