/*
 * Scales a view between start and end factors on each axis by writing a scale into the
 * Transformation matrix. The scale is taken around the view's pivot point, multiplied by a factor
 * the caller supplies. The three-argument getTransformation stores that factor, then the
 * framework's getTransformation calls applyTransformation, which also records the applied factors
 * in currentScaleX and currentScaleY. endAnimation restores scale through the AnimationSet and
 * notifies native code once for each nativeId.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class ScaleAnimation extends Animation implements NativeAnimation
{
    /**
     * Scratch point shared by all instances; getPivot refills it on every frame before it is used.
     */
    static PointF pivotPoint = new PointF();
    private float scale = 1.f;

    IView view;
    private final float startScaleX;
    float currentScaleX;
    private final float endScaleX;
    private final float startScaleY;
    float currentScaleY;
    private final float endScaleY;
    
    long nativeId;
    
    ScaleAnimation(IView view, float startScaleX, float endScaleX, float startScaleY, float endScaleY)
    {
        super();
        this.view = view;
        this.startScaleX = startScaleX;
        this.currentScaleX = startScaleX;
        this.endScaleX = endScaleX;
        this.startScaleY = startScaleY;
        this.currentScaleY = startScaleY;
        this.endScaleY = endScaleY;
        setFillBefore(false);
    }
    
    @Override
    public void setNativeId(long t)
    {
        nativeId = t;
    }
    
    public long getNativeId()
    {
        return nativeId;
    }

    /**
     * The stored factor multiplies the pivot coordinates. The inherited two-argument form reuses
     * whatever factor was stored last, which is 1 at first.
     */
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale)
    {
        this.scale = scale;
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        float scaleX = 1;
        float scaleY = 1;
        view.getPivot(pivotPoint);
        // An axis whose start and end are both 1 stays at exactly 1. Example: X going from 0.5 to
        // 1.5 at time 0.5 gives 1.0.
        if (startScaleX != 1 || endScaleX != 1)
            scaleX = startScaleX + (endScaleX - startScaleX) * interpolatedTime;
        if (startScaleY != 1 || endScaleY != 1)
            scaleY = startScaleY + (endScaleY - startScaleY) * interpolatedTime;
        // A (0, 0) pivot uses the plain scale about the origin. Otherwise pivot (40, 10) with
        // factor 2 scales about (80, 20).
        if (pivotPoint.x != 0 || pivotPoint.y != 0)
            t.getMatrix().setScale(scaleX, scaleY, scale * pivotPoint.x, scale * pivotPoint.y);
        else
            t.getMatrix().setScale(scaleX, scaleY);
        currentScaleX = scaleX;
        currentScaleY = scaleY;
    }
    
    @Override
    public void endAnimation(AnimationSet set, boolean success)
    {
        // Zero means nothing is pending. nativeId is reset after notifying, so a repeated call
        // does nothing.
        if (nativeId != 0)
        {
            set.restoreScale();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }

    @Override
    public int getAnimationType()
    {
        return AnimationSet.SCALE;
    }

    @Override
    public boolean isInvalidating()
    {
        return false;
    }
}
