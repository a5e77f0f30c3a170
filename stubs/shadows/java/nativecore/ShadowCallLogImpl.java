package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.CallLogImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.CallLogImpl", isInAndroidSdk = false)
public class ShadowCallLogImpl {

    @Implementation
    protected static void addRecordToResult(long destination, String number, long date, int type, int duration) {
        NativeCore.call("CallLogImpl.addRecordToResult", void.class, destination, number, date, type, duration);
    }
}
