package nativecore;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.UIText: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.UIText", isInAndroidSdk = false)
public class ShadowUIText extends ShadowUIView {

    @Implementation
    protected static void NativeOnDraw(long nativePtr, @ClassName("com.e1c.mobile.GraphicsImpl") Object graphics, int w, int h) {
        NativeCore.call("UIText.NativeOnDraw", void.class, nativePtr, graphics, w, h);
    }
}
