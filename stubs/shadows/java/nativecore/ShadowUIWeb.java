package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stands in for the native side of com.e1c.mobile.UIWeb: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.UIWeb", isInAndroidSdk = false)
public class ShadowUIWeb extends ShadowWebView {

    @Implementation
    protected static void NativeOnLoadStarting(long nativeView, String url) {
        NativeCore.call("UIWeb.NativeOnLoadStarting", void.class, nativeView, url);
    }

    @Implementation
    protected static void NativeOnLoadComplete(long nativeView, String url) {
        NativeCore.call("UIWeb.NativeOnLoadComplete", void.class, nativeView, url);
    }

    @Implementation
    protected static void NativeOnFocusChanged(long nativeView, boolean focused) {
        NativeCore.call("UIWeb.NativeOnFocusChanged", void.class, nativeView, focused);
    }

    @Implementation
    protected static void NativeOnJSResult(long nativeView, String value) {
        NativeCore.call("UIWeb.NativeOnJSResult", void.class, nativeView, value);
    }
}
