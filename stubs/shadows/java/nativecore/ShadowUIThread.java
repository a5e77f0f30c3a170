package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.UIThread: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.UIThread", isInAndroidSdk = false)
public class ShadowUIThread {

    @Implementation
    protected static void workItemCallback(long ptr) {
        NativeCore.call("UIThread.workItemCallback", void.class, ptr);
    }

    @Implementation
    protected static void timerCallback(long ptr) {
        NativeCore.call("UIThread.timerCallback", void.class, ptr);
    }

    @Implementation
    protected static void PerformOnSystemThread(long ptr) {
        NativeCore.call("UIThread.PerformOnSystemThread", void.class, ptr);
    }

    @Implementation
    protected static void NativeHourglassSync() {
        NativeCore.call("UIThread.NativeHourglassSync", void.class);
    }
}
