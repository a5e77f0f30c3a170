/*
 * Sizes a TextureView camera preview. Once the surface reports its size, it picks a preview size
 * from the supported list, scales it to fit the view, stores the result for onMeasure and asks the
 * camera controller to create its preview session. measuredSize works as a once-per-surface latch:
 * setSizes, setSizesAndChoose and surface destruction clear it, and onViewSizeKnown only acts
 * while it is null. setSizesAndChoose fixes the preview size up front, while setSizes leaves it to
 * be chosen from the view size.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class AutoFitTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private CameraNewImpl cameraController;

    private Size[] supportedSizes;
    private Size previewSize;
    private Point measuredSize;

    // Last view size seen, reused by applyStoredSize.
    private int viewWidth;
    private int viewHeight;

    public AutoFitTextureView(Context context, CameraNewImpl cameraController) {
        super(context);
        this.cameraController = cameraController;
    }

    public void setSizes(Size[] sizes){
        supportedSizes = sizes;
        previewSize = null;
        measuredSize = null;
        // Registering as listener routes surface size callbacks to onViewSizeKnown.
        setSurfaceTextureListener(this);
    }

    public void setSizesAndChoose(Size[] sizes, Size defaultSize) {
        supportedSizes = sizes;
        previewSize = chooseOptimalSize(sizes,
                defaultSize.getWidth(),
                defaultSize.getHeight());
        measuredSize = null;
        setSurfaceTextureListener(this);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    protected void  onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Until a preview size is fitted, the view takes whatever size the parent offers.
        if (measuredSize == null ) {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }
        else {
            setMeasuredDimension(measuredSize.x, measuredSize.y);
        }
    }

    Size chooseOptimalSize(Size[] choices, int width, int height) {
        // Ratios are short side over long side, so orientation does not matter; a 1080x1920 target
        // gives 0.5625.
        boolean targetIsPortrait = width < height;
        float targetRatio = targetIsPortrait
                ? ((float) width) / ((float) height)
                : ((float) height) / ((float) width);
        float minRatioDelta = Float.MAX_VALUE;
        // The first pass finds the closest ratio among options within 1920x1080; the second pass
        // keeps only options at exactly that distance.
        for (Size option : choices) {
            if (option.getWidth() <= 1920
                    && option.getHeight() <= 1080) {
                boolean optionIsPortrait = option.getWidth() < option.getHeight();
                float optionRatio = optionIsPortrait
                        ? ((float) option.getWidth()) / ((float) option.getHeight())
                        : ((float) option.getHeight()) / ((float) option.getWidth());
                float d = Math.abs(targetRatio - optionRatio);
                if (d < minRatioDelta) {
                    minRatioDelta = d;
                }
            }
        }

        List<Size> bigEnoughGood = new ArrayList<Size>();
        List<Size> bigEnoughBad = new ArrayList<Size>();
        for (Size option : choices) {
            if (option.getWidth() <= 1920
                    && option.getHeight() <= 1080) {
                boolean optionIsPortrait = option.getWidth() < option.getHeight();
                float optionRatio = optionIsPortrait
                        ? ((float) option.getWidth()) / ((float) option.getHeight())
                        : ((float) option.getHeight()) / ((float) option.getWidth());
                float d = Math.abs(targetRatio - optionRatio);
                if (d == minRatioDelta) {
                    // Because && binds tighter than ||, an option qualifies in one of two ways: it
                    // matches the target's orientation and covers width by height, or, in any
                    // orientation, it covers the swapped target. Reaching 1920 or 1080 on a side
                    // counts as covering; for a 1080x1920 target, 1920x1080 qualifies through the
                    // swapped test while 1280x720 does not.
                    if ((targetIsPortrait == optionIsPortrait)
                            && ((option.getWidth() >= width) || (option.getWidth() >= 1920))
                            && ((option.getHeight() >= height) || (option.getHeight() >= 1080))
                            || ((option.getWidth() >= height) || (option.getWidth() >= 1080))
                            && ((option.getHeight() >= width) || (option.getHeight() >= 1920)))
                    {
                        bigEnoughGood.add(option);
                    }
                    else {
                        bigEnoughBad.add(option);
                    }
                }
            }
        }

        // The smallest covering option wins, otherwise the largest option with the best ratio; the
        // last branch is reached only when no option lies within 1920x1080, and an empty array
        // throws there.
        if (bigEnoughGood.size() > 0) {
            return Collections.min(bigEnoughGood, new CameraNewImpl.SizeAreaComparator());
        } else if (bigEnoughBad.size() > 0) {
            return Collections.max(bigEnoughBad, new CameraNewImpl.SizeAreaComparator());
        }
        else {
            for (Size option : choices) {
                if (option.getWidth() <= 1920
                        && option.getHeight() <= 1080)
                {
                    return option;
                }
            }
            return choices[0];
        }
    }

    Point scaleToFit (Size previewSize, int viewWidth, int viewHeight){
        float previewWidth = previewSize.getWidth();
        float previewHeight = previewSize.getHeight();

        // The preview is turned to the view's orientation before scaling.
        if ((previewHeight < previewWidth && viewHeight > viewWidth) ||
                (previewHeight > previewWidth && viewHeight < viewWidth)) {

            previewWidth = previewSize.getHeight();
            previewHeight = previewSize.getWidth();
        }

        float hScale = viewHeight / previewHeight;
        float vScale = viewWidth / previewWidth;

        // The smaller scale keeps the whole preview inside the view.
        float scale = hScale < vScale ? hScale : vScale;

        float width = previewHeight * scale;
        float height = previewWidth * scale;

        Point outSize = new Point();

        // x always gets the smaller of the two scaled sides and y the larger; a 1920x1080 preview
        // in a 1080x2000 view is swapped, scaled by 1 and gives 1080x1920.
        if (width < height) {
            outSize.x = (int) width;
            outSize.y = (int) height;
        }
        else {
            outSize.x = (int) height;
            outSize.y = (int) width;
        }

        return outSize;
    }


    void onViewSizeKnown (int width, int height){
        if (measuredSize == null) {

            viewWidth = width;
            viewHeight = height;

            if (previewSize == null) {
                previewSize = chooseOptimalSize(supportedSizes,
                        width, height);
            }

            measuredSize = scaleToFit(previewSize, width, height);
            requestLayout();

            // Runs after previewSize is set, so getPreviewSize is no longer null when the session
            // is created.
            cameraController.createPreviewSession();
        }
    }

    public void applyStoredSize() {
        // Does nothing while the surface is unavailable or a size is already fitted.
        if  (isAvailable()){
            onViewSizeKnown(viewWidth, viewHeight);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        onViewSizeKnown(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        onViewSizeKnown(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Clearing both lets the next available surface choose and fit again; returning true lets
        // the view release the SurfaceTexture.
        previewSize = null;
        measuredSize = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
