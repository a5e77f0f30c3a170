package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.PushNotificationService: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.PushNotificationService", isInAndroidSdk = false)
public class ShadowPushNotificationService {

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean temporary) {
        NativeCore.call("PushNotificationService.NativeProcessNotification", void.class, base, text, title, data, local, temporary);
    }

    @Implementation
    protected static void NativeStoreNotification(String base, String text, String title, String data, boolean local) {
        NativeCore.call("PushNotificationService.NativeStoreNotification", void.class, base, text, title, data, local);
    }

    @Implementation
    protected static boolean NativeCheckNotification(String sideId, String base) {
        return (boolean) NativeCore.call("PushNotificationService.NativeCheckNotification", boolean.class, sideId, base);
    }

    @Implementation
    protected static void NativeFake() {
        NativeCore.call("PushNotificationService.NativeFake", void.class);
    }
}
