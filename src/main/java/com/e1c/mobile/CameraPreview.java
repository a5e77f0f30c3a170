/*
 * Shows a live camera preview in a SurfaceView and resizes the view to match the preview's shape.
 * The constructor registers the view as its own surface callback and, when a picture size is
 * given, picks a preview size and target ratio from it. onMeasure records the space the parent
 * offers. The next surfaceChanged, while surfaceSize is null, computes the surface size from that
 * space, configures and starts the camera, and requests a layout so onMeasure reports the new
 * size. surfaceCreated attaches the camera to the surface, and surfaceDestroyed clears surfaceSize
 * so the next surfaceChanged recomputes it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

@SuppressLint({"ViewConstructor"})
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    // Short side over long side of the picture size, so at most 1. It stays 0 when no picture size
    // was given, which turns off the size correction in surfaceChanged.
    private float aspectRatio;
    private Camera camera;
    // Set in the constructor from the picture size, or else in surfaceChanged from the view size.
    private Camera.Size previewSize;
    // Size that onMeasure reports once it has been computed. While it is null, surfaceChanged runs
    // its camera setup, so the setup runs once per surface.
    private Point surfaceSize;
    // Last size offered by the parent in onMeasure; surfaceChanged fits the surface into this
    // area.
    private Point viewSize = new Point();

    // surfaceChanged casts the context to CaptureActivity. pictureSize may be null, and then the
    // preview size is chosen later from the view size.
    public CameraPreview(CaptureActivity context, Camera camera, Camera.Size pictureSize) {
        super(context);
        this.camera = camera;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is what older platform versions need for camera preview; newer
        // ones ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (pictureSize != null) {
            // For example, a 4000x3000 picture size gives aspectRatio 0.75, the same value a
            // 3000x4000 size would give.
            this.previewSize = findBestPreviewSize(camera.getParameters().getSupportedPreviewSizes(), pictureSize.width, pictureSize.height);
            this.aspectRatio = pictureSize.width > pictureSize.height ? (float) pictureSize.height / pictureSize.width : (float) pictureSize.width / pictureSize.height;
        }
    }

    // Picks the supported size that fits the display and whose aspect ratio is closest to the target one
    private Camera.Size findBestPreviewSize(List<Camera.Size> sizes, float targetWidth, float targetHeight) {
        float sizeRatio;
        // The ratio is normalized to short over long side, so orientation does not matter: a
        // 1080x1920 target gives 0.5625.
        float targetRatio = targetWidth > targetHeight ? targetHeight / targetWidth : targetWidth / targetHeight;
        Camera.Size bestSize = null;
        float bestScore = Float.MAX_VALUE;
        Point displaySize = new Point();
        // getRealSize counts the system bars and is used where the platform offers it; older
        // versions have only getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealSize(displaySize);
        } else {
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(displaySize);
        }
        // maxW is the long display side and maxH the short one, so each size's width is checked
        // against the long side and its height against the short side.
        int maxW = displaySize.x > displaySize.y ? displaySize.x : displaySize.y;
        int maxH = displaySize.x > displaySize.y ? displaySize.y : displaySize.x;
        for (Camera.Size size : sizes) {
            if (size.width <= maxW && size.height <= maxH) {
                if (size.height > size.width) {
                    sizeRatio = (float) size.width / size.height;
                } else {
                    sizeRatio = (float) size.height / size.width;
                }
                // Example: with target 0.75, a 1280x720 size scores 0.1875 and a 640x480 size
                // scores 0. Because the comparison is strict, the first of several equal scores
                // wins. If no size fits the display, null is returned.
                float score = Math.abs(targetRatio - sizeRatio);
                if (score < bestScore) {
                    bestScore = score;
                    bestSize = size;
                }
            }
        }
        return bestSize;
    }

    // Scales the preview to fit inside maxWidth x maxHeight and returns it as a Point whose x is
    // the short side. Example: a 1280x720 preview in a 1080x1920 area is swapped to 720x1280, and
    // the scale is min(1920/1280, 1080/720) = 1.5. That gives 1920 and 1080, which are returned as
    // (1080, 1920).
    private static Point computeSurfaceSize(Camera.Size previewSize, float maxWidth, float maxHeight) {
        float previewWidth = previewSize.width;
        float previewHeight = previewSize.height;
        // The preview's sides are swapped when its orientation differs from the area's, so that
        // long side is matched with long side.
        if ((previewHeight < previewWidth && maxHeight > maxWidth) || (previewHeight > previewWidth && maxHeight < maxWidth)) {
            float s = previewWidth;
            previewWidth = previewHeight;
            previewHeight = s;
        }
        // The smaller factor keeps both sides inside the area.
        float scale = Math.min(maxHeight / previewHeight, maxWidth / previewWidth);
        float surfaceWidth = previewHeight * scale;
        float surfaceHeight = previewWidth * scale;
        // The shorter side is always put in x, so the result is portrait-shaped whatever the
        // area's shape.
        return surfaceWidth < surfaceHeight ? new Point((int) surfaceWidth, (int) surfaceHeight) : new Point((int) surfaceHeight, (int) surfaceWidth);
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // viewSize must already hold the measured size from onMeasure. Setup is skipped once
        // surfaceSize is set, until surfaceDestroyed clears it.
        if (this.camera != null && this.surfaceSize == null) {
            Utils.logDebug(this + ".surfaceChanged()");
            Camera.Parameters parameters = this.camera.getParameters();
            float maxWidth = this.viewSize.x;
            float maxHeight = this.viewSize.y;
            // With no picture size, the preview size is fitted to the view's own size.
            if (this.previewSize == null) {
                this.previewSize = findBestPreviewSize(parameters.getSupportedPreviewSizes(), maxWidth, maxHeight);
            }
            this.surfaceSize = computeSurfaceSize(this.previewSize, maxWidth, maxHeight);
            // Both ratios are short side over long side. Example: aspectRatio 0.75 against a
            // 1080x1920 surface (0.5625) differs by 0.1875. The factor 1.1875 grows the surface to
            // 1282x2280, which keeps the surface ratio and enlarges it past the offered space.
            if (this.aspectRatio > 0.0f) {
                float surfaceAspectRatio = (float) this.surfaceSize.x / this.surfaceSize.y;
                if (Math.abs(this.aspectRatio - surfaceAspectRatio) > 0.01f) {
                    float coeff = 1.0f + Math.abs(this.aspectRatio - surfaceAspectRatio);
                    this.surfaceSize.set((int) (this.surfaceSize.x * coeff), (int) (this.surfaceSize.y * coeff));
                }
            }
            // The chosen preview size is written into the parameters and applied before the
            // preview is started.
            parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
            this.camera.setParameters(parameters);
            // If starting the preview throws, the activity is finished with the stack trace as the
            // camera error.
            try {
                this.camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                ((CaptureActivity) getContext()).finishWithCameraError(Utils.getStackTraceString(e));
            }
            // Requesting a layout makes onMeasure report the new surfaceSize instead of the
            // offered space.
            requestLayout();
            ((CaptureActivity) getContext()).alignRotationLegacy();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewSize.x = View.MeasureSpec.getSize(widthMeasureSpec);
        this.viewSize.y = View.MeasureSpec.getSize(heightMeasureSpec);
        // Until the surface size is known, the view takes all the offered space.
        if (this.surfaceSize == null) {
            setMeasuredDimension(this.viewSize.x, this.viewSize.y);
        } else {
            setMeasuredDimension(this.surfaceSize.x, this.surfaceSize.y);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            Utils.logDebug(this + ".surfaceCreated()");
            // The surface is attached to the camera here, before surfaceChanged starts the
            // preview; an IOException is only printed.
            this.camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The preview is not stopped here; only the size is cleared, so a new surface gets a fresh
        // setup.
        this.surfaceSize = null;
    }
}
