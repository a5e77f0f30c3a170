package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

/** Stands in for the native side of com.e1c.mobile.UIEdit: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.UIEdit", isInAndroidSdk = false)
public class ShadowUIEdit extends ShadowTextView {

    @Implementation
    protected static boolean NativeOnKeyPressed(long nativeView, int action, int keyCode, int metaState) {
        return (boolean) NativeCore.call("UIEdit.NativeOnKeyPressed", boolean.class, nativeView, action, keyCode, metaState);
    }

    @Implementation
    protected static boolean NativeOnFilter(long nativeView, String add, int insertPos, int count) {
        return (boolean) NativeCore.call("UIEdit.NativeOnFilter", boolean.class, nativeView, add, insertPos, count);
    }

    @Implementation
    protected static void NativeOnTextChanged(long nativeView, String text, int pos, int before) {
        NativeCore.call("UIEdit.NativeOnTextChanged", void.class, nativeView, text, pos, before);
    }

    @Implementation
    protected static void NativePostChanges(long nativeView, int paddingX, int paddingY, int end, int start, int layoutWidth, int layoutHeight, float textLeft, float textTop, float textRight, float textBottom, int scrollHeight, int lineScrollHeight) {
        NativeCore.call("UIEdit.NativePostChanges", void.class, nativeView, paddingX, paddingY, end, start, layoutWidth, layoutHeight, textLeft, textTop, textRight, textBottom, scrollHeight, lineScrollHeight);
    }

    @Implementation
    protected static void NativeOnFocusChanged(long nativeView, boolean focused) {
        NativeCore.call("UIEdit.NativeOnFocusChanged", void.class, nativeView, focused);
    }

    @Implementation
    protected static String[] NativeGetContextMenuItemsText(long nativeView) {
        return (String[]) NativeCore.call("UIEdit.NativeGetContextMenuItemsText", String[].class, nativeView);
    }

    @Implementation
    protected static int[] NativeGetContextMenuItemsID(long nativeView) {
        return (int[]) NativeCore.call("UIEdit.NativeGetContextMenuItemsID", int[].class, nativeView);
    }

    @Implementation
    protected static void NativeActionItemClicked(long nativeView, int actionId) {
        NativeCore.call("UIEdit.NativeActionItemClicked", void.class, nativeView, actionId);
    }

    @Implementation
    protected static boolean NativeCanCopy(long nativeView) {
        return (boolean) NativeCore.call("UIEdit.NativeCanCopy", boolean.class, nativeView);
    }
}
