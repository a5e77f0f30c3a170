/*
 * Animates a view's rectangle by interpolating its four edges from a start rectangle to an end
 * rectangle, and passes the edges to the view's setBounds on every frame. The current edges are
 * kept in left, top, right and bottom, which start at the start values. endAnimation restores
 * bounds through the AnimationSet and notifies native code, guarded by nativeId.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BoundsAnimation extends Animation implements NativeAnimation
{
    private final float startLeft;
    private final float startTop;
    private final float startRight;
    private final float startBottom;
    
    private final float endLeft;
    private final float endTop;
    private final float endRight;
    private final float endBottom;
    
    /**
     * Edges as last sent to the view. The constructor seeds them with the start rectangle, so an
     * edge that never changes keeps its start value.
     */
    float left, top, right, bottom;
    
    long nativeId;
    IView view;
    
    public BoundsAnimation(float l1, float t1, float r1, float b1,
                           float l2, float t2, float r2, float b2, IView view)
    {
        super();
        startLeft = l1;
        left = l1;
        startTop = t1;
        top = t1;
        startRight = r1;
        right = r1;
        startBottom = b1;
        bottom = b1;
        
        endLeft = l2;
        endTop = t2;
        endRight = r2;
        endBottom = b2;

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
        // Only edges whose start and end differ are recomputed; the other edges keep their seeded
        // value. Example: left going from 10 to 30 at time 0.25 gives 10 + 20 * 0.25 = 15, while a
        // right edge fixed at 100 stays 100.
        if (startLeft != endLeft)
            left = startLeft + (endLeft - startLeft) * interpolatedTime;
        if (startTop != endTop)
            top = startTop + (endTop - startTop) * interpolatedTime;
        if (startRight != endRight)
            right = startRight + (endRight - startRight) * interpolatedTime;
        if (startBottom != endBottom)
            bottom = startBottom + (endBottom - startBottom) * interpolatedTime;
        
        // All four edges go to the view on every frame, including the ones that are not animated.
        view.setBounds(left, top, right, bottom);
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
            set.restoreBounds();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }

    @Override
    public int getAnimationType()
    {
        return AnimationSet.BOUNDS;
    }

    @Override
    public void setFillAfter(boolean b)
    {
        // Fill-after is deliberately ignored for bounds animation
    }

    @Override
    public boolean isInvalidating()
    {
        return false;
    }
}
