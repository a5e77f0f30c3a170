package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.TelephonyToolsImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.TelephonyToolsImpl", isInAndroidSdk = false)
public class ShadowTelephonyToolsImpl {

    @Implementation
    protected static void NativeOnSmsReceive(long nativeHandle, String fromNumber, String text, long utcTime) {
        NativeCore.call("TelephonyToolsImpl.NativeOnSmsReceive", void.class, nativeHandle, fromNumber, text, utcTime);
    }

    @Implementation
    protected static void NativePhoneStateChanged(long nativeHandle, String number, long utcTime, int callState, int type) {
        NativeCore.call("TelephonyToolsImpl.NativePhoneStateChanged", void.class, nativeHandle, number, utcTime, callState, type);
    }
}
