/*
 * Forwards each method's parameters, in declared order, under "App.<method>", so a test reads them
 * by position from NativeCore.last or NativeCore.calls. NativeSetProcessResult also stores
 * resultCode as "ProcessResult" for callbackHandle, because storeOrLoad treats its name as a
 * setter. The other void methods, NativeAppInit aside, only journal unless a test sets an answer.
 */
package nativecore;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands in for the native side of com.e1c.mobile.App: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.App", isInAndroidSdk = false)
public class ShadowApp extends ShadowActivity {

    @Implementation
    protected static void NativeOnKeyEvent(int action, int keyCode, int metaState, int unicodeChar) {
        NativeCore.call("App.NativeOnKeyEvent", void.class, action, keyCode, metaState, unicodeChar);
    }

    @Implementation
    protected static boolean NativeLoadLibs() {
        return (boolean) NativeCore.call("App.NativeLoadLibs", boolean.class);
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        NativeCore.call("App.NativeUnLoadLibs", void.class);
    }

    @Implementation
    protected static void NativeAppInit(String aCmdLine) {
        NativeCore.call("App.NativeAppInit", void.class, aCmdLine);
    }

    @Implementation
    protected static void NativeAppTerm() {
        NativeCore.call("App.NativeAppTerm", void.class);
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int newOrientation) {
        NativeCore.call("App.NativeOnOrientationChanged", void.class, newOrientation);
    }

    @Implementation
    protected static void NativeOnBack() {
        NativeCore.call("App.NativeOnBack", void.class);
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int width, int height, int bottomPadding) {
        NativeCore.call("App.NativeOnDesktopVisibleAreaChanged", void.class, width, height, bottomPadding);
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        NativeCore.call("App.NativeOnLowMemory", void.class);
    }

    @Implementation
    protected static void NativeOnLocaleChanged() {
        NativeCore.call("App.NativeOnLocaleChanged", void.class);
    }

    @Implementation
    protected static void NativeDownloadTaskComplete(long callbackId) {
        NativeCore.call("App.NativeDownloadTaskComplete", void.class, callbackId);
    }

    @Implementation
    protected static void NativeOnProximityStateChanged(boolean state) {
        NativeCore.call("App.NativeOnProximityStateChanged", void.class, state);
    }

    @Implementation
    protected static void NativeOnMultimediaContentChanged(int type) {
        NativeCore.call("App.NativeOnMultimediaContentChanged", void.class, type);
    }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean active) {
        NativeCore.call("App.NativeApplicationStateChanged", void.class, active);
    }

    @Implementation
    protected static void NativeApplicationDestroy() {
        NativeCore.call("App.NativeApplicationDestroy", void.class);
    }

    @Implementation
    protected static void NativeOnActivityResult(long callbackHandle, boolean controlResult, int resultCode, String data, String type, String packageName, @ClassName("android.os.Bundle") Object extras, @ClassName("android.content.ClipData") Object clipData) {
        NativeCore.call("App.NativeOnActivityResult", void.class, callbackHandle, controlResult, resultCode, data, type, packageName, extras, clipData);
    }

    @Implementation
    protected static void NativeSetProcessResult(long callbackHandle, int resultCode) {
        NativeCore.call("App.NativeSetProcessResult", void.class, callbackHandle, resultCode);
    }

    @Implementation
    protected static void NativeOnPermission(long callbackHandle, boolean state) {
        NativeCore.call("App.NativeOnPermission", void.class, callbackHandle, state);
    }
}
