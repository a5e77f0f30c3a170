package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.MultimediaToolsImpl: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.MultimediaToolsImpl", isInAndroidSdk = false)
public class ShadowMultimediaToolsImpl {

    @Implementation
    protected static boolean NativeTryLockDevices(int audioOutput, int audioInput) {
        return (boolean) NativeCore.call("MultimediaToolsImpl.NativeTryLockDevices", boolean.class, audioOutput, audioInput);
    }

    @Implementation
    protected static void NativeUnlockDevices(int deviceMask) {
        NativeCore.call("MultimediaToolsImpl.NativeUnlockDevices", void.class, deviceMask);
    }

    @Implementation
    protected static void NativePlayAudioComplete(long nativePtr, int offsetSeconds) {
        NativeCore.call("MultimediaToolsImpl.NativePlayAudioComplete", void.class, nativePtr, offsetSeconds);
    }

    @Implementation
    protected static void NativeTtsInitialized(long nativePtr) {
        NativeCore.call("MultimediaToolsImpl.NativeTtsInitialized", void.class, nativePtr);
    }

    @Implementation
    protected static void NativeOnPlayTextComplete(long nativePtr) {
        NativeCore.call("MultimediaToolsImpl.NativeOnPlayTextComplete", void.class, nativePtr);
    }

    @Implementation
    protected static Object NativeOpenAudioRecordStream(long nativePtr) {
        return (Object) NativeCore.call("MultimediaToolsImpl.NativeOpenAudioRecordStream", Object.class, nativePtr);
    }

    @Implementation
    protected static void NativeOnStopAudioRecording(long nativePtr) {
        NativeCore.call("MultimediaToolsImpl.NativeOnStopAudioRecording", void.class, nativePtr);
    }

    @Implementation
    protected static void NativeWriteAudioBuffer(long nativePtr, byte[] bytes, int length) {
        NativeCore.call("MultimediaToolsImpl.NativeWriteAudioBuffer", void.class, nativePtr, bytes, length);
    }
}
