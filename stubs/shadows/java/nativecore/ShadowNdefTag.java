package nativecore;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.nfc.ndef.NdefTag: every call goes to the journal, {@link NativeCore}.
 * The records parameter names its array type (public) itself: @ClassName with "[]" matched nothing,
 * so the read callback fell to Robolectric's no-op native. */
@Implements(className = "com.e1c.mobile.nfc.ndef.NdefTag", isInAndroidSdk = false)
public class ShadowNdefTag {

    @Implementation
    protected void NativeOnNdefMessageReadComplete(long callbackId, int size, InternalRecordNdef[] records) {
        NativeCore.call("nfc.ndef.NdefTag.NativeOnNdefMessageReadComplete", void.class, callbackId, size, records);
    }

    @Implementation
    protected void NativeOnNdefMessageReadFailed(long callbackId, String errorDescription) {
        NativeCore.call("nfc.ndef.NdefTag.NativeOnNdefMessageReadFailed", void.class, callbackId, errorDescription);
    }

    @Implementation
    protected void NativeOnNdefTagMakeReadonlyComplete(long callbackId) {
        NativeCore.call("nfc.ndef.NdefTag.NativeOnNdefTagMakeReadonlyComplete", void.class, callbackId);
    }

    @Implementation
    protected void NativeOnNdefTagMakeReadonlyFailed(long callbackId, String errorDescription) {
        NativeCore.call("nfc.ndef.NdefTag.NativeOnNdefTagMakeReadonlyFailed", void.class, callbackId, errorDescription);
    }

    @Implementation
    protected void NativeOnNdefMessageWriteComplete(long callbackId) {
        NativeCore.call("nfc.ndef.NdefTag.NativeOnNdefMessageWriteComplete", void.class, callbackId);
    }

    @Implementation
    protected void NativeOnNdefMessageWriteFailed(long callbackId, String errorDescription) {
        NativeCore.call("nfc.ndef.NdefTag.NativeOnNdefMessageWriteFailed", void.class, callbackId, errorDescription);
    }
}
