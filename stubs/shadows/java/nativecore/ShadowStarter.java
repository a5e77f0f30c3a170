package nativecore;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Stands in for the native side of com.e1c.mobile.Starter: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.Starter", isInAndroidSdk = false)
public class ShadowStarter extends ShadowBroadcastReceiver {

    @Implementation
    protected static void startCmd(String cmd) {
        NativeCore.call("Starter.startCmd", void.class, cmd);
    }

    @Implementation
    protected static void startWithDeepLink(String link, boolean base, @ClassName("android.os.Bundle") Object extras) {
        NativeCore.call("Starter.startWithDeepLink", void.class, link, base, extras);
    }

    @Implementation
    protected static void addFileShareUri(String uriStr, String mimeType) {
        NativeCore.call("Starter.addFileShareUri", void.class, uriStr, mimeType);
    }

    @Implementation
    protected static void addFileShareString(String str) {
        NativeCore.call("Starter.addFileShareString", void.class, str);
    }

    @Implementation
    protected static void startWithFileShare(boolean base, @ClassName("android.os.Bundle") Object extras, boolean editable) {
        NativeCore.call("Starter.startWithFileShare", void.class, base, extras, editable);
    }
}
