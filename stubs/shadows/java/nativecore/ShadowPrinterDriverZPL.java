package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native side of com.e1c.mobile.PrinterDriverZPL: every call goes to the journal, {@link NativeCore}. */
@Implements(className = "com.e1c.mobile.PrinterDriverZPL", isInAndroidSdk = false)
public class ShadowPrinterDriverZPL {

    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
        return (byte[]) NativeCore.call("PrinterDriverZPL.encodeBitmapToGRF", byte[].class, pixels, height, width);
    }
}
