package webrtchost;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the JPEG encoder behind android.graphics.YuvImage.compressToJpeg (NV21), which
 * Robolectric lacks: the JVM's own JPEG writer. {@link #failNext} makes the next encoding fail, as
 * the native encoder may, writing nothing and answering false.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    public static volatile boolean failNext;

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (failNext) {
            failNext = false;
            return false;
        }
        byte[] yuv = real.getYuvData();
        int stride = real.getStrides()[0], uvStride = real.getStrides()[1];
        int chroma = stride * real.getHeight();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int row = rect.top; row < rect.bottom; row++)
            for (int col = rect.left; col < rect.right; col++) {
                int y = yuv[row * stride + col] & 0xff;
                // Reads every image as NV21 (V then U after luma), though the platform encoder
                // also takes YUY2.
                int at = chroma + (row / 2) * uvStride + (col / 2) * 2;
                int v = (yuv[at] & 0xff) - 128, u = (yuv[at + 1] & 0xff) - 128;
                int r = clamp(y + 1.402 * v), g = clamp(y - 0.344 * u - 0.714 * v), b = clamp(y + 1.772 * u);
                image.setRGB(col - rect.left, row - rect.top, (r << 16) | (g << 8) | b);
            }
        try {
            // The quality argument is ignored, so size and detail differ from the native
            // encoder's.
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
