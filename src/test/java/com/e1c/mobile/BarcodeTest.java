/*
 * Runs the scanner flow end to end. BarcodeScannerImpl.showScanner starts CaptureActivity, the
 * shadow camera feeds it frames drawn by frame, and each decoded code must reach native through
 * NativeOnBarcodeReceive with the handle given to showScanner. Result messages are checked on the
 * status line. Closing must finish the screen, report NativeOnCloseScanner once, release the
 * camera and stop forwarding codes.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Issue 10: the scanner screen and its bridge to native. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest extends AppRun {

    /**
     * ShadowCamera's camera list is static, so the camera a test adds is removed after it.
     */
    @After
    public void clearCameras() {
        ShadowCamera.clearCameraInfo();
    }

    /** An NV21 preview frame of the camera's preview size holding the code. */
    private static byte[] frame(Camera camera, BarcodeFormat format, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is requested at two thirds of the preview size and centred. For a 640x480
        // preview that asks for 426x320, and the NV21 buffer holds 640*480 luma bytes plus half as
        // many chroma bytes, 460800 in all.
        BitMatrix m = new MultiFormatWriter().encode(text, format, size.width * 2 / 3, size.height * 2 / 3);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // All bytes start at 0xFF, a white image. Only luma bytes under set modules are cleared to
        // 0; the chroma half is never touched.
        Arrays.fill(nv21, (byte) 0xFF);
        int dx = (size.width - m.getWidth()) / 2, dy = (size.height - m.getHeight()) / 2;
        // Module (x, y) lands at row y + dy and column x + dx of the row-major luma plane. dx and
        // dy use the matrix's own width and height.
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y))
                    nv21[(y + dy) * size.width + x + dx] = 0;
        return nv21;
    }

    private static List<NativeCore.Call> received() {
        return NativeCore.calls("BarcodeScannerImpl.NativeOnBarcodeReceive");
    }

    @Test
    public void scannedCodesReachNativeUntilTheScannerCloses() throws Exception {
        startApp(null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera id 0 with default info gives the scan screen a camera to open.
        ShadowCamera.addCameraInfo(0, back);

        // 42 is the handle native passes in. It comes back as the first argument of every
        // callback, as 42L.
        BarcodeScannerImpl.showScanner(42, "Scan", 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CaptureActivity screen = scanner.get();
        assertEquals("Scan", screen.getTitle().toString());
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The content root holds the preview at index 0 and the status line at index 2.
        // surfaceCreated is called by hand because no surface is created here; after it the camera
        // field is set and previewing.
        SurfaceView preview = (SurfaceView) root.getChildAt(0);
        // The system creates the preview surface.
        screen.surfaceCreated(preview.getHolder());
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.EAN_13, "4600000000008"));
        assertTrue(waitFor(() -> received().size() == 1));
        assertEquals(Arrays.asList(42L, "4600000000008"), Arrays.asList(received().get(0).args));
        // Scanning goes on after a pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The 2 s clock advance lets the delay after the first code expire, so this second frame
        // is decoded.
        shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.QR_CODE, "https://example.org/a"));
        assertTrue(waitFor(() -> received().size() == 2));
        assertEquals(Arrays.asList(42L, "https://example.org/a"), Arrays.asList(received().get(1).args));

        TextView status = (TextView) root.getChildAt(2);
        BarcodeScannerImpl.showResultMessage(false, "Unknown code");
        idle();
        assertEquals("Unknown code", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // Success with a null message shows the last scanned text instead.
        BarcodeScannerImpl.showResultMessage(true, null);
        idle();
        assertEquals("https://example.org/a", status.getText().toString());

        BarcodeScannerImpl.closeScanner();
        idle();
        assertTrue(screen.isFinishing());
        // The close callback and the camera release are checked only after the lifecycle has run
        // through destroy.
        scanner.pause().stop().destroy();
        idle();
        assertEquals(1, NativeCore.calls("BarcodeScannerImpl.NativeOnCloseScanner").size());
        assertEquals(42L, NativeCore.last("BarcodeScannerImpl.NativeOnCloseScanner").arg(0));
        assertTrue(shadowOf(camera).isReleased());

        // A code after the close reaches nothing.
        app.sendBroadcast(new Intent("com.zxing.scanner.BARCODE_RECEIVED").setPackage(app.getPackageName())
                .putExtra("BARCODE_RECEIVED", "123"));
        idle();
        // The count stays at the two codes scanned before the close, even though the broadcast
        // uses the scanner's own action and package.
        assertEquals(2, received().size());
    }
}
