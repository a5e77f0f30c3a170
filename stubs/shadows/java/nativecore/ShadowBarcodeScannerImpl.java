package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Stands in for the native side of com.e1c.mobile.BarcodeScannerImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.BarcodeScannerImpl", isInAndroidSdk = false)
public class ShadowBarcodeScannerImpl extends ShadowBroadcastReceiver {

    @Implementation
    protected static void NativeOnBarcodeReceive(long dataHandle, String barcode) {
        NativeCore.call("BarcodeScannerImpl.NativeOnBarcodeReceive", void.class, dataHandle, barcode);
    }

    @Implementation
    protected static void NativeOnCloseScanner(long dataHandle) {
        NativeCore.call("BarcodeScannerImpl.NativeOnCloseScanner", void.class, dataHandle);
    }
}
