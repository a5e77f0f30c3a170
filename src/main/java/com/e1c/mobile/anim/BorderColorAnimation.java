/*
 * Animates a view's border color by interpolating the alpha, red, green and blue channels
 * separately between a start and an end color, and pushes the result to the view on every frame.
 * applyTransformation stores the blended color in currentColor and calls setBorderColor; it leaves
 * the Transformation untouched. endAnimation restores the border color through the AnimationSet
 * and reports completion to native code, keyed by nativeId.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BorderColorAnimation extends Animation implements NativeAnimation
{
    private final int startColor;
    /**
     * Last color sent to the view; it starts at startColor, so it holds a real color before the
     * first frame runs.
     */
    int currentColor;
    private final int endColor;
    long nativeId;
    IView view;
    
    public BorderColorAnimation(int startColor, int endColor, IView view)
    {
        super();
        this.startColor = startColor;
        currentColor = startColor;
        this.endColor = endColor;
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
        // The unsigned shift keeps alpha in 0..255. A signed shift with no mask would give a
        // negative alpha for colors whose top bit is set.
        int a = (startColor >>> 24);
        int r = ((startColor >> 16) & 0xFF);
        int g = ((startColor >> 8) & 0xFF);
        int b = (startColor & 0xFF);

        // Deltas may be negative. Example: red going from 200 to 0 at time 0.3 gives 200 + (-200 *
        // 0.3) = 140. The int cast truncates, so 127.5 becomes 127.
        int da = (endColor >>> 24) - a;
        int dr = ((endColor >> 16) & 0xFF) - r;
        int dg = ((endColor >> 8) & 0xFF) - g;
        int db = (endColor & 0xFF) - b;

        currentColor = Color.argb(
            (int)(a + da * interpolatedTime),
            (int)(r + dr * interpolatedTime),
            (int)(g + dg * interpolatedTime),
            (int)(b + db * interpolatedTime)
        );
        view.setBorderColor(currentColor);
    }

    @Override
    public boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }

    @Override
    public boolean isInvalidating()
    {
        return true;
    }

    @Override
    public void endAnimation(AnimationSet set, boolean success)
    {
        // Zero means nothing is pending. Restore and native notification run once, then nativeId
        // is reset so a repeated call does nothing.
        if (nativeId != 0)
        {
            set.restoreBorderColor();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }

    @Override
    public int getAnimationType()
    {
        return AnimationSet.BORDER_COLOR;
    }
}
