package nativecore;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.NfcTagHandlerImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.NfcTagHandlerImpl", isInAndroidSdk = false)
public class ShadowNfcTagHandlerImpl {

    @Implementation
    protected static void NativeOnTagDiscovered(long nativeHandle, @ClassName("com.e1c.mobile.nfc.ndef.NdefTag") Object tag) {
        NativeCore.call("NfcTagHandlerImpl.NativeOnTagDiscovered", void.class, nativeHandle, tag);
    }
}
