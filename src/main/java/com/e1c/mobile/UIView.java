/*
 * UIView is an Android view that mirrors an object on the native side, identified by the
 * nativeView handle. Native code creates it through create and pushes state in batches through
 * doSync and doSyncChildren, often routing values through AnimationSet. Geometry is stored in
 * fields and applied when the parent's onLayout calls applyLayout. draw clips, onDraw paints the
 * content image, and the border is stroked last. Touches and context-menu choices go back to
 * native code, and a view whose modeFlags equals 4096 takes extra paths in enablement, layout, and
 * action-mode handling.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

public class UIView extends FadingEdgeFrameLayout implements IView, MenuItem.OnMenuItemClickListener {
	/**
	 * Handle passed to every native call. detachNative sets it to 0, and after that onTouchEvent
	 * returns false instead of forwarding.
	 */
	long     nativeView;
	/**
	 * Passed to contentImage.draw. The value 4096 changes behavior in isEnabledRecursive, onLayout
	 * and startActionModeForChild.
	 */
	int modeFlags = 0;

	/**
	 * Insets the content in onDraw. draw also uses half of it to inset the clip and the border
	 * stroke.
	 */
	int borderWidth;
	int backgroundColor;
	int borderColor;

	/**
	 * Fills the action-mode menu and reports exactly one result to native code: the chosen item
	 * id, or -1 when the mode ends with no choice.
	 */
	private class ContextMenuCallback implements App.IActionModeCallback2, ActionMode.Callback {

		String [] titles;
		int [] itemIds;
		int [] contentRect;

		/**
		 * Set after the first report. When an item is clicked, onDestroyActionMode still runs, and
		 * its -1 is then ignored.
		 */
		boolean finished;

		ContextMenuCallback (String [] titles, int [] itemIds, int [] contentRect) {
			this.titles = titles;
			this.itemIds = itemIds;
			this.contentRect = contentRect;
		}

		/**
		 * Example: the user taps item 7, so 7 is sent and finished becomes true; mode.finish then
		 * triggers onDestroyActionMode, whose -1 is dropped.
		 */
		private void dispatchItemClick (int id) {
			if (!finished) {
				NativeActionItemClicked (nativeView, id);
				finished = true;
			}
		}

		/**
		 * titles and itemIds are parallel arrays. itemIds must have at least titles.length
		 * entries.
		 */
		public boolean onCreateActionMode (ActionMode mode, Menu menu) {
			for (int i = 0; i < titles.length; i++)
				menu.add (0, itemIds [i], 0, titles [i]).setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
			return true;
		}

		public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
			dispatchItemClick (item.getItemId ());
			mode.finish ();
			return true;
		}

		public void onDestroyActionMode (ActionMode mode) {
			dispatchItemClick (-1);
			// Clears the outer reference so onDetachedFromWindow and removeFromParent do not
			// finish a mode that has already ended.
			actionMode = null;
		}

		@SuppressLint("NewApi")
		public void onGetContentRect (ActionMode mode, View view, Rect outRect) {
			if (contentRect != null)
				outRect.set (contentRect [0], contentRect [1], contentRect [2], contentRect [3]);
			else if (view != null) {
				outRect.set (0, 0, view.getWidth (), view.getHeight ());
			}
			else {
				outRect.set (0, 0, 0, 0);
			}
		}
	}

	@Keep
	public static IView create (long nativeView) {
		UIView view = new UIView ();
		view.nativeView = nativeView;
		return view;
	}

	@Override
	public long getNativeView () {
		return nativeView;
	}

	/**
	 * Creates the ScalableImage on first use. invalidate makes onDraw repaint with the new bitmap.
	 */
	public void setContentImage (Bitmap value) {
		if (contentImage == null)
			contentImage = new ScalableImage ();
		contentImage.setBitmap (value);
		invalidate ();
	}

	ScalableImage contentImage;

	/**
	 * Geometry written by setBounds and setPosition and applied in applyLayout. posX and posY give
	 * the view's center, not its corner.
	 */
	float scrollX, scrollY;
	float boundsWidth, boundsHeight;
	float posX, posY;

	@SuppressLint ("InlinedApi")
	public UIView () {
		super (App.sActivity);
		setWillNotDraw (false);
		setWillNotCacheDrawing (true);
		setAnimationCacheEnabled (false);
	    setClipChildren (false);
		setVisibility (VISIBLE);
	}

	/**
	 * This constructor skips the drawing and visibility setup done by the no-argument one.
	 */
	public UIView (Context context) {
		super (context);
	}

	/**
	 * Scratch rectangle shared by all instances for stroking the border in draw.
	 */
	static RectF tmpRect = new RectF ();

	/**
	 * Shared by all instances. When clipPath throws once in draw, it turns false, and
	 * setCornerRadius ignores every later call.
	 */
	static boolean clipPathSupported = true;
	float cornerRadius;

	/**
	 * Expects the background to be null or a GradientDrawable, since it casts without checking. A
	 * transparent rectangle is created when none exists.
	 */
	void setCornerRadius (float value) {
		if (!clipPathSupported || cornerRadius == value)
			return;
		cornerRadius = value;
		GradientDrawable drawable = (GradientDrawable) getBackground ();
		if (drawable == null) {
			drawable = new GradientDrawable ();
			drawable.setShape (GradientDrawable.RECTANGLE);
			drawable.setColor (Color.TRANSPARENT);
			setBackgroundDrawable (drawable);
		}
		drawable.setCornerRadius (value);
	}

	public void setVisible (boolean visible) {
		// Uses INVISIBLE rather than GONE, so the view keeps being measured and laid out by
		// onMeasure and onLayout.
		setVisibility (visible ? VISIBLE : INVISIBLE);
	}

	Animation pendingAnimation;

	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow ();

		if (pendingAnimation != null) {
			setAnimation (pendingAnimation);
			pendingAnimation = null;
		}
	}

	@Override
	protected void onDetachedFromWindow () {
		pendingAnimation = getAnimation ();
		if (pendingAnimation != null)
			pendingAnimation.cancel ();
		if (actionMode != null)
			actionMode.finish ();
		super.onDetachedFromWindow ();
	}

	@Override
	public void removeFromParent () {
		ViewParent parent = getParent ();
		if (parent != null) {
			if (actionMode != null)
				actionMode.finish ();
			ViewGroup parentGroup = (ViewGroup) parent;
			parentGroup.removeView (this);
			parentGroup.clearDisappearingChildren ();
		}
	}

	@Override
	public void detachNative () {
		Animation animation = getAnimation ();
		if (animation != null) {
			animation.cancel ();
			setAnimation (null);
		}
		nativeView = 0;
		removeAllViewsInLayout ();
		removeFromParent ();
	}

	boolean enabled;
	boolean clipEnabled;

	@Override
	public boolean isEnabledRecursive () {
		ViewParent parent;
		return enabled && getVisibility () == VISIBLE && getAlpha () >= 0.1f && ((parent = getParent ()) != null && (parent instanceof IView ? ((IView)parent).isEnabledRecursive () : modeFlags == 4096));
	}

	public int getBackgroundColor () {
		return backgroundColor;
	}

	/**
	 * backgroundColor starts at 0, so a first call with 0 (transparent) returns early and creates
	 * no drawable.
	 */
	public void setBackgroundColor (int color) {
		if (backgroundColor == color)
			return;
		GradientDrawable drawable = (GradientDrawable) getBackground ();
		if (drawable == null) {
			drawable = new GradientDrawable ();
			drawable.setShape (GradientDrawable.RECTANGLE);
			drawable.setColor (Color.TRANSPARENT);
			setBackgroundDrawable (drawable);
		}
		backgroundColor = color;
		drawable.setColor (color);
	}

	static Paint borderPaint = null;

	public int getBorderColor () {
		return borderColor;
	}

	/**
	 * The Paint is static and shared by all views. Stroke width and color are set on it in draw
	 * just before each border is painted.
	 */
	public void setBorderColor (int color) {
		if (borderColor == color)
			return;
		if (borderPaint == null) {
			borderPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle (Paint.Style.STROKE);
		}
		borderColor = color;
		invalidate ();
	}

	/**
	 * Lays out at the origin with the rounded size, then moves by translation so that posX/posY is
	 * the center. Example: pos (100,50) and size 40x20 give translation (80,40). scrollTo shifts
	 * the content and children by the scroll offset.
	 */
	public void applyLayout () {
		layout (0, 0, Math.round (boundsWidth), Math.round (boundsHeight));
		setTranslationX (posX - boundsWidth / 2);
		setTranslationY (posY - boundsHeight / 2);
		scrollTo (Math.round (scrollX), Math.round (scrollY));
	}

	/**
	 * Each change requests a layout, which later reaches applyLayout. updateFadeState runs on
	 * every call, changed or not.
	 */
	public void setBounds (float scrollX, float scrollY, float width, float height) {
		if (this.boundsWidth != width || this.boundsHeight != height) {
			this.boundsWidth = width;
			this.boundsHeight = height;
			requestLayout ();
		}
		if (this.scrollX != scrollX || this.scrollY != scrollY) {
			this.scrollX = scrollX;
			this.scrollY = scrollY;
			requestLayout ();
		}
		updateFadeState ();
	}

	public void setPosition (float x, float y) {
		if (this.posX != x || this.posY != y) {
			this.posX = x;
			this.posY = y;
			requestLayout ();
		}
	}

	/**
	 * Packs the scroll offset into left and top and the size into right and bottom; they are not
	 * edge coordinates.
	 */
	@Override
	public void getBounds (RectF value) {
		value.left = scrollX;
		value.top = scrollY;
		value.right = boundsWidth;
		value.bottom = boundsHeight;
	}

	@Override
	public void getPosition (PointF value) {
		value.x = posX;
		value.y = posY;
	}


	/**
	 * Returns the position, the same value as getPosition.
	 */
	@Override
	public void getPivot (PointF value) {
		value.x = posX;
		value.y = posY;
	}

	PorterDuffColorFilter tintFilter;

	/**
	 * Builds a MULTIPLY filter that contentImage.draw uses to tint the bitmap.
	 */
	void setTintColor (int color) {
		tintFilter = new PorterDuffColorFilter (color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * One LayoutParams instance is shared by every child added or reattached here.
	 */
	static FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	@Override
	public void doSyncChildren (IView[] children) {
		if (children != null) {
			int i = 0;
			for (int n = children.length; i < n; i++) {
				View childView = (View) children [i];
				if (childView.getParent () == this) {
					if (getChildAt (i) != childView) {
						detachViewFromParent (childView);
						attachViewToParent (childView, i, wrapParams);
					}
				}
				else
					addView (childView, i, wrapParams);
			}
			// remove the remaining children, from the end so that none is skipped
			for (int j = getChildCount () - 1; j >= i; j--) {
				View childView = getChildAt (j);
				if (childView instanceof IView)
					((IView) childView).removeFromParent (); // will remove the view itself
				else
					removeView (childView); // remove the view itself
			}
		}
	}

	@Override
	public void doSync (boolean enabledChanged, boolean enabled,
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
	                    boolean clipChildrenChanged, boolean clipChildren) {
		// Applied first, before any other change in the batch.
		if (clipChildrenChanged)
			setClipChildren (clipChildren);

		if (enabledChanged)
			this.enabled = enabled;
		if (viewEnabledChanged)
			setEnabled (viewEnabled);

		if (clipChanged) {
			this.clipEnabled = clipEnabled;
			invalidate ();
		}
		if (borderWidthChanged) {
			this.borderWidth = borderWidth;
			AnimationSet.setBorderColor (this, borderColor);
		}

		if (cornerRadiusChanged)
			setCornerRadius (cornerRadius);

		if (backgroundColorChanged)
			AnimationSet.setBackgroundColor (this, backgroundColor);

		if (boundsChanged)
			AnimationSet.setBounds (this, scrollX, scrollY, boundsWidth, boundsHeight);

		if (positionChanged)
			AnimationSet.setPosition (this, posX, posY);

		if (rotationChanged)
			AnimationSet.setRotation (this, rotation);

		if (scaleChanged)
			AnimationSet.setScale (this, scaleX, scaleY);

		if (alphaChanged)
			AnimationSet.setAlpha (this, alpha);

		if (fadeChanged)
			setFade (fadeEnabled, fadeLeft, fadeLeftMax, fadeRight, fadeRightMax);

		if (invalidateChanged)
			invalidate ();

		// Crop and tint are reset on every content change. Nine-patch divisions are cleared unless
		// ninePatchChanged, so a content update must resend them.
		if (contentsChanged) {
			if (contentImage == null)
				contentImage = new ScalableImage ();
			if (ninePatchChanged)
				contentImage.setNinePatchDivs (ninePatchLeft, ninePatchTop, ninePatchRight, ninePatchBottom);
			else
				contentImage.ninePatchChunk = null;
			contentImage.setCrop (cropLeft, cropTop, cropRight, cropBottom);

			if (tintEnabled)
				setTintColor (tintColor);
			else
				tintFilter = null;

			// Clears any previous frame sequence before a new sequence or a single bitmap is
			// installed.
			AnimationSet.setFrames (this, null, null);
			if (frameDurations != null) {
				// A non-null frameDurations means imagesOrImage is a Bitmap array with at least one
				// frame, and the first frame is shown at once.
				Bitmap[] images = (Bitmap[]) imagesOrImage;
				AnimationSet.setFrames (this, images, frameDurations);
				contentImage.setBitmap (images [0]);
			}
			else {
				contentImage.setBitmap ((Bitmap) imagesOrImage);
			}

			invalidate ();
		}
		else if (tintFilter != null && tintEnabled) {
			setTintColor (tintColor);
			invalidate ();
		}
		if (modeFlagsChanged) {
			this.modeFlags = modeFlags;
			invalidate ();
		}
		// An animation that has not started is started. A started AnimationSet with nothing left
		// is cleared. The cast assumes that any animation set on this view is an AnimationSet.
		Animation animation = getAnimation ();
		if (animation != null) {
			if (animation.hasStarted ()) {
				if (((AnimationSet) animation).isEmpty ())
					clearAnimation ();
			}
			else
				startAnimation (animation);
		}
	}

	@Keep
	public void syncHourglass (boolean alphaChanged, float alpha) {
		if (alphaChanged)
			AnimationSet.setAlpha (this, alpha);
		Animation animation = getAnimation ();
		if (animation != null) {
			if (animation.hasStarted ()) {
				if (((AnimationSet) animation).isEmpty ())
					clearAnimation ();
			}
			else
				startAnimation (animation);
		}
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		return enabled && getVisibility () == VISIBLE && getAlpha () >= 0.1f && super.dispatchTouchEvent (event);
	}

	public static native void NativeOnAnimationEnd (long nativeId, boolean success);

	/**
	 * Scratch buffers shared by all views, with room for 10 pointers.
	 */
	static int[] pointerIds = new int[10];
	static float[] pointerX = new float[10];
	static float[] pointerY = new float[10];

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if (event.getActionMasked () == MotionEvent.ACTION_DOWN)
			App.sActivity.finishActionModeUnlessWeb ();
		if (nativeView != 0) {
			int pointerCount = event.getPointerCount ();
			int action = event.getActionMasked ();
			int index = event.getActionIndex ();

			// offset from view coordinates to screen coordinates below the status bar
			float dx = event.getRawX () - event.getX ();
			float dy = event.getRawY () - event.getY () - Utils.getStatusBarHeight ();
			for (int i = 0; i < pointerCount; i++) {
				pointerIds[i] = event.getPointerId (i);
				pointerX[i] = event.getX (i) + dx;
				pointerY[i] = event.getY (i) + dy;
			}
			// Passes the id of the pointer that caused the action, taken from the action index.
			NativeOnTouchEvent (nativeView, action, event.getEventTime (), pointerIds[index], pointerCount, pointerIds, pointerX, pointerY, false);
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int childState = 0;

		int n = getChildCount ();
		for (int i = 0; i < n; i++) {
			View child = getChildAt (i);
			if (child.getVisibility () != GONE) {
				measureChild (child, widthMeasureSpec, heightMeasureSpec);
				childState = combineMeasuredStates (childState, child.getMeasuredState ());
			}
		}

		int maxWidth = Math.round (boundsWidth);
		int maxHeight = Math.round (boundsHeight);

		setMeasuredDimension (resolveSizeAndState (maxWidth, widthMeasureSpec, childState),
			                     resolveSizeAndState (maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
	}

	/**
	 * Depth-first, pre-order search that checks the view itself first. Returns the first match, or
	 * null when none is found.
	 */
	View findDescendantById (View view, int id) {
		if (view.getId () == id)
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0, n = viewGroup.getChildCount (); i < n; i++) {
				view = findDescendantById (viewGroup.getChildAt (i), id);
				if (view != null)
					return view;
			}
		}
		return null;
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0, n = getChildCount (); i < n; i++) {
			View child = getChildAt (i);
			if (child.getVisibility () != GONE) {
				if (child instanceof IView)
					((IView)child).applyLayout ();
				else {
					int x = child.getLeft ();
					int y = child.getTop ();
					child.layout (x, y, x + child.getWidth (), y + child.getHeight ());
				}
			}
		}
		// now we could process desktop: size and transformations change in root element of desktop might report desktop size change
		if (changed && modeFlags == 4096) {
			int width = right - left;
			int height = bottom - top;
			Window window = App.sActivity.getWindow ();
			View topView = window.getDecorView ();
			View contentView = findDescendantById (topView, android.R.id.content);

			int boundsBottomPadding = 0;
			// Adds bottom padding from the content view and each ancestor below the decor view.
			// This requires the content view to exist under the decor view.
			do {
				boundsBottomPadding += contentView.getPaddingBottom ();
				contentView = (View) contentView.getParent ();
			} while (topView != contentView);

			height += boundsBottomPadding;

			// On Android N and later, with a UIEdit focused, small differences are snapped back to
			// the stored bounds. Example: boundsHeight 1000, height 1048 and a navigation bar of
			// 48 give height 1000. Width is snapped only when the difference equals the bar width
			// exactly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				View focus = findFocus ();
				if (focus instanceof UIEdit) {
					boolean isPortrait = false;
					int orientation = Utils.getCurrentOrientation ();
					// Reverse portrait is treated as portrait as well.
					if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
						isPortrait = true;

					int navigationBarHeight;
					if (isPortrait)
						navigationBarHeight = Utils.getNavigationBarHeight ();
					else
						navigationBarHeight = Utils.getNavigationBarHeightLandscape ();
					int navigationBarWidth = 0;
					if (!isPortrait)
						navigationBarWidth = Utils.getNavigationBarWidth ();

					if (Math.abs (height - (int) boundsHeight) <= navigationBarHeight)
						height = (int) boundsHeight;
					if (Math.abs (width - (int) boundsWidth) == navigationBarWidth)
						width = (int) boundsWidth;
				}
			}
			// The reported values are then stored as the bounds, so later comparisons use them.
			App.NativeOnDesktopVisibleAreaChanged (width, height, boundsBottomPadding);
			boundsWidth = width;
			boundsHeight = height;
		}
	}

	@Override
	public void traceViews (int nest) {
		StringBuilder sb = new StringBuilder ();
		for (int i = 0; i < nest; i++)
			sb.append ('|');
		Utils.logDebug (sb.toString () + nest + ": " + this + ", NView=0x" + Long.toHexString (nativeView) + " vis=" + getVisibility () + ", rect=" + getLeft () + "," + getTop () + "," + getRight () + "," + getBottom ());
		for (int i = 0, n = getChildCount (); i < n; i++)
			if (getChildAt (i) instanceof IView)
				((IView)getChildAt (i)).traceViews (nest + 1);
	}

	/**
	 * The image gets the view size minus the border on both sides, and drawing is offset by
	 * borderWidth.
	 */
	public void onDraw (Canvas canvas) {
		if (contentImage != null) {
			int w = getWidth () - borderWidth * 2;
			int h = getHeight () - borderWidth * 2;
			contentImage.draw (canvas, w, h, modeFlags, tintFilter, borderWidth);
		}
	}

	int savedClipLayer;

	/**
	 * The clip is inset by half the border and shifted by the scroll offset to follow the canvas.
	 * The canvas is saved only when a visible border will be drawn, so the border can be stroked
	 * outside the clip.
	 */
	public void draw (Canvas canvas) {
		if (clipEnabled) {
			int x = getScrollX ();
			int y = getScrollY ();
			float base = borderWidth / 2f;
			if (borderWidth > 0 && Color.alpha (borderColor) != 0)
				savedClipLayer = canvas.save ();

			if (cornerRadius > 0) {
				try {
					canvas.clipPath (Utils.buildRoundRectPath (base + x, base + y, getWidth () - base + x, getHeight () - base + y, cornerRadius));
				} catch (UnsupportedOperationException e) {
					setCornerRadius (0);
					clipPathSupported = false;
					canvas.clipRect (base + x, base + y, getWidth () - base + x, getHeight () - base + y);
				}
			}
			else
				canvas.clipRect (base + x, base + y, getWidth () - base + x, getHeight () - base + y);
		}
		super.draw (canvas);

		// Painted after the content and the children, so the border sits on top. A stroke centered
		// half a width inside the edges stays within the view.
		if (borderWidth > 0 && Color.alpha (borderColor) != 0) {
			if (clipEnabled)
				canvas.restoreToCount (savedClipLayer);
			borderPaint.setStrokeWidth (borderWidth);
			borderPaint.setColor (borderColor);
			int x = getScrollX ();
			int y = getScrollY ();
			float base = borderWidth / 2f;
			tmpRect.set (x + base, y + base, x + getWidth () - base, y + getHeight () - base);
			if (cornerRadius > 0)
				canvas.drawRoundRect (tmpRect, cornerRadius, cornerRadius, borderPaint);
			else
				canvas.drawRect (tmpRect, borderPaint);
		}
	}

	ActionMode actionMode;

	@SuppressLint("InlinedApi")
	@Override
	public ActionMode startActionModeForChild (View originalView, ActionMode.Callback callback) {
		// A view with modeFlags 4096 hands its children's action modes to the activity instead of
		// its own parent.
		if (modeFlags == 4096)
			return App.sActivity.startViewActionMode (originalView, callback);
		return super.startActionModeForChild (originalView, callback);
	}

	@SuppressLint("InlinedApi")
	@Override
	public ActionMode startActionModeForChild (View originalView, ActionMode.Callback callback, int type) {
		if (modeFlags == 4096)
			return App.sActivity.startViewActionMode (originalView, callback);
		return super.startActionModeForChild (originalView, callback, type);
	}

	@Keep
	public void showContextMenu (String[] titles, int[] itemIds, int[] contentRect) {
		actionMode = startActionMode (new ContextMenuCallback (titles, itemIds, contentRect));
	}

	// implementation of the MenuItem.OnMenuItemClickListener
	@Override
	public boolean onMenuItemClick (MenuItem item) {
		NativeActionItemClicked (nativeView, item.getItemId ());
		return true;
	}

	private static native void NativeActionItemClicked (long nativeView, int id);
	public static native void NativeOnTouchEvent (long nativeView, int eventType, long time, int pointerId, int pointerCount, int[] pointerIds, float[] pointerX, float[] pointerY, boolean astral) ;

}
