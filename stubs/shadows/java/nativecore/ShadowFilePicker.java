package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.FilePicker: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.FilePicker", isInAndroidSdk = false)
public class ShadowFilePicker {

    @Implementation
    protected static void NativeAddPickedFile(long callbackId, String path) {
        NativeCore.call("FilePicker.NativeAddPickedFile", void.class, callbackId, path);
    }

    @Implementation
    protected static void NativeSetPickedDirectory(long callbackId, String path) {
        NativeCore.call("FilePicker.NativeSetPickedDirectory", void.class, callbackId, path);
    }

    @Implementation
    protected static void NativeOnResult(long callbackId, int result) {
        NativeCore.call("FilePicker.NativeOnResult", void.class, callbackId, result);
    }
}
