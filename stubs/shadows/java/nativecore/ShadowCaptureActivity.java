/*
 * Both getters answer null unless a test put "PhotoStampString" or "MultimediaToolsImpl" for that
 * handle.
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands in for the native side of com.e1c.mobile.CaptureActivity: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.CaptureActivity", isInAndroidSdk = false)
public class ShadowCaptureActivity extends ShadowActivity {

    @Implementation
    protected static void NativeOnResult(long nativeHandle, String outputPath, String mimeType, int resultCode, String resultPath) {
        NativeCore.call("CaptureActivity.NativeOnResult", void.class, nativeHandle, outputPath, mimeType, resultCode, resultPath);
    }

    @Implementation
    protected static String NativeGetPhotoStampString(long nativeHandle) {
        return (String) NativeCore.call("CaptureActivity.NativeGetPhotoStampString", String.class, nativeHandle);
    }

    @Implementation
    protected static Object NativeGetMultimediaToolsImpl(long nativeHandle) {
        return (Object) NativeCore.call("CaptureActivity.NativeGetMultimediaToolsImpl", Object.class, nativeHandle);
    }
}
