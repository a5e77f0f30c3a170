package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.UIAdView: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.UIAdView", isInAndroidSdk = false)
public class ShadowUIAdView extends ShadowUIView {

    @Implementation
    protected static void NativeOnAppStart(long nativeView) {
        NativeCore.call("UIAdView.NativeOnAppStart", void.class, nativeView);
    }

    @Implementation
    protected static void NativeOnAppStop(long nativeView) {
        NativeCore.call("UIAdView.NativeOnAppStop", void.class, nativeView);
    }

    @Implementation
    protected static void NativeOnAppDestroy(long nativeView) {
        NativeCore.call("UIAdView.NativeOnAppDestroy", void.class, nativeView);
    }

    @Implementation
    protected static void NativeOnAppRotate(long nativeView) {
        NativeCore.call("UIAdView.NativeOnAppRotate", void.class, nativeView);
    }
}
