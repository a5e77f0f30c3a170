/*
 * Stands in for the barcode scanner screen com.google.zxing.client.android.CaptureActivity that
 * com.e1c.mobile.BarcodeScannerImpl imports. That screen is outside code that no registry serves,
 * so this small replacement holds only the members the tree calls (showScanner, closeScanner,
 * showResultMessage) and hands the decoding to com.google.zxing:core.
 *
 * It shows the camera preview under the given title and decodes preview frames. Each decoded code
 * is sent to the app as the broadcast "com.zxing.scanner.BARCODE_RECEIVED" with the text in the
 * extra "BARCODE_RECEIVED"; scanning goes on after a short pause. When the screen closes (back or
 * closeScanner) it sends "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION". showResultMessage shows
 * the app's verdict on the last code: the code in green, or the error message in red. The meaning
 * of scannerType is not visible from its caller, so every format zxing reads is decoded.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    static final String ACTION_BARCODE_RECEIVED = "com.zxing.scanner.BARCODE_RECEIVED";
    static final String EXTRA_BARCODE_RECEIVED = "BARCODE_RECEIVED";
    static final String ACTION_ON_CLOSE = "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION";
    private static final String EXTRA_TITLE = "title";
    private static final long PAUSE_AFTER_CODE_MS = 1500;

    private static CaptureActivity instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Camera camera;
    private TextView statusText;
    private String lastCode;

    public static void showScanner(Activity activity, String title, int scannerType) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
    }

    public static void closeScanner() {
        final CaptureActivity scanner = instance;
        if (scanner != null) {
            scanner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanner.finish();
                }
            });
        }
    }

    public static void showResultMessage(final boolean result, final String errorMessage) {
        final CaptureActivity scanner = instance;
        if (scanner != null) {
            scanner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanner.statusText.setTextColor(result ? Color.GREEN : Color.RED);
                    scanner.statusText.setText(result ? scanner.lastCode : errorMessage);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        TextView titleText = createText(title, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleText.setTextColor(Color.WHITE);
        root.addView(titleText, titleText.getLayoutParams());
        statusText = createText(null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(statusText, statusText.getLayoutParams());
        setContentView(root, new ViewGroup.LayoutParams(-1, -1));

        decodeThread = new HandlerThread("BarcodeDecoder");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    private TextView createText(String text, int gravity) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(20);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0x80000000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = gravity;
        view.setLayoutParams(lp);
        return view;
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        decodeThread.quit();
        mainHandler.removeCallbacksAndMessages(null);
        if (instance == this)
            instance = null;
        super.onDestroy();
        if (isFinishing()) {
            Intent intent = new Intent(ACTION_ON_CLOSE);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    // The camera is held while the preview surface exists; the surface goes away when the screen
    // is hidden.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            requestFrame.run();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        mainHandler.removeCallbacks(requestFrame);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private final Runnable requestFrame = new Runnable() {
        @Override
        public void run() {
            if (camera != null)
                camera.setOneShotPreviewCallback(CaptureActivity.this);
        }
    };

    // One frame at a time is decoded off the UI thread; the next frame is asked for when it is
    // done.
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = decodeFrame(data, size.width, size.height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A frame decoded after the camera was let go is dropped.
                        if (CaptureActivity.this.camera == null)
                            return;
                        if (result != null)
                            onCodeDecoded(result.getText());
                        mainHandler.postDelayed(requestFrame, result != null ? PAUSE_AFTER_CODE_MS : 0);
                    }
                });
            }
        });
    }

    private void onCodeDecoded(String code) {
        lastCode = code;
        statusText.setTextColor(Color.WHITE);
        statusText.setText(code);
        Intent intent = new Intent(ACTION_BARCODE_RECEIVED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_BARCODE_RECEIVED, code);
        sendBroadcast(intent);
    }

    // The frame is NV21 from the sensor, which lies sideways to the portrait screen; the luminance
    // plane is tried as it is, then turned a quarter, so codes read in either direction.
    static Result decodeFrame(byte[] data, int width, int height) {
        Result result = decode(data, width, height);
        if (result == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + height - 1 - y] = data[y * width + x];
            result = decode(rotated, height, width);
        }
        return result;
    }

    private static Result decode(byte[] luminance, int width, int height) {
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return null;
        }
    }
}
