/*
 * Lets a native-driven animation fade a view: applyTransformation writes the interpolated alpha
 * into each frame's Transformation, and endAnimation, called with the owning AnimationSet, reports
 * the finish to native code under the stored id.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

/**
 * Animates alpha between two values. currentAlpha keeps the last applied value so a follow-up
 * animation can start from it.
 */
class AlphaAnimation extends Animation implements NativeAnimation {
	private float fromAlpha, toAlpha;
	float currentAlpha;
	long nativeId;

	AlphaAnimation(float fromAlpha, float toAlpha) {
		// currentAlpha starts at fromAlpha so it holds a valid value before the first frame.
		this.fromAlpha = this.currentAlpha = fromAlpha;
		this.toAlpha = toAlpha;
		setFillBefore(false);
	}
	@Override
	public void setNativeId(long id) {
		nativeId = id;
	}

	public long getNativeId() {
		return nativeId;
	}
	
	@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in the interpolated time: from 0.2 to 1.0 at 0.5 gives 0.6.
		t.setAlpha(currentAlpha = fromAlpha + (toAlpha - fromAlpha) * interpolatedTime);
	}

	/**
	 * nativeId is cleared after reporting, so the end reaches native code at most once and a zero
	 * id reports nothing.
	 */
	@Override public void endAnimation(AnimationSet a, boolean success) {
		if (nativeId != 0) {
			a.restoreAlpha ();
			UIView.NativeOnAnimationEnd(nativeId, success);
			nativeId = 0;
		}
	}

	/**
	 * Only alpha changes, so neither the matrix nor the bounds need recomputing.
	 */
	@Override public boolean willChangeTransformationMatrix() {
		return false;
	}
	@Override public boolean willChangeBounds() {
		return false;
	}

	@Override public boolean isInvalidating() {
		return true;
	}

	@Override
	public int getAnimationType() {
		return AnimationSet.ALPHA;
	}
}
