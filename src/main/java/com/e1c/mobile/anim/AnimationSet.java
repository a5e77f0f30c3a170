/*
 * Keeps every property animation of one view in a single framework animation set attached to that
 * view, and gives static entry points that create, add, set and remove alpha, rotation, scale,
 * position, bounds, colour and frame animations. Each child reports a type bit that is ORed into
 * flags, so a setter can tell whether its property is animating and, if so, store the new value in
 * this set instead of on the view. Removing a child calls the matching restore method, which
 * writes the stored value back to the view. Flag bits above the type mask cache whether any child
 * changes the matrix or the bounds.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import java.util.List;

/**
 * Acts as the listener of each child passed through the static addAnimation, so a finished child
 * is detached and ended in onAnimationEnd.
 */
public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {
	/**
	 * Type bits, one per property; since addAnimation first removes a child of the same type and
	 * class, at most one such child is kept at a time.
	 */
	static final int ALPHA = 1;
	static final int BACKGROUND_COLOR = 2;
	static final int BORDER_COLOR = 4;
	static final int BOUNDS = 8;
	static final int POSITION = 0x10;
	static final int ROTATION = 0x20;
	static final int SCALE = 0x40;
	// all animation type bits
	static final int TYPE_MASK = 0xff;
	// cached results must be recomputed
	static final int TRANSFORMATION_DIRTY = 0x2000;
	static final int INVALIDATING_DIRTY = 0x100;
	static final int BOUNDS_DIRTY = 0x200;
	// cached results
	static final int HAS_TRANSFORMATION = 0x400;
	static final int INVALIDATING = 0x800;
	static final int BOUNDS_CHANGE = 0x1000;

	IView view;
	/**
	 * Values written by setters while their type is animating, plus the view's own alpha, rotation
	 * and scale saved by addAnimation; the restore methods apply them.
	 */
	float alpha, positionX,positionY,scaleX,scaleY,boundsLeft,boundsTop
			,boundsRight,boundsBottom, rotation;
	int backgroundColor, borderColor;
	/**
	 * Type bits of the current children together with the dirty and cached bits declared above.
	 */
	int flags;
	/**
	 * Children held by reference: cancel keeps the alpha, rotation and scale ones instead of
	 * ending them, and setFrames manages frameAnimation.
	 */
	FrameAnimation frameAnimation;
	AlphaAnimation alphaAnimation;
	ScaleAnimation scaleAnimation;
	RotationAnimation rotationAnimation;
	public AnimationSet(IView view) {
		// false, so children keep their own interpolators; the static addAnimation gives each
		// child its own.
		super(false);
		this.view = view;
	}

	/**
	 * Shared, stateless interpolators chosen by the interpolator code passed to the static
	 * addAnimation.
	 */
	static LinearInterpolator linearInterpolator = new LinearInterpolator();
	static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	static EaseOutInterpolator easeOutInterpolator = new EaseOutInterpolator();
	/**
	 * Configures the child, then adds it to the set already on the view or to a new set, which the
	 * instance addAnimation attaches; the set becomes the child's listener.
	 */
	@Keep
	public static void addAnimation(IView view, Animation animation, long duration, long startOffset, int repeatCount, boolean repeatReverse, int interpolator, long nativeId) {
		Animation current = ((View) view).getAnimation();
		final boolean isSetAnimation = current instanceof AnimationSet;
		NativeAnimation nativeAnimation = (NativeAnimation) animation;
		// The shown animations keep the native id that is later passed to
		// UIView.NativeOnAnimationEnd.
		nativeAnimation.setNativeId(nativeId);
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		// A negative count means repeat forever; for example, -1 becomes Animation.INFINITE.
		if (repeatCount < 0)
			repeatCount = Animation.INFINITE;
		animation.setRepeatCount(repeatCount);
		animation.setRepeatMode(repeatReverse ? Animation.REVERSE : Animation.RESTART);
		// Interpolator codes: 0 linear, 1 accelerate, 2 decelerate, 3 accelerate-decelerate; any
		// other value selects the table-based ease-out.
		switch (interpolator) {
			case 0:
				animation.setInterpolator(linearInterpolator);
				break;
			case 1:
				animation.setInterpolator(accelerateInterpolator);
				break;
			case 2:
				animation.setInterpolator(decelerateInterpolator);
				break;
			case 3:
				animation.setInterpolator(accelerateDecelerateInterpolator);
				break;
			default:
				animation.setInterpolator(easeOutInterpolator);
				break;
		}
		final AnimationSet a = isSetAnimation ? (AnimationSet) current : new AnimationSet(view);
		animation.setAnimationListener(a);
		a.addAnimation(animation);
	}

	/**
	 * Returns the set on the view. If the view has some other animation or none, a new set is
	 * attached and started; a set that has already ended is restarted.
	 */
	public static AnimationSet getOrCreate(View view) {
		Animation animation = view.getAnimation();
		if (animation instanceof AnimationSet == false) {
			animation = new AnimationSet((IView) view);
			view.setAnimation(animation);
			animation.start();
		} else if (animation.hasEnded ()) {
			animation.start();
		}
		return (AnimationSet) animation;
	}

	//
	//	ROTATION
	//

	@SuppressLint("NewApi")
	public static void setRotation(View view, float rotation) {
		AnimationSet  a = (AnimationSet) view.getAnimation();

		// With no set or no rotation child, the view is rotated directly; otherwise the value is
		// kept for restoreRotation.
		if (a == null || (a.flags & ROTATION) == 0)
			view.setRotation(rotation);
		else
			a.rotation = rotation;
	}

	@Keep
	@SuppressLint("NewApi")
	public static Animation createRotateAnimation(boolean fromCurrent, float fromDegrees, float toDegrees, View view) {
		// With fromCurrent, the start angle comes from the running rotation child, else from the
		// kept rotationAnimation, else from the view's own rotation.
		if (fromCurrent) {
			RotationAnimation currentAnimation;
			AnimationSet a = (AnimationSet) view.getAnimation();
			if (a != null) {
				currentAnimation = (RotationAnimation) a.findAnimation(ROTATION, RotationAnimation.class);
				if (currentAnimation == null)
					currentAnimation = a.rotationAnimation;
				if (currentAnimation != null)
					fromDegrees = currentAnimation.currentAngle;
				else
					fromDegrees = view.getRotation ();
			} else
				fromDegrees = view.getRotation ();
		}
		return new RotationAnimation((IView) view, fromDegrees, toDegrees);
	}

	@Keep
	public static long removeRotateAnimation(IView view) {
		// Detaches the rotation child without calling endAnimation, restores the saved rotation
		// and returns the child's native id; returns 0 when the view has no set.
		AnimationSet as = (AnimationSet) view.getAnimation();
		long nativeId = 0;
		if (as != null) {
			RotationAnimation a = (RotationAnimation) as.findAnimation(ROTATION, RotationAnimation.class);
			if (a != as.rotationAnimation) {
				nativeId = a.getNativeId();
				as.detachAnimation(a);
				as.restoreRotation();
			}
		}
		return nativeId;
	}
	
	// 
	//	ALPHA
	//
		
	@SuppressLint("NewApi")
	public static void setAlpha(View view, float alpha) {
		AnimationSet a = (AnimationSet) view.getAnimation();
		if (a != null && (a.flags & ALPHA) != 0)
			a.alpha = alpha;
		else {
			int sdk = Build.VERSION.SDK_INT;
			if (sdk >= Build.VERSION_CODES.N && sdk <= Build.VERSION_CODES.N_MR1 && alpha < 1f) {
				// on API 24-25 the parent gets a hardware layer when one of its children lies partly off screen
				ViewGroup p = (ViewGroup) view.getParent();
				// Only a parent with no layer is checked. Scanning from the last child down, the
				// parent gets a hardware layer at the first child that starts left of the screen
				// or reaches its right edge: x 1000 with width 100 on a 1080-wide screen gives
				// 1100.
				if (p != null && p.getLayerType () == View.LAYER_TYPE_NONE) {
					int count = p.getChildCount();
					int[] loc = new int[2];
					int screenWidth = Utils.getScreenSize ().x;
					for (int i = count - 1; i >= 0; --i) {
						View c = p.getChildAt(i);
						c.getLocationOnScreen(loc);
						if (loc[0] >= 0 && loc[0] + c.getWidth() < screenWidth)
							continue;
						p.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						break;
					}
				}
			}
			view.setAlpha(alpha);
		}
	}
	@Keep
	@SuppressLint("NewApi")
	public static Animation createAlphaAnimation(boolean fromCurrent, float fromAlpha, float toAlpha, View view) {
		// Same start-value lookup as createRotateAnimation, using the current alpha.
		if (fromCurrent)  {
			AlphaAnimation currentAnimation;
			AnimationSet a = (AnimationSet) view.getAnimation();
			if (a != null) {
				currentAnimation = (AlphaAnimation) a.findAnimation(ALPHA, AlphaAnimation.class);
				if (currentAnimation == null)
					currentAnimation = a.alphaAnimation;
				if (currentAnimation != null)
					fromAlpha = currentAnimation.currentAlpha;
				else
					fromAlpha = view.getAlpha ();
			} else
				fromAlpha = view.getAlpha ();
		}
		return new AlphaAnimation(fromAlpha, toAlpha);
	}
	@Keep
	public static long removeAlphaAnimation(IView view) {
		// Same removal as removeRotateAnimation, restoring the saved alpha.
		AnimationSet as = (AnimationSet) view.getAnimation();
		long nativeId = 0;
		if (as != null) {
			AlphaAnimation a = (AlphaAnimation) as.findAnimation(ALPHA, AlphaAnimation.class);
			if (a != as.alphaAnimation) {
				nativeId = a.getNativeId();
				as.detachAnimation(a);
				as.restoreAlpha();
			}
		}
		return nativeId;
	}

	//
	//		POSITION
	//
	public static void setPosition(View view, float x, float y) {
		AnimationSet as = (AnimationSet) view.getAnimation();
		if (as == null || (as.flags & POSITION) == 0)
			((IView) view).setPosition(x, y);
		else {
			PositionAnimation a = (PositionAnimation) as.findAnimation(POSITION, PositionAnimation.class);
			// When the child has no start offset, the view is first placed at the child's current
			// point; the new target is then stored for restorePosition.
			if (a.getStartOffset() == 0)
				((IView) view).setPosition(a.currentX, a.currentY);
			as.positionX = x;
			as.positionY = y;
		}
	}
	@Keep
	public static Animation createPositionAnimation(boolean fromCurrent, float fromX, float toX, float fromY, float toY, IView view) {
		if (fromCurrent) {
			PositionAnimation currentAnimation;
			AnimationSet a = (AnimationSet) view.getAnimation();
			// Only a running position child is consulted; otherwise the view's position is read
			// into the shared tmpPoint.
			if (a != null && (currentAnimation = (PositionAnimation) a.findAnimation(POSITION, PositionAnimation.class)) != null) {
				fromX = currentAnimation.currentX;
				fromY = currentAnimation.currentY;
			} else {
				view.getPosition (tmpPoint);
				fromX = tmpPoint.x;
				fromY = tmpPoint.y;
			}
		}
		return new PositionAnimation(fromX, toX, fromY, toY, view);
	}

	@Keep
	public static long removePositionAnimation(IView view) {
		// The child is detached without calling endAnimation, and its native id goes back to the
		// caller; the result is 0 when no position child exists.
		AnimationSet as = (AnimationSet) view.getAnimation();
		long nativeId = 0;
		if (as != null) {
			PositionAnimation a = (PositionAnimation) as.findAnimation(POSITION, PositionAnimation.class);
			if (a != null) {
				nativeId = a.getNativeId();
				as.detachAnimation(a);
				as.restorePosition();
			}
		}
		return nativeId;
	}

	// 
	//		SCALE
	//
	@SuppressLint("NewApi")
	public static void setScale(View view,float scaleX, float scaleY) {
		AnimationSet a = (AnimationSet) view.getAnimation();
		
		// Same rule as setRotation, applied to both scale axes.
		if (a == null || (a.flags & SCALE) == 0) {
			view.setScaleX(scaleX);
			view.setScaleY(scaleY);
		}else {
			a.scaleX = scaleX;
			a.scaleY = scaleY;
		}
	}
	@Keep
	@SuppressLint("NewApi")
	public static Animation createScaleAnimation (boolean fromCurrent, float fromX, float toX, float fromY, float toY, View view) {
		// The start scales come from the running scale child, then from the kept scaleAnimation,
		// then from the view.
		if (fromCurrent) {
			ScaleAnimation currentAnimation;
			AnimationSet a = (AnimationSet) view.getAnimation ();
			if (a != null) {
				currentAnimation = (ScaleAnimation) a.findAnimation(SCALE, ScaleAnimation.class);
				if (currentAnimation == null)
					currentAnimation = a.scaleAnimation;
				if (currentAnimation != null) {
					fromX = currentAnimation.currentScaleX;
					fromY = currentAnimation.currentScaleY;
				} else {
					fromX = view.getScaleX ();
					fromY = view.getScaleY ();
				}
			} else {
				fromX = view.getScaleX();
				fromY = view.getScaleY();
			}
		}
		return new ScaleAnimation((IView) view, fromX, toX, fromY, toY);
	}
	@Keep
	public static long removeScaleAnimation(IView view) {
		AnimationSet as = (AnimationSet) view.getAnimation ();
		long nativeId = 0;
		if (as != null) {
			ScaleAnimation a = (ScaleAnimation) as.findAnimation(SCALE, ScaleAnimation.class);
			if (a != as.scaleAnimation) {
				nativeId = a.getNativeId();
				as.detachAnimation(a);
				as.restoreScale();
			}
		}
		return nativeId;
	}

	//
	//		BACKGROND COLOR
	//
	public static void setBackgroundColor(View view, int color) {
		AnimationSet as = (AnimationSet) view.getAnimation ();
		if (as == null || (as.flags & BACKGROUND_COLOR) == 0)
			view.setBackgroundColor(color);
		else {
			ColorAnimation a = (ColorAnimation) as.findAnimation(BACKGROUND_COLOR, ColorAnimation.class);
			// Same scheme as setPosition: with no start offset, the current colour is applied now
			// and the target is stored.
			if (a.getStartOffset() == 0)
				((IView) view).setBackgroundColor(a.currentColor);
			as.backgroundColor = color;
		}
	}
	@Keep
	public static Animation createBackgroundColorAnimation (boolean fromCurrent, int fromColor, int toColor, IView view) {
		if (fromCurrent) {
			ColorAnimation currentAnimation;
			AnimationSet a = (AnimationSet) view.getAnimation ();
			// Only a running background-colour child supplies the start colour; otherwise the
			// view's background colour is used.
			if (a != null && (currentAnimation = (ColorAnimation) a.findAnimation(BACKGROUND_COLOR, ColorAnimation.class)) != null)
				fromColor = currentAnimation.currentColor;
			else
				fromColor = view.getBackgroundColor ();
		}
		return new ColorAnimation(fromColor, toColor, view);
	}
	@Keep
	public static long removeBackgroundColorAnimation(IView view) {
		// Detaches without endAnimation, so ColorAnimation's native end callback is not made here;
		// the id is returned instead.
		AnimationSet as = (AnimationSet) view.getAnimation ();
		long nativeId = 0;
		if (as != null) {
			ColorAnimation a = (ColorAnimation) as.findAnimation(BACKGROUND_COLOR, ColorAnimation.class);
			if (a != null) {
				nativeId = a.getNativeId();
				as.detachAnimation(a);
				as.restoreBackgroundColor();
			}
		}
		return nativeId;
	}

	//
	//		BORDER COLOR
	//

	public static void setBorderColor(View view, int color) {
		AnimationSet as = (AnimationSet) view.getAnimation ();
		if (as == null || (as.flags & BORDER_COLOR) == 0)
			((IView) view).setBorderColor(color);
		else {
			BorderColorAnimation a = (BorderColorAnimation) as.findAnimation(BORDER_COLOR, BorderColorAnimation.class);
			// Same scheme as setPosition, for the border colour.
			if (a.getStartOffset() == 0)
				((IView) view).setBorderColor(a.currentColor);
			as.borderColor = color;
		}
	}
	
	@Keep
	public static Animation createBorderColorAnimation (boolean fromCurrent, int fromColor, int toColor, IView view) {
		if (fromCurrent) {
			BorderColorAnimation currentAnimation;
			AnimationSet a = (AnimationSet) view.getAnimation ();
			if (a != null && (currentAnimation = (BorderColorAnimation) a.findAnimation(BORDER_COLOR, BorderColorAnimation.class)) != null)
				fromColor = currentAnimation.currentColor;
			else
				fromColor = view.getBorderColor();
		}
		return new BorderColorAnimation(fromColor, toColor, view);
	}
	@Keep
	public static long removeBorderColorAnimation(IView view) {
		// Same removal as for the background colour, restoring the stored border colour.
		AnimationSet as = (AnimationSet) view.getAnimation();
		long nativeId = 0;
		if (as != null) {
			BorderColorAnimation a = (BorderColorAnimation) as.findAnimation(BORDER_COLOR, BorderColorAnimation.class);
			if (a != null) {
				nativeId = a.getNativeId();
				as.detachAnimation(a);
				as.restoreBorderColor();
			}
		}
		return nativeId;
	}

	//
	//		BOUNDS
	//
	static RectF tmpBounds = new RectF();
	public static void setBounds(View view, float left, float top, float right, float bottom) {
		AnimationSet as = (AnimationSet) view.getAnimation ();
		if (as == null || (as.flags & BOUNDS) == 0)
			((IView) view).setBounds(left, top, right, bottom);
		else {
			BoundsAnimation a = (BoundsAnimation) as.findAnimation(BOUNDS, BoundsAnimation.class);
			// Same scheme as setPosition, for the bounds.
			if (a.getStartOffset() == 0)
				((IView) view).setBounds(a.left, a.top, a.right, a.bottom);
			as.boundsLeft = left;
			as.boundsTop = top;
			as.boundsRight = right;
			as.boundsBottom = bottom;
		}
	}
	@Keep
	public static Animation createBoundsAnimation (boolean fromCurrent, float fromLeft, float fromTop, float fromRight, float fromBottom, float toLeft, float toTop, float toRight, float toBottom, IView view) {
		if (fromCurrent) {
			AnimationSet        a;
			BoundsAnimation currentAnimation;
			// The start rectangle is the running bounds child's current edges, or else the view's
			// bounds read into the shared tmpBounds.
			if ((a = (AnimationSet) view.getAnimation ()) != null && (currentAnimation = (BoundsAnimation) a.findAnimation (BOUNDS, BoundsAnimation.class)) != null) {
				fromLeft = currentAnimation.left;
				fromTop = currentAnimation.top;
				fromRight = currentAnimation.right;
				fromBottom = currentAnimation.bottom;
			} else {
				view.getBounds (tmpBounds);
				fromLeft = tmpBounds.left;
				fromTop = tmpBounds.top;
				fromRight = tmpBounds.right;
				fromBottom = tmpBounds.bottom;
			}
		}
		return new BoundsAnimation (fromLeft, fromTop, fromRight, fromBottom, toLeft, toTop, toRight, toBottom, view);
	}
	@Keep
	public static long removeBoundsAnimation (IView view) {
		AnimationSet        as    = (AnimationSet) view.getAnimation ();
		BoundsAnimation a;
		long                nativeId = 0;
		if (as != null && (a = (BoundsAnimation) as.findAnimation (BOUNDS, BoundsAnimation.class)) != null) {
			nativeId = a.getNativeId();
			as.detachAnimation(a);
			as.restoreBounds();
		}
		return nativeId;
	}

	//
	//		FRAME
	//
	public static void setFrames(UIView view, Bitmap[] framesBitmaps, int[] framesDurations) {
		// A non-null bitmap array adds a new FrameAnimation through addAnimation, which first ends
		// any child of the same type and class; null detaches the current frame animation without
		// ending it.
		AnimationSet as = getOrCreate (view);
		if (framesBitmaps != null) {
			as.frameAnimation = new FrameAnimation(view, framesBitmaps, framesDurations);
			as.addAnimation(as.frameAnimation);
		}  else if (as.frameAnimation != null) {
			as.detachAnimation(as.frameAnimation);
			as.frameAnimation = null;
		}
	}

	/**
	 * True while any typed child remains, so the set's final transformation stays applied; an
	 * empty set does not fill after.
	 */
	public boolean getFillAfter () {
		return (flags & TYPE_MASK) != 0;
	}

	public void onAnimationStart(Animation animation)  {
	}

	public void onAnimationRepeat(Animation animation)  {
	}
	/**
	 * Detaches the finished child, which clears its type bit, then ends it with success true;
	 * removals and replacements end children with false.
	 */
	public void onAnimationEnd(Animation animation)  {
		detachAnimation(animation);
		((NativeAnimation)animation).endAnimation(this, true);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		// Recomputes only when TRANSFORMATION_DIRTY is set: both bits are cleared, then
		// HAS_TRANSFORMATION is set again if any child changes the matrix. A set holding only a
		// colour child answers false.
		int flags = this.flags;
		if ((flags & TRANSFORMATION_DIRTY) != 0) {
			this.flags = flags &= ~TRANSFORMATION_DIRTY;
			this.flags = flags &= ~HAS_TRANSFORMATION;
			List<Animation> animations = getAnimations ();
			final int size = animations.size();
			for (int i = 0; i < size; ++i)
				if (animations.get(i).willChangeTransformationMatrix()) {
					this.flags |= HAS_TRANSFORMATION;
					break;
				}
		}
		return (this.flags & HAS_TRANSFORMATION) == HAS_TRANSFORMATION;
	}
	@Override
	public boolean willChangeBounds() {
		// Same lazy cache for bounds, kept through BOUNDS_DIRTY and BOUNDS_CHANGE; a colour child
		// alone gives true, because ColorAnimation reports bounds changes.
		int flags = this.flags;
		if ((flags & BOUNDS_DIRTY) != 0) {
			this.flags = flags &= ~BOUNDS_DIRTY;
			this.flags = flags &= ~BOUNDS_CHANGE;
			List<Animation> animations = getAnimations ();
			final int size = animations.size();
			for (int i = 0; i < size; ++i)
				if (animations.get(i).willChangeBounds()) {
					this.flags |= BOUNDS_CHANGE;
					break;
				}
		}
		return (this.flags & BOUNDS_CHANGE) == BOUNDS_CHANGE;
	}

	@Override
	public void addAnimation(Animation a) {
		// Null is ignored, so cancel may pass the kept alpha, rotation and scale fields even when
		// they are unset.
		if (a == null)
			return;
		NativeAnimation na = (NativeAnimation) a;
		int type = na.getAnimationType();
		Class<? extends Animation> cls = a.getClass();
		// Ends any existing child of the same type and exact class, so each type and class holds a
		// single child.
		removeAnimationOfType(type, cls);
		// The view's own value is saved and the view reset to neutral (alpha 1, rotation 0, scale
		// 1) while the child runs; only the first matching branch runs.
		if ((type & ALPHA) != 0){
			this.alpha = ((View)view).getAlpha();
			((View)view).setAlpha (1);
		} else if ((type & ROTATION) != 0) {
			this.rotation = ((View)view).getRotation();
			((View)view).setRotation(0);
		} else if ((type & SCALE) != 0) {
			scaleX = ((View)view).getScaleX();
			scaleY = ((View)view).getScaleY ();
			((View)view).setScaleX(1);
			((View)view).setScaleY(1);
		}
		flags |= type;
		super.addAnimation(a);
		// A cache is marked dirty only when its cached bit is clear and the new child would set
		// it; an already set bit cannot change by adding.
		if ((flags & HAS_TRANSFORMATION) == 0 && a.willChangeTransformationMatrix())
			flags |= TRANSFORMATION_DIRTY;
		if ((flags & BOUNDS_CHANGE) == 0 && a.willChangeBounds())
			flags |= BOUNDS_DIRTY;
		if ((flags & INVALIDATING) == 0 && na.isInvalidating())
			flags |= INVALIDATING_DIRTY;
		// Attaches this set to the view when another animation or none is there, then starts the
		// child.
		if (view.getAnimation() != this)
			view.setAnimation(this);
		a.start();
	}
	public boolean isEmpty() {
		return (flags & TYPE_MASK) == 0;
	}
	public void detachAnimation (Animation a) {
		if (a == null)
			return;
		// Clearing the listener stops onAnimationEnd from running for a child that is no longer in
		// the set.
		a.setAnimationListener (null);
		getAnimations ().remove (a);
		NativeAnimation na = (NativeAnimation) a;
		int mask = na.getAnimationType ();
		int flags = this.flags;
		// Clears this child's type bits; a cache is marked dirty only if it is set and this child
		// could have been its cause.
		flags &= ~mask;
		if ((flags & HAS_TRANSFORMATION) != 0 && a.willChangeTransformationMatrix())
			flags |= TRANSFORMATION_DIRTY;
		if ((flags & BOUNDS_CHANGE) != 0 && a.willChangeBounds())
			flags |= BOUNDS_DIRTY;
		if ((flags & INVALIDATING) != 0 && na.isInvalidating())
			flags |= INVALIDATING_DIRTY;
		this.flags = flags;
	}
	@Override
	public void cancel() {
		// With no typed child, the view's animation is cleared at once.
		if ((flags & TYPE_MASK) != 0) {
			boolean hasAlphaAnimation = false;
			boolean hasRotateAnimation = false;
			boolean hasScaleAnimation = false;
			List<Animation> animations = getAnimations ();
			// Walks backwards because detachAnimation removes from the list being scanned; every
			// child except the kept three is ended with success false.
			for (int i = animations.size () - 1; i >= 0; --i) {
				Animation a = animations.get (i);
				if (a == alphaAnimation)
					hasAlphaAnimation = true;
				else if (a == rotationAnimation)
					hasRotateAnimation = true;
				else if (a == scaleAnimation)
					hasScaleAnimation = true;
				else {
					detachAnimation (a);
					((NativeAnimation) a).endAnimation (this, false);
				}
			}
			// the kept alpha, rotation and scale animations are added back when missing
			if (!hasAlphaAnimation)
				addAnimation (alphaAnimation);
			if (!hasRotateAnimation)
				addAnimation(rotationAnimation);
			if (!hasScaleAnimation)
				addAnimation(scaleAnimation);
			// If any child remains, including the re-added kept ones, the set stays on the view.
			if (animations.size() != 0)
				return;
		}
		((View)view).clearAnimation();
	}
	public Animation findAnimation(int type, Class<? extends Animation> cls) {
		// The flag test skips the scan when no child of that type is present; the class must match
		// exactly, so subclasses are not returned.
		if ((flags & type) != 0)
			for (Animation a : getAnimations())
				if (cls.equals(a.getClass()))
					return a;
		return null;
	}

	// Убирает анимацию с определенным типом и классом
	public void removeAnimationOfType(int type, Class<? extends Animation> cls) {
		// Stops after the first match, so the for-each does not continue over a list that
		// detachAnimation has just changed.
		if ((flags & type) != 0)
			for (Animation a : getAnimations ())
				if (cls.equals (a.getClass ())) {
					detachAnimation (a);
					((NativeAnimation) a).endAnimation (this, false);
					break;
				}	
	}

	/**
	 * Each restore method writes one value, saved by addAnimation or stored by a setter, back to
	 * the view.
	 */
	public void restoreRotation() {
		((View)view).setRotation(rotation);
	}

	public void restoreAlpha() {
		((View)view).setAlpha(alpha);
	}

	public void restorePosition() {
		view.setPosition(positionX, positionY);
	}

	@SuppressLint("NewApi")
	public void restoreScale () {
		((View)view).setScaleX (scaleX);
		((View)view).setScaleY (scaleY);
	}
	
	public void restoreBackgroundColor() {
		view.setBackgroundColor(backgroundColor);
	}

	public void restoreBorderColor() {
		view.setBorderColor(borderColor);
	}

	public void restoreBounds() {
		view.setBounds(boundsLeft, boundsTop, boundsRight, boundsBottom);
	}

	public static class EaseOutInterpolator implements Interpolator {
		/**
		 * Samples of the curve at 21 equally spaced inputs from 0 to 1; getInterpolation blends
		 * neighbouring samples linearly.
		 */
		static float[] table = {
				0f,0.0329f,0.0947f,0.1854f,0.2952f,0.4084f,0.5132f,0.6047f,0.6824f,0.7478f,0.8023f,0.8477f,0.8852f,0.9159f,0.9407f,0.9604f,0.9756f,0.9867f,0.9943f,0.9986f,1f
		};
		@Override public float getInterpolation(float input) {
			int len = table.length - 1;
			// Inputs at or past 1 and below 0 clamp to the end samples, which also keeps j + 1
			// inside the table.
			if (input >= 1f)
				return table[len];
			if (input < 0)
				return table[0];
			// Scaled to sample units: input 0.525 becomes 10.5, so j is 10 and the result lies
			// halfway between samples 10 and 11.
			input *= len;
			float i = (float)Math.floor (input);
			int j = (int) i;
			return table[j] * (1 - (input -= i)) + table[j + 1] * input;
		}
	}
	/**
	 * Shared scratch point filled by getPosition in createPositionAnimation; like tmpBounds, it is
	 * read right after being filled.
	 */
	static PointF tmpPoint = new PointF();

}
