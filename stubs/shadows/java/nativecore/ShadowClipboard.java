package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.Clipboard: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.Clipboard", isInAndroidSdk = false)
public class ShadowClipboard {

    @Implementation
    protected static void NativeOnClipboardChange() {
        NativeCore.call("Clipboard.NativeOnClipboardChange", void.class);
    }
}
