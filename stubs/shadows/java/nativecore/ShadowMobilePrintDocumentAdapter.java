package nativecore;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.MobilePrintDocumentAdapter: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.MobilePrintDocumentAdapter", isInAndroidSdk = false)
public class ShadowMobilePrintDocumentAdapter {

    @Implementation
    protected static int nativeOnPaginatePage(int mediaWidth, int mediaHeight, int marginLeft, int marginTop, int dpi, long nativeHandle) {
        return (int) NativeCore.call("MobilePrintDocumentAdapter.nativeOnPaginatePage", int.class, mediaWidth, mediaHeight, marginLeft, marginTop, dpi, nativeHandle);
    }

    @Implementation
    protected static void nativeOnDrawPage(@ClassName("com.e1c.mobile.GraphicsImpl") Object canvas, int pageNumber, long nativeHandle) {
        NativeCore.call("MobilePrintDocumentAdapter.nativeOnDrawPage", void.class, canvas, pageNumber, nativeHandle);
    }

    @Implementation
    protected static void nativeOnComplete(long nativeHandle) {
        NativeCore.call("MobilePrintDocumentAdapter.nativeOnComplete", void.class, nativeHandle);
    }
}
