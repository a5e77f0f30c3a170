package nativecore;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.LocationTools: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.LocationTools", isInAndroidSdk = false)
public class ShadowLocationTools {

    @Implementation
    protected static void NativeOnProviderStatusChanged(long nativeHandle, String providerName, boolean enabled) {
        NativeCore.call("LocationTools.NativeOnProviderStatusChanged", void.class, nativeHandle, providerName, enabled);
    }

    @Implementation
    protected static void NativeOnLocationChanged(long handlerNative, long nativeHandle, @ClassName("android.location.Location") Object location) {
        NativeCore.call("LocationTools.NativeOnLocationChanged", void.class, handlerNative, nativeHandle, location);
    }
}
