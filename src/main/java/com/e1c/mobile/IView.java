/*
 * Declares the operations native code calls on a view, keyed by the long handle getNativeView
 * returns. Most properties are pushed together through doSync. The getters that take a PointF or
 * RectF fill the caller's object instead of returning a new one.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

import androidx.annotation.Keep;

/**
 * A view that native code drives through its nativeView handle. Implemented by View subclasses,
 * which supply getAnimation and setAnimation. Bounds carry the scroll origin in left and top and
 * the size in right and bottom; the position is the centre.
 */
@Keep
public interface IView
{
	long getNativeView();

	void setVisible(boolean visible);

	void removeFromParent();

	void detachNative();

	boolean isEnabledRecursive();

	int getBackgroundColor();

	void setBackgroundColor(int color);

	int getBorderColor();

	void setBorderColor(int color);

	void applyLayout();

	void setBounds(float scrollX, float scrollY, float width, float height);

	void setPosition(float x, float y);

	void getBounds(RectF value);

	void getPosition(PointF value);

	void getPivot(PointF value);

	Animation getAnimation();

	void setAnimation(Animation animation);

	void doSyncChildren(IView[] children);

	/**
	 * Parameters come in groups, each led by a Changed flag for the values after it. The frame
	 * durations, tint and crop values have no flag of their own and come after the contents group.
	 */
	void doSync(boolean enabledChanged, boolean enabled,
	            boolean viewEnabledChanged, boolean viewEnabled,
	            boolean borderWidthChanged, int borderColor, int borderWidth,
	            boolean cornerRadiusChanged, float cornerRadius,
	            boolean backgroundColorChanged, int backgroundColor,
	            boolean boundsChanged, float scrollX, float scrollY, float boundsWidth, float boundsHeight,
	            boolean positionChanged, float posX, float posY,
	            boolean rotationChanged, float rotation,
	            boolean scaleChanged, float scaleX, float scaleY,
	            boolean alphaChanged, float alpha,
	            boolean fadeChanged, boolean fadeEnabled, float fadeLeft, float fadeLeftMax, float fadeRight, float fadeRightMax,
	            boolean contentsChanged, Object imagesOrImage, int[] frameDurations,
	            boolean tintEnabled, int tintColor,
	            int cropLeft, int cropTop, int cropRight, int cropBottom,
	            boolean ninePatchChanged, int ninePatchLeft, int ninePatchTop, int ninePatchRight, int ninePatchBottom,
	            boolean modeFlagsChanged, int modeFlags,
	            boolean clipChanged, boolean clipEnabled,
	            boolean invalidateChanged, float invalidateAfterAnimation, int invalidateAfterAnimationFrame,
	            boolean clipChildrenChanged, boolean clipChildren);

	void traceViews(int nest);
}
