package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.OAuth2LoginImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.OAuth2LoginImpl", isInAndroidSdk = false)
public class ShadowOAuth2LoginImpl {

    @Implementation
    protected static void NativeOnLoginResult(long nativeHandle, int resultCode, String vrs, String un, String pn, String idt) {
        NativeCore.call("OAuth2LoginImpl.NativeOnLoginResult", void.class, nativeHandle, resultCode, vrs, un, pn, idt);
    }
}
