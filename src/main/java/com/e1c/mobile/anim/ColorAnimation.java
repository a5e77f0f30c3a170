/*
 * Animates a view's background colour between two ARGB values, writing each frame's colour to the
 * view and keeping it in currentColor so a later animation or setter can start from it. As a child
 * of AnimationSet it reports the background-colour type. When ended with a native id, it restores
 * the set's stored colour and notifies the native side.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class ColorAnimation extends Animation implements NativeAnimation {
    long nativeId;

    private final int fromColor, toColor;
    int currentColor;
    IView view;

    public ColorAnimation(int fromColor, int toColor, IView view) {
        this.fromColor = fromColor;
        currentColor = fromColor;
        this.toColor = toColor;
        this.view = view;
        setFillBefore(false);
    }

    @Override
    public void setNativeId(long id) {
        nativeId = id;
    }

    public long getNativeId() {
        return nativeId;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each channel is interpolated separately, and alpha uses >>> so values of 128 and above
        // stay positive; for example, red going from 0 to 255 at 0.5 gives 127 after truncation.
        int from = fromColor;
        int to = toColor;
        int fa = from >>> 24, fr = from >> 16 & 255, fg = from >> 8 & 255, fb = from & 255;
        currentColor = Color.argb((int)(fa + ((to >>> 24) - fa)*interpolatedTime)
                , (int)(fr + ((to >> 16 & 255) - fr)*interpolatedTime)
                , (int)(fg + ((to >> 8 & 255) - fg)*interpolatedTime)
                , (int)(fb + ((to & 255) - fb)*interpolatedTime));
        view.setBackgroundColor (currentColor);
    }
    @Override public boolean willChangeTransformationMatrix() {
        return false;
    }
    @Override public boolean willChangeBounds() {
        return true;
    }

    @Override public boolean isInvalidating() {
        return true;
    }

    @Override
    public void endAnimation(AnimationSet a, boolean success) {
        // Runs at most once, because the id is cleared after the callback.
        if (nativeId != 0) {
            a.restoreBackgroundColor();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }
    @Override
    public int getAnimationType() {
        return AnimationSet.BACKGROUND_COLOR;
    }
}
