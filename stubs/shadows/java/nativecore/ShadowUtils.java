package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.Utils: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.Utils", isInAndroidSdk = false)
public class ShadowUtils {

    @Implementation
    protected static String NativeLoadString(String id) {
        return (String) NativeCore.call("Utils.NativeLoadString", String.class, id);
    }
}
