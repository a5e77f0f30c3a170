/*
 * Only journals each completion callback with its arguments in order; none of them writes to the
 * store.
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.Biometrics: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.Biometrics", isInAndroidSdk = false)
public class ShadowBiometrics {

    @Implementation
    protected static void verificationFinished(int resultCode, String errorString, long callbackRequestId) {
        NativeCore.call("Biometrics.verificationFinished", void.class, resultCode, errorString, callbackRequestId);
    }

    @Implementation
    protected static void putDataComplete(int resultCode, String errorString, long callbackRequestId) {
        NativeCore.call("Biometrics.putDataComplete", void.class, resultCode, errorString, callbackRequestId);
    }

    @Implementation
    protected static void getDataComplete(int resultCode, String errorString, String data, long callbackRequestId) {
        NativeCore.call("Biometrics.getDataComplete", void.class, resultCode, errorString, data, callbackRequestId);
    }

    @Implementation
    protected static void deleteDataComplete(int resultCode, String errorString, long callbackRequestId) {
        NativeCore.call("Biometrics.deleteDataComplete", void.class, resultCode, errorString, callbackRequestId);
    }
}
