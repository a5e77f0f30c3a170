/*
 * Tests the native-backed views UIView, UIText, UIActivityIndicator and UIAdView the way native
 * drives them: state arrives through doSync with one long positional argument list, children
 * through doSyncChildren, and events go back through NativeCore calls. sync builds that list by
 * name from SYNC, with harmless defaults for everything left unnamed. content starts the App and
 * gives its content view a size, and child adds a synced view under it and lets the main looper
 * settle. draw renders a view into a bitmap with the frame time set to the paused clock, so
 * animations advance exactly as far as ShadowLooper moves the clock. touch builds multi-pointer
 * events with view coordinates and window raw coordinates, as a parent would pass them on.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.e1c.mobile.anim.AnimationSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends AppRun {

    /**
     * The names are doSync's parameters in declaration order; a name's index is its argument
     * position, so this list must match IView.doSync exactly.
     */
    static final List<String> SYNC = Arrays.asList(("enabledChanged enabled viewEnabledChanged viewEnabled borderWidthChanged borderColor borderWidth "
            + "cornerRadiusChanged cornerRadius backgroundColorChanged backgroundColor boundsChanged scrollX scrollY boundsWidth boundsHeight "
            + "positionChanged posX posY rotationChanged rotation scaleChanged scaleX scaleY alphaChanged alpha fadeChanged fadeEnabled r1 r2 r3 r4 "
            + "contentsChanged imagesOrImage frameDurations tintEnabled tintColor np1 np2 np3 np4 ninePatchChanged n1 n2 n3 n4 modeFlagsChanged modeFlags "
            + "clipChanged clipEnabled invalidateChanged ia iaf clipChildrenChanged clipChildren").split(" "));

    /** IView.doSync as native calls it: the named values set, everything else unchanged (false, 0, null). */
    static void sync(IView v, Object... named) throws Exception {
        Method m = null;
        // Found by name because the signature is too long to spell out; if there were several
        // doSync overloads, the last one found would be used.
        for (Method c : IView.class.getMethods())
            if (c.getName().equals("doSync"))
                m = c;
        Object[] args = new Object[SYNC.size()];
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++)
            args[i] = types[i] == boolean.class ? (Object) false : types[i] == int.class ? (Object) 0 : types[i] == float.class ? (Object) 0f : null;
        // Arguments come as name, value pairs; each value's boxed type must match its parameter
        // (for example 100f for a float, 3 for an int), or invoke throws IllegalArgumentException.
        for (int i = 0; i < named.length; i += 2)
            args[SYNC.indexOf((String) named[i])] = named[i + 1];
        m.invoke(v, args);
    }

    /** A child of the content view at bounds w x h centred on (x, y), touchable. */
    static IView child(App app, IView v, float x, float y, float w, float h) throws Exception {
        // posX and posY are the centre, so a view of w x h at (x, y) has its left edge at x - w/2.
        sync(v, "enabledChanged", true, "enabled", true, "boundsChanged", true, "boundsWidth", w, "boundsHeight", h,
                "positionChanged", true, "posX", x, "posY", y);
        app.contentView.addView((View) v);
        idle();
        return v;
    }

    /** Starts App; native makes its content 320 x 400 and touchable. */
    static IView content(AppRun run) throws Exception {
        run.startApp(null);
        IView content = (IView) run.app.contentView;
        sync(content, "enabledChanged", true, "enabled", true, "boundsChanged", true, "boundsWidth", 320f, "boundsHeight", 400f,
                "positionChanged", true, "posX", 160f, "posY", 200f);
        idle();
        return content;
    }

    /** Draws v as a frame does, at the clock's time. */
    static Canvas draw(View v) {
        // View.draw reads the animation time from mAttachInfo.mDrawingTime; setting it to the
        // current uptime lets animations advance as far as idleMainLooper moved the paused clock.
        Object attachInfo = ReflectionHelpers.getField(v, "mAttachInfo");
        if (attachInfo != null)
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
        // Math.max keeps the bitmap at least 1 x 1, because createBitmap rejects zero sizes for
        // views not yet laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return canvas;
    }

    /** A touch on v as its parent hands it on: view coordinates (id, x, y per pointer), window coordinates as raw. */
    static void touch(View v, long time, int action, float... xy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Each pointer takes three floats, id, x and y, so n is the array length divided by 3.
        int n = xy.length / 3;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = (int) xy[3 * i];
            pc[i] = new MotionEvent.PointerCoords();
            // Coordinates are built in window space for the raw values, and offsetLocation then
            // shifts them back so getX and getY are view-relative.
            pc[i].x = at[0] + xy[3 * i + 1];
            pc[i].y = at[1] + xy[3 * i + 2];
        }
        MotionEvent ev = MotionEvent.obtain(0, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        ev.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(ev);
    }

    /**
     * Walks the tree depth first and collects only shown buttons; it finds the context menu items
     * wherever the toolbar is attached.
     */
    static List<Button> buttons(View v, List<Button> out) {
        if (v instanceof Button && v.isShown())
            out.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                buttons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void factoriesMakeViewsThatSyncAndLayOutUnderTheContent() throws Exception {
        IView content = content(this);
        UIView v = (UIView) UIView.create(0x11);
        IView[] made = {v, UIText.create(0x12), UIActivityIndicator.create(0x13), UIAdView.create(0x14)};
        ((UIActivityIndicator) made[2]).doAISync(false, 0, false, 0, 1, false, false, false, false, false, 0);
        content.doSyncChildren(made);
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        sync(v, "borderWidthChanged", true, "borderColor", 0xFFFF0000, "borderWidth", 3, "cornerRadiusChanged", true, "cornerRadius", 8f,
                "backgroundColorChanged", true, "backgroundColor", 0xFF336699, "boundsChanged", true, "boundsWidth", 100f, "boundsHeight", 40f,
                "positionChanged", true, "posX", 200f, "posY", 80f, "rotationChanged", true, "rotation", 30f, "scaleChanged", true,
                "scaleX", 2f, "scaleY", 2f, "alphaChanged", true, "alpha", 0.5f, "contentsChanged", true, "imagesOrImage", image,
                "np1", -5, "np2", 10, "np3", 500, "np4", 300, "tintEnabled", true, "tintColor", 0xFF00FF00,
                "modeFlagsChanged", true, "modeFlags", 1, "clipChanged", true, "clipEnabled", true,
                "fadeChanged", true, "fadeEnabled", true, "r1", 0.1f, "r3", 0.9f);
        idle();

        // The list native gives replaces all children, so the splash is removed and only the four
        // views remain.
        assertEquals(4, app.contentView.getChildCount()); // the splash went: native's list is the whole list
        assertEquals(0x14, made[3].getNativeView());
        assertEquals(100, v.getWidth());
        // The translation is the centre minus half the width: 200 - 100 / 2 = 150.
        assertEquals(150f, v.getTranslationX(), 0);
        assertEquals(30f, v.getRotation(), 0);
        assertEquals(0.5f, v.getAlpha(), 0);
        assertEquals(0xFF336699, shadowOf((GradientDrawable) v.getBackground()).getLastSetColor());
        assertEquals(200, v.contentImage.bitmapWidth);
        assertEquals(90, v.contentImage.bitmapHeight);
        assertNotNull(v.tintFilter);
        // The border is drawn as a rounded rectangle whose paint carries the border colour set
        // above.
        assertEquals(0xFFFF0000, shadowOf(draw(v)).getLastDrawnRoundRect().paint.getColor());
        // the fade widths follow the laid-out width
        assertEquals(Arrays.asList(10, 10), Arrays.asList(ReflectionHelpers.getField(v, "leftFadeWidth"), ReflectionHelpers.getField(v, "rightFadeWidth")));
        // a fresh view given background 0 makes no drawable
        UIView fresh = (UIView) UIView.create(0x15);
        sync(fresh, "backgroundColorChanged", true, "backgroundColor", 0);
        assertNull(fresh.getBackground());
    }

    @Test
    public void childrenFollowNativeOrderAndTraceSkipsPlainViews() throws Exception {
        IView content = content(this);
        UIView p = (UIView) UIView.create(0x20);
        IView a = UIView.create(0x21), b = UIView.create(0x22), c = UIView.create(0x23);
        content.doSyncChildren(new IView[] {p});
        p.doSyncChildren(new IView[] {a, b});
        // The second list replaces the first: a is removed, b moves to index 0 and c is added
        // after it.
        p.doSyncChildren(new IView[] {b, c});
        assertSame(b, p.getChildAt(0));
        assertSame(c, p.getChildAt(1));
        assertNull(((View) a).getParent());
        // A null list leaves the children as they are.
        p.doSyncChildren(null);
        assertEquals(2, p.getChildCount());
        c.setVisible(false);
        // Hiding gives INVISIBLE, not GONE, so the view keeps its place in the layout.
        assertEquals(View.INVISIBLE, ((View) c).getVisibility());
        // Detaching zeroes the native pointer and takes the view out of its parent.
        b.detachNative();
        assertEquals(0, b.getNativeView());
        assertNull(((View) b).getParent());
        // the root holds the content, which holds p; the splash TextView and an ad view are plain views
        UIAdView ad = (UIAdView) UIAdView.create(0x24);
        ad.setAdView(new TextView(app));
        p.addView(ad);
        p.addView(new TextView(app));
        // No assertion follows: the check is that tracing runs through a tree that mixes IViews
        // and plain views without failing.
        app.rootView.traceViews(0); // logs each IView, passing over plain views
    }

    @Test
    public void touchesReachNativeInScreenCoordinatesAndTheRootReportsItsArea() throws Exception {
        content(this);
        UIView v = (UIView) child(app, UIView.create(0x31), 100, 100, 100, 100);
        touch(v, 100, MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(v, 110, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40);
        touch(v, 120, MotionEvent.ACTION_UP, 0, 10, 20);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        List<NativeCore.Call> touches = NativeCore.calls("UIView.NativeOnTouchEvent");
        assertEquals(3, touches.size());
        // The first five arguments are the native view, the action (0, down), the event time 100,
        // the pointer index 0 and the pointer count 1.
        assertEquals(Arrays.asList(0x31L, 0, 100L, 0, 1), Arrays.asList(touches.get(0).args).subList(0, 5));
        // The second pointer's down arrives as action 5, ACTION_POINTER_DOWN, with pointer index 1
        // and a count of 2.
        assertEquals(Arrays.asList(5, 1, 2), Arrays.asList(touches.get(1).arg(1), touches.get(1).arg(3), touches.get(1).arg(4)));
        // Pointer IDs, X values and Y values come as arrays indexed by pointer; index 1 is the
        // second finger.
        assertEquals(1, ((int[]) touches.get(1).arg(5))[1]);
        assertEquals(at[0] + 30, ((float[]) touches.get(1).arg(6))[1], 0.01);
        // Y values are window Y less the status bar height, so native gets coordinates measured
        // from below the status bar.
        assertEquals(at[1] + 40 - Utils.getStatusBarHeight(), ((float[]) touches.get(1).arg(7))[1], 0.01);
        assertEquals(1, touches.get(2).arg(1));
        // a view native disabled gets nothing
        sync(v, "enabledChanged", true, "enabled", false);
        touch(v, 200, MotionEvent.ACTION_DOWN, 0, 10, 20);
        // After the disabling sync, the touch produces no further native call.
        assertEquals(3, NativeCore.calls("UIView.NativeOnTouchEvent").size());

        // the root reports the visible area, counting the content's bottom padding; an unchanged layout reports nothing
        int reports = NativeCore.calls("App.NativeOnDesktopVisibleAreaChanged").size();
        Object[] first = NativeCore.last("App.NativeOnDesktopVisibleAreaChanged").args;
        View frame = app.findViewById(android.R.id.content);
        frame.setPadding(0, 0, 0, 48);
        idle();
        Object[] second = NativeCore.last("App.NativeOnDesktopVisibleAreaChanged").args;
        // The width and height stay as before, and the third value becomes the new bottom padding
        // of 48.
        assertEquals(Arrays.asList(first[0], first[1], 48), Arrays.asList(second));
        app.rootView.requestLayout();
        idle();
        // Only the padding change added a report; a layout pass with nothing changed added none.
        assertEquals(reports + 1, NativeCore.calls("App.NativeOnDesktopVisibleAreaChanged").size());
    }

    @Test
    public void eachAnimationRunsThroughTheSetAndEndsInNative() throws Exception {
        content(this);
        UIView v = (UIView) child(app, UIView.create(0x41), 50, 50, 40, 40);
        // The trailing argument is the animation ID that native later gets back in
        // NativeOnAnimationEnd.
        AnimationSet.addAnimation(v, AnimationSet.createPositionAnimation(false, 50, 150, 50, 100, v), 300, 0, 0, false, 0, 701);
        AnimationSet.addAnimation(v, AnimationSet.createBackgroundColorAnimation(false, 0xFF000000, 0xFFFFFFFF, v), 300, 0, 0, false, 9, 702);
        AnimationSet.addAnimation(v, AnimationSet.createBorderColorAnimation(false, 0xFF000000, 0xFFFF0000, v), 300, 0, 0, false, 1, 703);
        AnimationSet.addAnimation(v, AnimationSet.createBoundsAnimation(false, 0, 0, 40, 40, 0, 0, 80, 60, v), 300, 0, 0, false, 2, 704);
        AnimationSet.addAnimation(v, AnimationSet.createAlphaAnimation(false, 1, 0.2f, v), 300, 0, 0, false, 3, 705);
        AnimationSet.addAnimation(v, AnimationSet.createRotateAnimation(false, 0, 90, v), 300, 0, 0, false, 0, 706);
        AnimationSet.addAnimation(v, AnimationSet.createScaleAnimation(false, 1, 2, 1, 3, v), 300, 0, 0, false, 0, 707);
        // native sets the end values while the animations run, as it does after starting them
        sync(v, "borderWidthChanged", true, "borderColor", 0xFFFF0000, "borderWidth", 2, "backgroundColorChanged", true, "backgroundColor", 0xFFFFFFFF,
                "boundsChanged", true, "boundsWidth", 80f, "boundsHeight", 60f, "positionChanged", true, "posX", 150f, "posY", 100f,
                "rotationChanged", true, "rotation", 90f, "scaleChanged", true, "scaleX", 2f, "scaleY", 3f, "alphaChanged", true, "alpha", 0.2f);
        AnimationSet set = (AnimationSet) v.getAnimation();
        draw(app.rootView);
        ShadowLooper.idleMainLooper(150, MILLISECONDS);
        draw(app.rootView);
        // Halfway through 300 ms, the position is about halfway from 50 to 150, within 5.
        assertEquals(100f, v.posX, 5);
        assertTrue(v.getBackgroundColor() != 0xFF000000 && v.getBackgroundColor() != 0xFFFFFFFF);
        assertTrue(NativeCore.calls("UIView.NativeOnAnimationEnd").isEmpty());
        // a removed animation gives its id back and no callback
        AnimationSet.addAnimation(v, AnimationSet.createPositionAnimation(true, 0, 10, 0, 10, v), 300, 0, 0, false, 0, 708);
        // Adding a second position animation ends 701 at once, reported as unfinished; the count
        // shows it is the only end so far.
        assertEquals(0, NativeCore.calls("UIView.NativeOnAnimationEnd").size() - 1); // 701 replaced: ended unfinished
        assertEquals(Arrays.asList(701L, false), Arrays.asList(NativeCore.last("UIView.NativeOnAnimationEnd").args));
        // Removing an animation returns its ID and sends no end callback for it.
        assertEquals(708L, AnimationSet.removePositionAnimation(v));
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        draw(app.rootView);

        Set<Object> ends = new HashSet<>();
        for (NativeCore.Call c : NativeCore.calls("UIView.NativeOnAnimationEnd"))
            if ((boolean) c.arg(1))
                ends.add(c.arg(0));
        // Only the IDs that ran their course are reported as finished; 701 ended early and 708 was
        // removed.
        assertEquals(new HashSet<>(Arrays.asList(702L, 703L, 704L, 705L, 706L, 707L)), ends);
        assertTrue(set.isEmpty());
        assertEquals(0xFFFFFFFF, v.getBackgroundColor());
        assertEquals(0xFFFF0000, v.getBorderColor());
        assertEquals(80f, v.boundsWidth, 0);
        assertEquals(0.2f, v.getAlpha(), 0.001);
        assertEquals(90f, v.getRotation(), 0);
        assertEquals(3f, v.getScaleY(), 0);
        // With no bounds animation left, removal returns 0.
        assertEquals(0L, AnimationSet.removeBoundsAnimation(v));
        // The hourglass sync sets the alpha it is given directly.
        v.syncHourglass(true, 0.4f);
        assertEquals(0.4f, v.getAlpha(), 0.001);
    }

    @Test
    public void aPulseOnAViewAtItsNeutralValuesEndsThere() throws Exception {
        content(this);
        UIView v = (UIView) child(app, UIView.create(0x43), 50, 50, 40, 40);
        AnimationSet.addAnimation(v, AnimationSet.createAlphaAnimation(false, 1, 0.2f, v), 100, 0, 1, true, 0, 711);
        AnimationSet.addAnimation(v, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, v), 100, 0, 1, true, 0, 712);
        for (int i = 0; i < 4; i++) {
            draw(app.rootView);
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
        }
        assertEquals(2, NativeCore.calls("UIView.NativeOnAnimationEnd").size());
        // Native never synced end values here, so after the pulses end the view is back at alpha 1
        // and scale 1.
        assertEquals(Arrays.asList(1f, 1f, 1f), Arrays.asList(v.getAlpha(), v.getScaleX(), v.getScaleY()));
    }

    @Test
    public void anImageLargerThanTheViewShowsThePartItsGravityPlaces() throws Exception {
        content(this);
        UIView v = (UIView) child(app, UIView.create(0x44), 50, 50, 100, 100);
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // One red pixel at (100, 100) of a blue 300 x 300 image in a 100 x 100 view shows which
        // part of the image is in view.
        image.setPixel(100, 100, Color.RED);
        sync(v, "contentsChanged", true, "imagesOrImage", image, "np3", 300, "np4", 300);
        List<Integer> shown = new ArrayList<>();
        for (int gravity : new int[] {3, 8, 0, 3}) { // centred, top left corner, stretched, centred
            sync(v, "modeFlagsChanged", true, "modeFlags", gravity);
            draw(v);
            // Only the top-left pixel of the scaled bitmap is read: centred, the view shows the
            // image from (100, 100), which is red; top-left and stretched both begin at the
            // image's blue (0, 0).
            shown.add(v.contentImage.scaledBitmap.getPixel(0, 0) & 0xFFFFFF);
        }
        // Going back to centred gives red again, so a gravity change also takes effect after other
        // gravities.
        assertEquals(Arrays.asList(0xFF0000, 0xFF, 0xFF, 0xFF0000), shown);
    }

    @Test
    public void aMultiFrameImageKeepsCyclingAfterDrawsAndSyncs() throws Exception {
        content(this);
        UIView v = (UIView) child(app, UIView.create(0x42), 50, 50, 40, 40);
        int[] durations = {100, 100};
        sync(v, "contentsChanged", true, "imagesOrImage", new Bitmap[] {Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)}, "frameDurations", durations, "np3", 20, "np4", 20);
        assertEquals(10, v.contentImage.bitmapWidth);
        draw(app.rootView);
        // The sync between draws checks that a sync for something else does not stop the frame
        // cycle.
        sync(v, "alphaChanged", true, "alpha", 0.9f);
        ShadowLooper.idleMainLooper(150, MILLISECONDS);
        draw(app.rootView);
        // After 150 ms of two 100 ms frames, the second, 20-pixel-wide frame is showing.
        assertEquals(20, v.contentImage.bitmapWidth);
        // The view rewrites the array it was given: the second entry becomes 200, the sum of the
        // two durations.
        assertEquals(200, durations[1]);
        // no frames: a single image, or none
        sync(v, "contentsChanged", true);
        assertNull(v.contentImage.image);
    }

    @Test
    public void aLabelIsDrawnByNativeThroughAGraphics() throws Exception {
        content(this);
        UIText a = (UIText) child(app, UIText.create(0x51), 60, 15, 120, 30);
        UIText b = (UIText) child(app, UIText.create(0x52), 30, 10, 60, 20);
        List<Object> canvases = new ArrayList<>();
        // The canvas is captured during the call, because the graphics object loses it once the
        // draw ends.
        NativeCore.answer("UIText.NativeOnDraw", args -> canvases.add(((GraphicsImpl) args[1]).canvas));
        Canvas canvas = draw(a);
        draw(b);
        List<NativeCore.Call> draws = NativeCore.calls("UIText.NativeOnDraw");
        // NativeOnDraw gets the native view, a graphics object and the view's width and height.
        assertEquals(Arrays.asList(0x51L, 120, 30), Arrays.asList(draws.get(0).arg(0), draws.get(0).arg(2), draws.get(0).arg(3)));
        assertEquals(Arrays.asList(0x52L, 60, 20), Arrays.asList(draws.get(1).arg(0), draws.get(1).arg(2), draws.get(1).arg(3)));
        assertSame(canvas, canvases.get(0));
        // freed graphics go back to the pool: the same one comes back, without its old canvas
        GraphicsImpl g = (GraphicsImpl) draws.get(1).arg(1);
        // Both draws received the same pooled graphics object, which was freed after each draw.
        assertSame(g, draws.get(0).arg(1));
        assertNull(g.canvas);
        // obtain hands back the pooled object and fromCanvas makes a new one on every call; after
        // releaseResources, obtain has to make a new one as well.
        assertSame(g, GraphicsImpl.obtain(canvas));
        assertNotSame(GraphicsImpl.fromCanvas(canvas), GraphicsImpl.fromCanvas(canvas));
        g.free();
        GraphicsImpl.releaseResources();
        assertNotSame(g, GraphicsImpl.obtain(canvas));
        // a label with an image draws the image, not through native
        sync(a, "contentsChanged", true, "imagesOrImage", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "np3", 4, "np4", 4);
        draw(a);
        // The count stays at 2: a label with an image draws the image itself and does not call
        // NativeOnDraw.
        assertEquals(2, NativeCore.calls("UIText.NativeOnDraw").size());
    }

    @Test
    public void theActivityIndicatorSpinsAndShowsProgress() throws Exception {
        content(this);
        UIActivityIndicator ai = (UIActivityIndicator) UIActivityIndicator.create(0x61);
        ai.doAISync(true, 4f, false, 0, 1, true, true, true, false, true, 0xFF0000FF);
        child(app, ai, 20, 20, 40, 40);
        // A spinning indicator draws 12 segments as lines.
        assertEquals(12, shadowOf(draw(ai)).getLinePaintHistoryCount());
        ShadowLooper.idleMainLooper(150, MILLISECONDS);
        assertTrue(ai.rotation > 0);
        // After 150 ms, the spin has rotated and the first segment has faded while the third is
        // still fully opaque.
        assertTrue(ai.segmentAlphas[0] < 255 && ai.segmentAlphas[2] == 255);
        ai.syncHourglassAI(false, false); // no change asked: still spinning
        assertNotNull(ai.handler);
        // This sync switches to progress mode, 0.5 of 1, and stops the spin handler.
        ai.doAISync(false, 0, true, 0.5f, 1f, true, false, false, false, false, 0);
        assertNull(ai.handler);
        // A progress of 0.5 out of 1 over 12 segments lights 6: six fully opaque, the seventh at
        // 0, and six lines drawn.
        assertEquals(Arrays.asList(255, 255, 255, 255, 255, 255, 0), Arrays.stream(ai.segmentAlphas).boxed().toList().subList(0, 7));
        assertEquals(6, shadowOf(draw(ai)).getLinePaintHistoryCount());
    }

    @Test
    public void theAdContainerHoldsItsViewAndRelaysTheAppLifecycle() throws Exception {
        content(this);
        UIAdView ad = (UIAdView) child(app, UIAdView.create(0x71), 160, 50, 320, 100);
        TextView tv1 = new TextView(app), tv2 = new TextView(app);
        tv2.setText("ad");
        ad.setAdView(tv1);
        // Setting a new ad view removes the old one; setting the same view twice does not add it
        // again.
        ad.setAdView(tv2);
        ad.setAdView(tv2);
        assertNull(tv1.getParent());
        assertEquals(1, ad.getChildCount());
        // layoutAdView is private and is called by reflection; it centres the ad view across the
        // container's 320 width.
        ReflectionHelpers.callInstanceMethod(ad, "layoutAdView", ReflectionHelpers.ClassParameter.from(int.class, 320),
                ReflectionHelpers.ClassParameter.from(int.class, 100));
        assertEquals((320 - tv2.getWidth()) / 2, tv2.getLeft());
        assertTrue(tv2.getWidth() > 0);
        controller.pause().stop();
        controller.start().resume();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Stopping, restarting and turning to landscape are each passed on once, in that order.
        assertEquals(Arrays.asList("UIAdView.NativeOnAppStop", "UIAdView.NativeOnAppStart", "UIAdView.NativeOnAppRotate"), adCalls());
        ad.detachNative();
        controller.pause().stop();
        // After detachNative no more lifecycle calls are sent, and the ad view is removed from the
        // container.
        assertEquals(3, adCalls().size());
        assertNull(tv2.getParent());
    }

    static List<String> adCalls() {
        List<String> l = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls())
            if (c.name.startsWith("UIAdView.")) {
                // Every ad call must carry the container's native view, 0x71.
                assertEquals(0x71L, c.arg(0));
                l.add(c.name);
            }
        return l;
    }

    @Test
    public void theContextMenuShowsNativeItemsAndReportsTheTapOrTheClose() throws Exception {
        content(this);
        UIView v = (UIView) child(app, UIView.create(0x81), 100, 200, 100, 40);
        View decor = app.getWindow().getDecorView();
        // Items come with their native IDs; the last array is the content rectangle within the
        // view.
        v.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {11, 12}, new int[] {0, 0, 50, 20});
        idle();
        List<Button> items = buttons(decor, new ArrayList<>());
        assertEquals(Arrays.asList("Copy", "Paste"), Arrays.asList(items.get(0).getText().toString(), items.get(1).getText().toString()));
        View toolbar = (View) items.get(0).getParent();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The toolbar sits above the view, ending no lower than the view's top edge.
        assertTrue(toolbar.getTranslationY() + toolbar.getHeight() <= at[1]);
        app.onWindowFocusChanged(false);
        // Losing window focus hides the toolbar, and getting it back shows it again.
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        app.onWindowFocusChanged(true);
        // An item added to the live action mode shows up as a third button after invalidate.
        v.actionMode.getMenu().add(0, 13, 0, "Share");
        v.actionMode.invalidate();
        assertEquals(3, buttons(decor, new ArrayList<>()).size());
        items.get(1).performClick();
        idle();
        // A tap reports the native view and the tapped item's ID, 12, once, then closes the menu
        // and clears actionMode.
        assertEquals(Arrays.asList(0x81L, 12), Arrays.asList(NativeCore.last("UIView.NativeActionItemClicked").args));
        assertEquals(1, NativeCore.calls("UIView.NativeActionItemClicked").size());
        assertTrue(buttons(decor, new ArrayList<>()).isEmpty());
        assertNull(v.actionMode);
        // closed without a tap, with no content rect (the whole view)
        v.showContextMenu(new String[] {"Copy"}, new int[] {11}, null);
        idle();
        assertEquals(1, buttons(decor, new ArrayList<>()).size());
        App.hideContextMenu();
        // Closing without a tap reports -1 in place of an item ID.
        assertEquals(Arrays.asList(0x81L, -1), Arrays.asList(NativeCore.last("UIView.NativeActionItemClicked").args));
        assertTrue(buttons(decor, new ArrayList<>()).isEmpty());
    }
}
