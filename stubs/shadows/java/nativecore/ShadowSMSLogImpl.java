package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.SMSLogImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.SMSLogImpl", isInAndroidSdk = false)
public class ShadowSMSLogImpl {

    @Implementation
    protected static void addRecordToResult(long resultPtr, String address, long date, long dateSent, String body, int messageType, int read) {
        NativeCore.call("SMSLogImpl.addRecordToResult", void.class, resultPtr, address, date, dateSent, body, messageType, read);
    }

    @Implementation
    protected static void addMMSRecord(long resultPtr, String id, String[] address, long date, long dateSent, String mmsText, int messageType, int read) {
        NativeCore.call("SMSLogImpl.addMMSRecord", void.class, resultPtr, id, address, date, dateSent, mmsText, messageType, read);
    }

    @Implementation
    protected static void addMMSAttachment(long resultPtr, String type, byte[] data) {
        NativeCore.call("SMSLogImpl.addMMSAttachment", void.class, resultPtr, type, data);
    }
}
