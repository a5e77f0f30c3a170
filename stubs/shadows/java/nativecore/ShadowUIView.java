package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Stands in for the native side of com.e1c.mobile.UIView: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.UIView", isInAndroidSdk = false)
public class ShadowUIView extends ShadowViewGroup {

    @Implementation
    protected static void NativeOnAnimationEnd(long nativeView, boolean pendingAnimation) {
        NativeCore.call("UIView.NativeOnAnimationEnd", void.class, nativeView, pendingAnimation);
    }

    @Implementation
    protected static void NativeActionItemClicked(long nativeView, int id) {
        NativeCore.call("UIView.NativeActionItemClicked", void.class, nativeView, id);
    }

    @Implementation
    protected static void NativeOnTouchEvent(long windowHandle, int eventType, long time, int pointerId, int pointerCount, int[] pointerIds, float[] pointerX, float[] pointerY, boolean astral) {
        NativeCore.call("UIView.NativeOnTouchEvent", void.class, windowHandle, eventType, time, pointerId, pointerCount, pointerIds, pointerX, pointerY, astral);
    }
}
