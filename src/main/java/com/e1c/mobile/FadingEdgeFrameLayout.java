package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that fades its children toward transparency at the left and right edges by masking
 * them with horizontal alpha gradients.
 */
public class FadingEdgeFrameLayout extends FrameLayout
{
	// define fading edges
	private boolean fadeEnabled = false;
	private int leftFadeWidth = 0;
	private int rightFadeWidth = 0;

	// define the gradient to be used for the fading edges
	private static final int FADE_COLORS[] = {0, 0xFF000000};

	// paint to draw the fading edges
	private Paint leftPaint = null;
	private Paint rightPaint = null;

	// rect used to draw the fading edges
	private Rect leftRect = null;
	private Rect rightRect = null;

	// used to track changes that require updating the gradients
	private int dirtyFlags = 0;

	private float leftFraction = 0.0f;
	private float rightFraction = 0.0f;

	public FadingEdgeFrameLayout(Context context)
	{
		super(context);
	}

	/**
	 * rightFraction marks where the right fade starts, not its width. For a width of 400, left 0.1
	 * gives a 40 px fade, and right 0.9 gives a 40 px fade, because 400 * (1 - 0.9) = 40.
	 */
	public void setFade(boolean fadeEnabled, float leftFraction, float leftFractionMax,
						float rightFraction, float rightFractionMax)
	{
		if ((this.fadeEnabled == fadeEnabled) && (this.leftFraction == leftFraction)
				&& (this.rightFraction == rightFraction))
		{
			return;
		}

		this.fadeEnabled = fadeEnabled;
		this.leftFraction = leftFraction;
		this.rightFraction = rightFraction;

		updateFadeState();
	}

	public void updateFadeState()
	{
		if (fadeEnabled)
		{
			// These widths use the width at call time; onSizeChanged recomputes them when the width
			// changes.
			leftFadeWidth = Math.round(getWidth() * leftFraction);
			rightFadeWidth = Math.round(getWidth() * (1.0f - rightFraction));

			if (leftFadeWidth > 0)
				dirtyFlags |= 1;
			if (rightFadeWidth > 0)
				dirtyFlags |= 2;

			// pre-create the compositing paint to be used
			PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			leftPaint.setXfermode(xfermode);
			rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			rightPaint.setXfermode(xfermode);

			// pre-create the rect to be used for drawing
			leftRect = new Rect();
			rightRect = new Rect();
		}
		else
		{
			leftFadeWidth = 0;
			rightFadeWidth = 0;
			leftPaint = null;
			rightPaint = null;
			leftRect = null;
			rightRect = null;
			dirtyFlags = 0;
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		if (getPaddingLeft() != left)
			dirtyFlags |= 1;
		if (getPaddingRight() != right)
			dirtyFlags |= 2;

		super.setPadding(left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// the y gradient never has to change, but the x gradient changes with width
		// since the fade takes a fraction of the width.
		// if the width ever changes, that invalidates the gradient and the fade widths.
		if (w != oldw)
		{
			updateFadeState();
			dirtyFlags |= 3;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();

		// These paths draw without fading and skip the offscreen layer. They also avoid the rects
		// and paints, which are null when fading is disabled.
		if (getVisibility() == View.GONE || width == 0 || height == 0 || !fadeEnabled)
		{
			super.dispatchDraw(canvas);
			return;
		}

		// refresh gradient if the left/right padding has changed
		if ((dirtyFlags & 1) == 1)
		{
			dirtyFlags = dirtyFlags & ~1;

			int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			// The fade is clamped to the space inside the padding.
			int width1 = Math.min(leftFadeWidth, availableWidth);
			int left1 = getPaddingLeft();
			int top1 = getPaddingTop();
			int right1 = left1 + width1;
			int bottom1 = getHeight() - getPaddingBottom();
			leftRect.set(left1, top1, right1, bottom1);

			LinearGradient gradient = new LinearGradient(left1, top1, right1, top1,
					FADE_COLORS, null, Shader.TileMode.CLAMP);

			leftPaint.setShader(gradient);
		}

		// refresh gradient if the left/right padding has changed
		if ((dirtyFlags & 2) == 2)
		{
			dirtyFlags = dirtyFlags & ~2;

			int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int width2 = Math.min(rightFadeWidth, availableWidth);
			int right2 = getWidth() - getPaddingRight();
			int left2 = right2 - width2;
			int top2 = getPaddingTop();
			int bottom2 = getHeight() - getPaddingBottom();
			rightRect.set(left2, top2, right2, bottom2);

			// The gradient runs from the right edge inward, so the transparent end sits at the
			// outer edge.
			LinearGradient gradient = new LinearGradient(right2, top2, left2, top2,
					FADE_COLORS, null, Shader.TileMode.REPEAT);

			rightPaint.setShader(gradient);
		}

		// mark a save point to defer alpha blending
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

		// draw child views
		super.dispatchDraw(canvas);

		// draw the left fading edge
		if (fadeEnabled && leftFadeWidth > 0)
		{
			canvas.drawRect(leftRect, leftPaint);
		}

		// draw the right fading edge
		if (fadeEnabled && rightFadeWidth > 0)
		{
			canvas.drawRect(rightRect, rightPaint);
		}

		// restore and alpha blend
		canvas.restoreToCount(saveCount);
	}
}
