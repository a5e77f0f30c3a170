package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.e1c.mobile.PrinterDriverZPL: every call goes to the journal, {@link NativeCore}.
 * encodeBitmapToGRF packs the pixels one bit each as GRF does (rows of (width + 7) / 8 bytes, most significant bit
 * first, 1 for a dark opaque pixel), unless a test set an answer.
 */
@Implements(className = "com.e1c.mobile.PrinterDriverZPL", isInAndroidSdk = false)
public class ShadowPrinterDriverZPL {

    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
        byte[] answer = (byte[]) NativeCore.call("PrinterDriverZPL.encodeBitmapToGRF", byte[].class, pixels, height, width);
        if (answer != null)
            return answer;
        int rowBytes = (width + 7) / 8;
        byte[] grf = new byte[height * rowBytes];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int luminance = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                // With width 10, rowBytes is 2, so a dark opaque pixel at x 9 sets bit 0x40 of its
                // row's second byte.
                if ((p >>> 24) >= 128 && luminance < 128)
                    grf[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
            }
        return grf;
    }
}
