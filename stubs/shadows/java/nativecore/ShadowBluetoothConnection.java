package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.BluetoothConnection: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.BluetoothConnection", isInAndroidSdk = false)
public class ShadowBluetoothConnection {

    @Implementation
    protected static void nativeOnPrinterFound(String displayName, String address, long idleTimeout) {
        NativeCore.call("BluetoothConnection.nativeOnPrinterFound", void.class, displayName, address, idleTimeout);
    }
}
