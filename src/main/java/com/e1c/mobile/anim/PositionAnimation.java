/*
 * Moves a view in a straight line from (startX, startY) to (endX, endY). On every frame it sends
 * the point to the view's setPosition and records it in currentX and currentY; the Transformation
 * is left untouched. endAnimation restores the position through the AnimationSet and notifies
 * native code once for each nativeId.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class PositionAnimation extends Animation implements NativeAnimation
{
    private final float startX;
    private final float startY;
    float currentX;
    float currentY;
    
    private final float endX;
    private final float endY;
    
    long nativeId;
    IView view;

    /**
     * Arguments come in the order startX, endX, startY, endY, not grouped by point, so callers
     * must match that order.
     */
    public PositionAnimation(float startX, float endX, float startY, float endY, IView view)
    {
        super();
        this.startX = startX;
        this.currentX = startX;
        this.startY = startY;
        this.currentY = startY;
        this.endX = endX;
        this.endY = endY;
        this.view = view;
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

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Example: x going from 0 to 200 at interpolated time 0.75 gives 150. The time has already
        // passed through the Animation's interpolator.
        currentX = startX + (endX - startX) * interpolatedTime;
        currentY = startY + (endY - startY) * interpolatedTime;
        view.setPosition(currentX, currentY);
    }

    @Override
    public boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public void endAnimation(AnimationSet set, boolean success)
    {
        // Zero means nothing is pending. nativeId is reset after notifying, so a repeated call
        // does nothing.
        if (nativeId != 0)
        {
            set.restorePosition();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }

    @Override
    public int getAnimationType()
    {
        return AnimationSet.POSITION;
    }

    @Override
    public boolean isInvalidating()
    {
        return false;
    }
}
