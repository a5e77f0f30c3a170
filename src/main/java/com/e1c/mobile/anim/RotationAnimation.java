/*
 * Rotates a view between two angles in degrees by writing a rotation into the Transformation
 * matrix instead of calling the view. The rotation turns around the view's pivot point, multiplied
 * by a factor the caller supplies. The three-argument getTransformation stores that factor and
 * then delegates to the framework, which calls applyTransformation. endAnimation restores rotation
 * through the AnimationSet and notifies native code once for each nativeId.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class RotationAnimation extends Animation implements NativeAnimation
{
    /**
     * Scratch point shared by every instance. getPivot refills it before each read, so it carries
     * nothing from one frame to the next.
     */
    static PointF pivotPoint = new PointF();
    private float scale = 1.f;

    IView view;

    private final float startAngle;
    float currentAngle;
    private final float endAngle;

    long nativeId;

    RotationAnimation(IView view, float startAngle, float endAngle)
    {
        super();
        this.view = view;
        this.startAngle = startAngle;
        this.currentAngle = startAngle;
        this.endAngle = endAngle;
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

    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale)
    {
        this.scale = scale;
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        float angle = startAngle + (endAngle - startAngle) * interpolatedTime;
        view.getPivot(pivotPoint);
        // A (0, 0) pivot uses the plain rotation about the origin. Example: pivot (50, 20) with
        // scale 2 rotates about (100, 40).
        if (pivotPoint.x != 0 || pivotPoint.y != 0)
            t.getMatrix().setRotate(angle, pivotPoint.x * scale, pivotPoint.y * scale);
        else
            t.getMatrix().setRotate(angle);
        // The stored angle is the one applied on the latest frame.
        currentAngle = angle;
    }

    @Override
    public void endAnimation(AnimationSet set, boolean success)
    {
        // A zero id means no end notification is pending. Clearing the id afterwards turns later
        // calls into no-ops.
        if (nativeId != 0)
        {
            set.restoreRotation();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }

    @Override
    public int getAnimationType()
    {
        return AnimationSet.ROTATION;
    }

    @Override
    public boolean isInvalidating()
    {
        return false;
    }
}
