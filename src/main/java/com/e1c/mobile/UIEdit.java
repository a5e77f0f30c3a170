/*
 * Binds an EditText to a native editor object, whose handle is kept in nativeView, and passes
 * state both ways. Native code creates the view through create, pushes appearance and geometry
 * through doSync, editor settings through doEditSync and replacement text through setText. The
 * view reports edits, filter decisions, focus changes, keys and touches back through the static
 * native methods. Text and selection changes post this object as a Runnable on the main looper,
 * and run then applies any queued text and reports scroll and caret or selection geometry.
 * Programmatic updates sit between suspendTextWatcher and resumeTextWatcher so they are neither
 * filtered nor echoed back, and touch handling decides per gesture whether a drag scrolls the
 * field or goes to native code.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Acts as its own input filter (native code approves each edit), its own Runnable (the deferred
 * geometry report) and its own editor-action listener, so those roles share the fields below
 * without extra objects.
 */
@SuppressLint("AppCompatCustomView")
public class UIEdit extends EditText implements IView, InputFilter, Runnable, TextView.OnEditorActionListener {

    /**
     * Installed while filters are suspended so programmatic text changes pass through unchanged;
     * the real filter array is parked in savedFilters meanwhile.
     */
    static final InputFilter[] EMPTY_FILTERS = new InputFilter[0];
    /**
     * Scratch rectangle and paint shared by every instance for drawing the border; strokePaint is
     * created by setBorderColor on its first color change and set to stroke only.
     */
    static RectF strokeRect = new RectF();
    static Paint strokePaint;

    // Cleared once clipping to a path turns out to be unsupported
    static boolean clipPathSupported = true;
    /**
     * Obtained from App.sActivity on the first create call and reused by all later instances.
     */
    static LayoutInflater layoutInflater;
    /**
     * Handle of the native counterpart; detachNative sets it to 0, and the focus callback and
     * posted key events check for 0 before calling native code.
     */
    long nativeView;
    /**
     * Border and fill state read by draw; cornerRadius also mirrors the background drawable's
     * radius, and clipToRound makes draw clip the content to the inset, possibly rounded,
     * rectangle.
     */
    float cornerRadius;
    int strokeWidth;
    int borderColor;
    int backgroundColor;
    boolean clipToRound;
    /**
     * Main-thread handler used to defer the geometry report (this object's run) and synthetic key
     * events until after the current callback returns.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused buffers for the pointer IDs and converted coordinates passed to native touch
     * handling, filled fresh for each forwarded event with one slot per pointer.
     */
    static int[] pointerIds = new int[10];
    static float[] pointerX = new float[10];
    static float[] pointerY = new float[10];
    /**
     * Wraps the platform's text action mode callback so the menu shows items supplied by native
     * code and the floating toolbar is placed at the caret or selection, while the wrapped
     * callback still does its own setup and teardown.
     */
    private class ActionModeCallbackWrapper implements App.IActionModeCallback2, ActionMode.Callback {
        private final ActionMode.Callback callback;
        private final RectF selectionBounds = new RectF();
        /**
         * Reused for each content-rectangle query so positioning the toolbar does not allocate.
         */
        private final Path selectionPath = new Path();
        /**
         * Extra 22 dp added to the bottom of the reported rectangle, for both caret and selection.
         */
        private final int highlightPadding;

        ActionModeCallbackWrapper(ActionMode.Callback callback) {
            this.callback = callback;
            this.highlightPadding = Utils.dpToPx(getContext(), 22);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The wrapped callback runs first so its own setup happens, then whatever items it
            // added are cleared and replaced.
            if (this.callback != null)
                this.callback.onCreateActionMode(mode, menu);
            menu.clear();
            // Create all actions from kernel
            String[] itemsText = NativeGetContextMenuItemsText(nativeView);
            if (itemsText == null)
                return true;
            // IDs are read as a parallel array: item i takes ID itemsID[i] and label itemsText[i]
            // with every '&' removed, so "&Copy" becomes "Copy".
            int[] itemsID = NativeGetContextMenuItemsID(nativeView);
            for (int i = 0; i < itemsText.length; i++) {
                MenuItem item = menu.add(Menu.NONE, itemsID[i], Menu.NONE, itemsText[i].replaceAll("&", ""));
                // Items go to the bar when there is room and keep their text next to any icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing is rebuilt here, so the menu built in onCreateActionMode stays as it is for
            // the life of the mode.
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every click is handed to native code by item ID and closes the mode, so the wrapped
            // callback never sees item clicks.
            NativeActionItemClicked(nativeView, item.getItemId());
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The wrapped callback is told first, then the field holding the mode is cleared.
            if (this.callback != null)
                this.callback.onDestroyActionMode(mode);
            actionMode = null;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // Only requests about this view get a caret- or selection-based rectangle; other views
            // get their full bounds below.
            if (UIEdit.this.equals(view)) {
                if (this.callback != null)
                    try {
                        // Looks up onGetContentRect on the wrapped callback by reflection; if
                        // present and it succeeds, its rectangle wins. Any lookup or invocation
                        // failure falls through to the layout-based computation.
                        this.callback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class).invoke(this.callback, mode, view, outRect);
                        return;
                    } catch (Throwable ignored) {}
                // Without a layout the full-view fallback below is used.
                Layout layout = getLayout();
                if (layout != null) {
                    // A non-empty selection is bounded by its highlight path; the path and its
                    // bounds are in layout coordinates.
                    if (getSelectionStart() != getSelectionEnd()) {
                        selectionPath.reset();
                        layout.getSelectionPath(getSelectionStart(), getSelectionEnd(), selectionPath);
                        selectionPath.computeBounds(selectionBounds, true);
                        selectionBounds.bottom += highlightPadding;
                    } else {
                        // For a bare caret the rectangle has zero width at the caret x (adjusted
                        // by computeCaretScrollX) and spans from the caret line's top to the next
                        // line's top, plus the padding.
                        int line = layout.getLineForOffset(getSelectionStart());
                        float x = computeCaretScrollX(layout.getPrimaryHorizontal(getSelectionStart()));
                        selectionBounds.set(x, layout.getLineTop(line), x, layout.getLineTop(line + 1) + highlightPadding);
                    }
                    // Layout coordinates become view coordinates by adding the text area's left
                    // and top padding and subtracting the current scroll.
                    int paddingX = getCompoundPaddingLeft() - getScrollX();
                    int paddingY = getExtendedPaddingTop() - getScrollY();
                    // Floor on the top-left and ceil on the bottom-right make the integer
                    // rectangle cover the fractional bounds, e.g. left 10.4 and right 20.2 give 10
                    // and 21.
                    outRect.set((int) Math.floor(paddingX + selectionBounds.left), (int) Math.floor(paddingY + selectionBounds.top), (int) Math.ceil(paddingX + selectionBounds.right), (int) Math.ceil(paddingY + selectionBounds.bottom));
                    return;
                }
            }
            // A null view yields an empty rectangle at the origin.
            if (view != null)
                outRect.set(0, 0, view.getWidth(), view.getHeight());
            else
                outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Scratch objects used by run to measure the caret line or selection before reporting it.
     */
    static Rect lineBounds = new Rect();
    static Path selectionPath = new Path();
    static RectF selectionBounds = new RectF();

    @SuppressLint("InflateParams")
    @Keep
    private static IView create(long nativeView) {
        if (layoutInflater == null)
            layoutInflater = (LayoutInflater) App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UIEdit edit = (UIEdit) layoutInflater.inflate(R.layout.uiedit, null);
        edit.initView(nativeView);
        return edit;
    }

    /**
     * Forwards a posted key event to native code; KeyEventRunnable ignores the boolean result.
     */
    private static native boolean NativeOnKeyPressed(long nativeView, int action, int keyCode, int metaState);

    /**
     * Asked by filter for each proposed edit: true keeps it, false rejects it. Receives the
     * inserted text and the destination start and end offsets.
     */
    private static native boolean NativeOnFilter(long nativeView, String add, int insertPos, int count);

    /**
     * Reports an applied change: the inserted substring, where it starts and how many characters
     * it replaced.
     */
    private static native void NativeOnTextChanged(long nativeView, String text, int pos, int before);

    /**
     * Called by run with the scroll offsets, the two selection offsets (smaller first), the layout
     * size, the caret-line or selection bounds in layout coordinates, and the heights of the lines
     * holding each offset.
     */
    private static native void NativePostChanges(long nativeView, int scrollX, int scrollY, int end, int start, int layoutWidth, int layoutHeight,
                                                 float textLeft, float textTop, float textRight, float textBottom, int scrollHeight, int lineScrollHeight);

    private static native void NativeOnFocusChanged(long nativeView, boolean focused);

    /**
     * Text and IDs of the context menu items, read as parallel arrays by
     * ActionModeCallbackWrapper.
     */
    private static native String[] NativeGetContextMenuItemsText(long nativeView);

    private static native int[] NativeGetContextMenuItemsID(long nativeView);

    private static native void NativeActionItemClicked(long nativeView, int actionId);

    /**
     * Consulted by onKeyShortcut before Ctrl+C or Ctrl+X are handled.
     */
    private static native boolean NativeCanCopy(long nativeView);

    /**
     * Editor settings cached so computeInputType can rebuild the whole input type whenever
     * doEditSync changes any one of them; -1 from doEditSync leaves a value as it is.
     */
    int keyboardType;
    int capitalization;

    int autofillIndex;

    boolean secureText;
    /**
     * Per computeInputType, 2 turns on auto-correct and 1 turns off suggestions.
     */
    int correctionType = 2;

    /**
     * multiLine also switches Enter and Tab handling, the horizontal range used for drags and
     * whether scrollEnabled can change.
     */
    boolean multiLine;
    boolean passwordMode;
    boolean scrollEnabled = true;

    /**
     * Caps the total text length at maxLength characters (0 means no cap) and, in single-line
     * mode, strips a trailing newline from insertions longer than two characters when they fit.
     */
    private class LengthFilter implements InputFilter {
        int maxLength;

        LengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
            if (maxLength == 0)
                return null;
            // Room left once the replaced range is removed. Example: maxLength 5, dst "abcd" and a
            // pure insertion (dend == dstart) give keep = 5 - 4 = 1.
            int keep = maxLength - (dst.length() - (dend - dstart));
            // This is set on every call while multiLine is false and more than two chars arrive
            // ending in a newline. Only the branch where everything fits drops that newline.
            newlineSuppressed = !multiLine && end - start > 2 && src.charAt(end - 1) == '\n';
            // No room: the insertion is dropped entirely.
            if (keep <= 0) {
                return ""; // lost
            } else if (keep >= end - start) {
                // null tells the framework to accept the source as it is; the shortened copy is
                // returned only when a newline must go.
                return newlineSuppressed ? src.subSequence(start, end - 1) : null; // keep original
            } else {
                // Otherwise the source is cut to keep characters, and a high surrogate left last
                // is dropped too so a surrogate pair is never split; e.g. keep 1 with an emoji as
                // the first source character leaves end == start and returns an empty string.
                end = keep + start;
                if (Character.isHighSurrogate(src.charAt(end - 1)))
                    --end;
                if (end == start) {
                    return "";
                } else
                    return src.subSequence(start, end);
            }
        }
    }
    /**
     * Set by doSync; when false, dispatchTouchEvent rejects all touches and isEnabledRecursive
     * reports false.
     */
    boolean touchEnabled;
    /**
     * Raised by tryConsumeScroll when a drag passes the slop or the tap timeout, and consumed by
     * onTouchEvent on the next forward to native code.
     */
    boolean dragged;
    /**
     * Focus request saved by requestFocus while the view is unfocused, then used and reset by
     * getFocus.
     */
    int focusDirection = View.FOCUS_DOWN;
    Rect focusRect;
    /**
     * boundsRight and boundsBottom serve as the view's width and height in applyLayout; boundsLeft
     * and boundsTop are the content scroll offset.
     */
    float boundsLeft;
    float boundsTop;
    float boundsRight;
    float boundsBottom;
    /**
     * Center of the view in the parent; applyLayout translates the view so this point is its
     * middle.
     */
    float positionX;
    float positionY;
    boolean scrollCanceled; // ScrollView touch interception support
    /**
     * Last pointer position in screen-relative coordinates, used to compute per-move deltas.
     */
    float lastTouchX;
    float lastTouchY;
    float accumulatedDeltaX; // Accumulated movement tracking for slop threshold
    float accumulatedDeltaY;
    int activePointerId = -1; // Current active pointer ID
    Scroller smoothScroller; // Android's smooth scroller for momentum scrolling
    TouchVelocityTracker velocityTracker; // Velocity tracker for fling gestures
    /**
     * Time of ACTION_DOWN, compared with the tap timeout in tryConsumeScroll.
     */
    long downTime;
    /**
     * Scaled touch slop from ViewConfiguration, read in initView.
     */
    int touchSlop;
    /**
     * touchCanceled stops passing events to EditText after the view moved on screen mid-gesture;
     * touchInProgress stops forwarding to native code once scrolling took over. ACTION_DOWN resets
     * both.
     */
    boolean touchCanceled;
    boolean touchInProgress;
    /**
     * Screen location at ACTION_DOWN, compared on each later event to detect the view moving under
     * the finger.
     */
    int[] screenLocation = new int[2];
    /**
     * Nesting counter for suspendTextWatcher and resumeTextWatcher: 1 means filters and watcher
     * are active, 0 or less means suspended. The resume in initView moves it from 0 to 1.
     */
    int filterDepth;
    LengthFilter lengthFilter = new LengthFilter(0);
    /**
     * Real filter set restored by resumeTextWatcher; the length filter comes before native
     * approval, so native code sees an already shortened insertion.
     */
    InputFilter[] savedFilters = {lengthFilter, this};
    ActionMode actionMode;
    /**
     * Written by LengthFilter on every filter call.
     */
    boolean newlineSuppressed;

    /**
     * Does nothing for false. For true it first calls the InputMethodManager method viewClicked by
     * reflection, ignoring any failure, then asks for the soft keyboard for this view.
     */
    private void showSoftKeyboard(boolean show) {
        if (show) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hidden API, may be missing on some devices
                try {
                    InputMethodManager.class.getMethod("viewClicked", View.class).invoke(imm, this);
                } catch (Throwable ignored) {}
                imm.showSoftInput(this, 0);
            }
        }
    }

    /**
     * Maps an index from native code to an autofill hint; 0 sets an empty hint, unknown indexes
     * are stored but change nothing, and an index equal to the cached one is skipped, so a first
     * call with 0 does nothing. Needs API 26, which doEditSync checks.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setAutofillHint(int index) {
        if (index == autofillIndex)
            return;
        // The cached index is updated before the switch, even for indexes with no case.
        switch (autofillIndex = index) {
            case 0:
                setAutofillHints("");
                break;
            case 1:
                setAutofillHints("name");
                break;
            case 2:
                setAutofillHints("personGivenName");
                break;
            case 3:
                setAutofillHints("personFamilyName");
                break;
            case 4:
                setAutofillHints("personMiddleName");
                break;
            case 5:
                setAutofillHints("personNamePrefix");
                break;
            case 6:
                setAutofillHints("personNameSuffix");
                break;
            case 7:
                setAutofillHints("streetAddress");
                break;
            case 8:
                setAutofillHints("addressLocality");
                break;
            case 9:
                setAutofillHints("addressRegion");
                break;
            case 10:
                setAutofillHints("addressCountry");
                break;
            case 11:
                setAutofillHints("postalCode");
                break;
            case 12:
                setAutofillHints("username");
                break;
            case 13:
                setAutofillHints("password");
                break;
            case 14:
                setAutofillHints("newPassword");
                break;
            case 15:
                setAutofillHints("smsOTPCode");
                break;
            case 16:
                setAutofillHints("emailAddress");
                break;
            case 17:
                setAutofillHints("phone");
                break;
            case 18:
                setAutofillHints("creditCardNumber");
                break;
            default:
                break;
        }
    }

    /**
     * Hides the keyboard only when the input method is serving this view, so a keyboard opened for
     * another field stays.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this))
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * While a layout is pending nothing is posted, since applyLayout ends by calling this again.
     * Otherwise any queued run is removed before posting, so at most one report is queued per
     * view.
     */
    private void scheduleLayoutUpdate() {
        if (!isLayoutRequested()) {
            mainHandler.removeCallbacks(this);
            mainHandler.post(this);
        }
    }

    private int computeCaretScrollX(float caretX) {
        // Maps a caret x in layout coordinates to the x used for the toolbar rectangle: it moves
        // left by half a pixel (to no less than 0.5), pins a caret at or past the visible right
        // edge to scrollX plus content width, and snaps one within a pixel of scrollX to scrollX.
        // Example: scrollX 100, content width 200, caret 350 gives 349.5, dx 249.5 >= 199, so the
        // result is 300.
        caretX = Math.max(.5f, caretX - .5f);
        float dx = caretX - getScrollX();
        int contentWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // The second condition also snaps to scrollX for an empty field with the caret at x of 1
        // or less when scrollX lies within content width plus one of 0x100000.
        if (dx >= contentWidth - 1)
            caretX = getScrollX() + contentWidth;
        else if (Math.abs(dx) <= 1 || (TextUtils.isEmpty(getText()) && (0x100000/*MAX*/ - getScrollX()) <= contentWidth + 1f && caretX <= 1))
            caretX = getScrollX();
        return (int)caretX;
    }

    /**
     * Mirrors applied edits to native code; it is removed while suspended, so programmatic changes
     * are not echoed back.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sends only the inserted text (start to start + count) with its position and the
            // length it replaced; a deletion arrives as an empty string with before above 0.
            NativeOnTextChanged(nativeView, TextUtils.substring(s, start, start + count), start, before);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Applies text queued by setText(String, int, int) right after an edit, replacing that
            // edit's result.
            restorePendingText(s);
        }
    };

    public UIEdit(Context context) {
        super(context);
    }

    public UIEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Prepares a freshly inflated view: a transparent GradientDrawable background (later cast to
     * set color and radius), zero padding, fixed line spacing, touch slop and scrolling helpers,
     * and this object as the editor-action listener.
     */
    void initView(long nativeView) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(background);
        setPadding(0,0,0,0);
        // Reset line spacing to constant
        setLineSpacing(0, 1);
        ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
        touchSlop = viewConfig.getScaledTouchSlop();
        // Initialize Android's smooth scroller for momentum scrolling
        smoothScroller = new Scroller(getContext());
        // Initialize velocity tracker for fling gestures
        velocityTracker = new TouchVelocityTracker(viewConfig);
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        setOnEditorActionListener(this);
        // The handle is stored before resumeTextWatcher turns on filters and the watcher, so their
        // first callbacks already have it.
        this.nativeView = nativeView;
        resumeTextWatcher();
    }

    @Override
    public long getNativeView() {
        return nativeView;
    }

    /**
     * Assumes the background is the GradientDrawable installed in initView. Once clipping to a
     * path has failed in any instance, radius changes are ignored.
     */
    void setCornerRadius(float cornerRadius) {
        if (clipPathSupported && this.cornerRadius != cornerRadius) {
            GradientDrawable background = (GradientDrawable)getBackground();
            this.cornerRadius = cornerRadius;
            background.setCornerRadius(cornerRadius);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Hidden views keep their layout space, being INVISIBLE rather than GONE.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    Animation pendingAnimation;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores an animation that was cancelled when the view was detached.
        if (pendingAnimation != null)
            setAnimation(pendingAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps the running animation, cancelled, so onAttachedToWindow can set it again; the
        // action mode is finished and focus dropped before detaching.
        if ((pendingAnimation = getAnimation()) != null)
            pendingAnimation.cancel();
        if (actionMode != null)
            actionMode.finish();
        releaseFocus();
        super.onDetachedFromWindow();
    }

    @Override
    public void removeFromParent() {
        // Cancels any queued run so no report is sent for a removed view, then drops focus; the
        // action mode is finished only when there is a parent to remove from.
        mainHandler.removeCallbacks(this);
        releaseFocus();
        ViewParent parent = getParent();
        if (parent != null) {
            if (actionMode != null)
                actionMode.finish();
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    public void detachNative() {
        // Zeroes the handle before removal so focus changes caused by removing the view do not
        // call native code.
        nativeView = 0;
        removeFromParent();
    }

    @Override
    public boolean isEnabledRecursive() {
        // True only when touch is enabled, the view is visible, alpha is at least 0.1, and the
        // parent is an IView that is itself enabled; any other parent gives false.
        if (touchEnabled && getVisibility() == View.VISIBLE && getAlpha() >= 0.1f) {
            ViewParent parent = getParent();
            if (parent instanceof IView)
                return ((IView)parent).isEnabledRecursive();
        }
        return false;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is cached for getBackgroundColor and applied to the drawable from initView.
        GradientDrawable background = (GradientDrawable)getBackground();
        backgroundColor = color;
        background.setColor(color);
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public void setBorderColor(int color) {
        // An unchanged color skips the redraw; the border itself is painted in draw.
        if (borderColor != color) {
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
            }
            borderColor = color;
            invalidate();
        }
    }

    @Override
    public void applyLayout() {
        // Measures and lays out at the rounded bounds size with exact specs at the parent origin,
        // then translates so positionX, positionY is the center. Example: position (100, 50) and
        // size 80 by 20 give translation (60, 40). Ends by scheduling a geometry report.
        int iw, ih;
        iw = Math.round(boundsRight);
        ih = Math.round(boundsBottom);
        this.measure(
                View.MeasureSpec.makeMeasureSpec(iw, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ih, View.MeasureSpec.EXACTLY));
        this.layout(0, 0, iw, ih);
        setTranslationX(positionX - boundsRight / 2);
        setTranslationY(positionY - boundsBottom / 2);
        scheduleLayoutUpdate();
    }

    @Override
    public void setBounds(float left, float top, float right, float bottom) {
        // Only a size change needs a new layout; left and top move the content through
        // super.scrollTo, bypassing this class's scrollTo check, rounded to whole pixels (3.6
        // becomes 4).
        if (boundsRight != right || boundsBottom != bottom) {
            boundsRight = right;
            boundsBottom = bottom;
            requestLayout();
        }
        boundsLeft = left;
        boundsTop = top;
        super.scrollTo(Math.round(left), Math.round(top));
    }

    @Override
    public void setPosition(float x, float y) {
        // A position change requests layout because applyLayout derives the translation from it.
        if (positionX != x || positionY != y) {
            positionX = x;
            positionY = y;
            requestLayout();
        }
    }

    @Override
    public void getBounds(RectF rect) {
        rect.left = boundsLeft;
        rect.top = boundsTop;
        rect.right = boundsRight;
        rect.bottom = boundsBottom;
    }

    @Override
    public void getPosition(PointF org) {
        org.x = positionX;
        org.y = positionY;
    }

    /**
     * The pivot is reported as the position, which applyLayout makes the view's center.
     */
    @Override
    public void getPivot(PointF org) {
        org.x = positionX;
        org.y = positionY;
    }

    @Override
    public void doSyncChildren(IView[] children) {}

    @Override
    public void doSync(boolean hasTouchEnable, boolean touchEnable, boolean hasEnabled, boolean enabled, boolean hasStrokeColor, int strokeColor, int strokeWidth, boolean hasRounded,
                       float cornerRadius, boolean hasFillColor, int color, boolean hasBounds, float left, float top, float right, float bottom, boolean hasPosition, float x, float y,
                       boolean hasRotation, float degree, boolean hasScale, float sx, float sy, boolean hasAlpha, float alpha, boolean fadeChanged, boolean fadeEnabled, float fadeLeft, float fadeLeftMax,
                       float fadeRight, float fadeRightMax, boolean contentsChanged, Object imagesOrImage, int[] frameDurations, boolean tintEnabled, int tintColor, int cropLeft,
                       int cropTop, int cropRight, int cropBottom, boolean ninePatchChanged, int ninePatchLeft, int ninePatchTop, int ninePatchRight, int ninePatchBottom,
                       boolean modeFlagsChanged, int modeFlags, boolean hasClipToRound, boolean clipToRound, boolean invalidateChanged, float invalidateAfterAnimation, int invalidateAfterAnimationFrame, boolean clipChildrenChanged, boolean clipChildren) {
        // Each has-flag gates its value, so native code can send only what changed; visual
        // properties are routed through AnimationSet rather than set directly.
        if (hasTouchEnable) {
            touchEnabled = touchEnable;
        }
        if (hasEnabled) {
            setEnabled(enabled);
        }
        if (hasClipToRound) {
            this.clipToRound = clipToRound;
            invalidate();
        }
        if (hasStrokeColor) {
            // The stroke width is stored directly, before the color is routed through
            // AnimationSet.
            this.strokeWidth = strokeWidth;
            AnimationSet.setBorderColor(this, strokeColor);
        }
        if (hasRounded) {
            setCornerRadius(cornerRadius);
        }
        if (hasFillColor) {
            AnimationSet.setBackgroundColor(this, color);
        }
        if (hasBounds) {
            AnimationSet.setBounds(this, left, top, right, bottom);
        }
        if (hasPosition) {
            AnimationSet.setPosition(this, x, y);
        }
        if (hasRotation) {
            AnimationSet.setRotation(this, degree);
        }
        if (hasScale) {
            AnimationSet.setScale(this, sx, sy);
        }
        if (hasAlpha) {
            AnimationSet.setAlpha(this, alpha);
        }
        // After the updates, an animation that has not started is started, and a started
        // AnimationSet with nothing left in it is removed.
        Animation animation = getAnimation();
        if (animation != null) {
            if (!animation.hasStarted())
                startAnimation(animation);
            else if (((AnimationSet) animation).isEmpty())
                clearAnimation();
        }
    }

    public void setGravityInternal(int gravity) {
        // Requests layout only when gravity actually changes.
        if (super.getGravity() != gravity) {
            super.setGravity(gravity);
            requestLayout();
        }
    }

    public void setMaxLength(int maxLength) {
        // Negative lengths become 0, which LengthFilter treats as no cap; the filter instance is
        // shared, so the new cap applies even while filters are swapped out.
        lengthFilter.maxLength = Math.max(maxLength, 0);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Only an already focused view accepts focus through the framework path; an unfocused one
        // records the request and returns false, and focus is then taken through getFocus when
        // doEditSync asks for it.
        if (isFocused()) {
            boolean ret = super.requestFocus(direction, previouslyFocusedRect);
            // The keyboard is shown only when the request succeeded.
            showSoftKeyboard(ret);
            return ret;
        }
        focusDirection = direction;
        focusRect = previouslyFocusedRect;
        return false;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus always hides the keyboard; cursor visibility follows focus, and native code
        // hears of it unless detached.
        if (!gainFocus)
            hideSoftKeyboard();
        if (nativeView != 0) {
            setCursorVisible(gainFocus);
            NativeOnFocusChanged(nativeView, gainFocus);
        }
    }

    public boolean getFocus() {
        // Replays the last recorded request (FOCUS_DOWN with no rectangle by default), resets it,
        // and shows the keyboard if focus was taken.
        boolean ret = super.requestFocus(focusDirection, focusRect);
        focusDirection = FOCUS_DOWN;
        focusRect = null;
        showSoftKeyboard(ret);
        return ret;
    }

    /**
     * keyboardType 2 gives URI, 3 email, 4 phone, 5 signed number, and anything else plain text.
     * Capitalization applies to the text class only.
     */
    int computeInputType(boolean multiLine, int keyboardType, int capitalization, boolean secureText, int correctionType) {
        // Class, flag and variation bits are built separately and combined with OR at the end.
        int inputType;
        int flags = 0;
        int variation;
        switch (keyboardType) {
            case 2:
                inputType = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 3:
                inputType = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 4:
                inputType = InputType.TYPE_CLASS_PHONE;
                variation = 0;
                break;
            case 5:
                inputType = InputType.TYPE_CLASS_NUMBER;
                flags = InputType.TYPE_NUMBER_FLAG_SIGNED;
                variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                variation = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
                break;
        }
        if (inputType == InputType.TYPE_CLASS_TEXT)
            switch (capitalization) {
                case 1:
                    flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    break;
                case 2:
                    flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                case 3:
                    flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
            }
        // Setting multiLine adds the multi-line flag.
        if (multiLine)
            flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // With secureText set, the variation becomes password for the text and number classes,
        // and phone keeps none. Otherwise, for text, passwordMode or correctionType 1 turns off
        // suggestions, and correctionType 2 (the default) turns on auto-correct.
        if (secureText) {
            if (inputType == InputType.TYPE_CLASS_TEXT)
                variation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            else if (inputType == InputType.TYPE_CLASS_NUMBER)
                variation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else if (inputType == InputType.TYPE_CLASS_TEXT) {
            if (passwordMode || correctionType == 1)
                flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            else if (correctionType == 2)
                flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        // Example: keyboardType 3, capitalization 2, secureText false, correctionType 2 give
        // TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES | TYPE_TEXT_FLAG_AUTO_CORRECT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
        return inputType|flags|variation;
    }

    void setReturnKeyAction(int returnKeyAction) {
        int imeOptions = 0;
        switch (returnKeyAction) {
            case 1:
                imeOptions = EditorInfo.IME_ACTION_GO;
                break;
            case 3:
            case 7:
                imeOptions = EditorInfo.IME_ACTION_NEXT;
                break;
            case 4:
                imeOptions = EditorInfo.IME_ACTION_SEARCH;
                break;
            case 5:
                imeOptions = EditorInfo.IME_ACTION_SEND;
                break;
            case 6:
                imeOptions = EditorInfo.IME_ACTION_DONE;
                break;
            default:
                imeOptions = EditorInfo.IME_ACTION_UNSPECIFIED;
                break;
        }
        int options = getImeOptions();
        // The mask keeps every option flag but the IME action. Actions 3 and 7 both give
        // Next, and unknown values give Unspecified.
        options = (options & ~EditorInfo.IME_MASK_ACTION) | imeOptions;
        // The Enter key then goes through onEditorAction, which treats each of these actions alike
        // in a single-line field.
        setImeOptions(options);
    }

    @Keep
    public void doEditSync(boolean hasTextColor, int textColor, String text, Typeface font, float textSize, boolean hasGravity, int gravity, boolean hasCursorPos,
                           int selStart, int selEnd, boolean hasMaxLen, int maxLen, boolean hasFocus, boolean focus, boolean hasMultiLine, boolean multiLine,
                           boolean hasSecureText, boolean secureText, String hintText, boolean hasScrollEnabled, boolean scrollEnabled,
                           boolean hasInputMethod, boolean passwordMode, int capitalization, int autofillIndex, int correctionType, int inputMethodSuppressions, int keyboardType, int returnKeyAction) {
        // Suspends filters and the watcher for the whole update so programmatic text, type and
        // selection changes are neither filtered nor reported back; resumeTextWatcher at the end
        // restores them. A font update also sets the size in pixels.
        suspendTextWatcher();
        if (hasTextColor)
            setTextColor(textColor);
        if (font != null) {
            setTypeface(font);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (hasGravity)
            setGravityInternal(gravity);
        // -1 in an int parameter means leave unchanged, has-flags do the same for paired values,
        // and null text or hint leaves those untouched.
        if (returnKeyAction != -1)
            setReturnKeyAction(returnKeyAction);
        // Set when any input-type setting changed, so the type is recomputed once from all cached
        // settings.
        boolean hasInputType = false;
        if (hasInputMethod) {
            this.passwordMode = passwordMode;
            hasInputType = true;
        }
        if (keyboardType != -1) {
            this.keyboardType = keyboardType;
            hasInputType = true;
        }
        if (capitalization != -1) {
            this.capitalization = capitalization;
            hasInputType = true;
        }
        if (autofillIndex != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setAutofillHint(autofillIndex);
        if (hasSecureText) {
            this.secureText = secureText;
            hasInputType = true;
        }
        if (correctionType != -1) {
            this.correctionType = correctionType;
            hasInputType = true;
        }
        if (hasMultiLine) {
            this.multiLine = multiLine;
            hasInputType = true;
            // Single-line fields fade at the horizontal edges and select all text on focus;
            // multi-line ones do neither.
            setHorizontalFadingEdgeEnabled(!multiLine);
            setSelectAllOnFocus(!multiLine);
        }
        if (hasInputType) {
            int oldInputType = getInputType();
            int inputType = computeInputType(this.multiLine, this.keyboardType, this.capitalization, this.secureText, this.correctionType);
            // setInputType is called only when the computed value differs.
            if (inputType != oldInputType) {
                setInputType(inputType);
            }
        }
        // scrollEnabled is updated only while multiLine is set.
        if (hasScrollEnabled && this.multiLine)
            this.scrollEnabled = scrollEnabled;
        if (hasMultiLine || hasScrollEnabled) {
            // The vertical scrollbar and fading edge appear only for multi-line fields with
            // scrolling on.
            boolean scrollVert = this.scrollEnabled && this.multiLine;
            setVerticalScrollBarEnabled(scrollVert);
            setVerticalFadingEdgeEnabled(scrollVert);
        }
        // The cap goes into the shared LengthFilter, but setText below runs with filters
        // suspended, so text from native code is not cut to it.
        if (hasMaxLen)
            setMaxLength(maxLen);
        if (text != null) {
            setText(text);
        }
        if (hintText != null) {
            // An empty string clears the hint; a non-empty one is shown in a fixed light gray.
            if (hintText.length() > 0) {
                setHint(hintText);
                setHintTextColor(0xFFC8C8C8);
            } else
                setHint(null);
        }
        if (hasCursorPos) {
            // An out-of-range selection throws; the exception is logged and the update goes on.
            try {
                setSelection(selStart, selEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hasFocus) {
            // Focus goes through getFocus, which bypasses the recording done by the requestFocus
            // override.
            if (focus)
                getFocus();
            else
                releaseFocus();
        }
        resumeTextWatcher();
    }

    @Override
    public void traceViews(int depth) {
        // Logs one line per view, indented with one '|' per depth level, with the native handle in
        // hex.
        StringBuilder offsets = new StringBuilder();
        for(int i = 0; i < depth; i++)
            offsets.append("|");
        Utils.logDebug(offsets + "" + depth + ": " + this + ", NView=0x" + Long.toHexString(nativeView) + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom());
    }

    @Override
    public void draw(Canvas canvas) {
        // Clip rectangles are offset by the scroll so they match the visible area in content
        // coordinates, and every edge is inset by half the stroke width. The canvas is saved only
        // when a border will be drawn, so the clip can be lifted before stroking.
        int saveCount = 0;
        if (clipToRound) {
            int sx = getScrollX();
            int sy = getScrollY();
            if (strokeWidth > 0 && Color.alpha(borderColor) != 0)
                saveCount = canvas.save();
            if (cornerRadius > 0) {
                float pad = strokeWidth / 2f;
                try {
                    canvas.clipPath(Utils.buildRoundRectPath(sx + pad, sy + pad, getWidth() - pad + sx, getHeight() - pad + sy, cornerRadius));
                } catch (UnsupportedOperationException ignored) {
                    setCornerRadius(0);
                    clipPathSupported = false;
                    canvas.clipRect(sx + pad, sy + pad, getWidth() - pad + sx, getHeight() - pad + sy);
                }
            } else {
                float pad = strokeWidth / 2f;
                canvas.clipRect(sx + pad, sy + pad, getWidth() - pad + sx, getHeight() - pad + sy);
            }
        }
        super.draw(canvas);
        // The border is stroked after the content on a rectangle inset by half the stroke, so the
        // full width lies inside the view. Example: stroke 2 on a 100-wide view with no scroll
        // spans x from 1 to 99.
        if (strokeWidth > 0 && Color.alpha(borderColor) != 0) {
            if (clipToRound)
                canvas.restoreToCount(saveCount);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(borderColor);
            int sx = getScrollX();
            int sy = getScrollY();
            float pad = strokeWidth / 2f;
            strokeRect.set(sx + pad, sy + pad, sx + getWidth() - pad, sy + getHeight() - pad);
            if (cornerRadius > 0)
                canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);
            else
                canvas.drawRect(strokeRect, strokePaint);
        }
    }

    /**
     * Always hides the keyboard; focus is cleared through App only when this view or a child holds
     * it, and the result tells whether that succeeded.
     */
    boolean releaseFocus() {
        hideSoftKeyboard();
        return hasFocus() && App.clearViewFocus(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The listed IME actions become a posted ENTER key for native code while enabled and
        // multiLine is false. A null event is sent as key up, and returning true stops the
        // default action.
        if ((actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) && isEnabled() && !multiLine) {
            mainHandler.post(new KeyEventRunnable(event != null ? event.getAction() : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Only C or X with Ctrl or no modifier is checked; when native code forbids copying, the
        // shortcut reports not handled and the default copy or cut is skipped.
        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState()&~KeyEvent.META_CTRL_MASK) && (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X) && !NativeCanCopy(nativeView))
            return false; // Swallow event
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back and Escape: the down event is always consumed, and the up event only when
        // releaseFocus cleared focus. Enter and Tab in an enabled single-line field are posted to
        // native code, both down and up, and consumed; super's result is kept either way.
        boolean handled = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
            handled |= (event.getAction() == KeyEvent.ACTION_DOWN || releaseFocus());
        else if (isEnabled() && !multiLine && (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
            mainHandler.post(new KeyEventRunnable(event.getAction(), keyCode, event.getMetaState()));
            handled = true;
        }
        return handled;
    }

    /**
     * Only the step from 1 to 0 parks the current filters, installs the empty set and removes the
     * watcher; deeper calls only count, so nested pairs re-enable at the outermost resume.
     */
    void suspendTextWatcher() {
        if (--filterDepth == 0) {
            savedFilters = getFilters();
            setFilters(EMPTY_FILTERS);
            removeTextChangedListener(textWatcher);
        }
    }

    void resumeTextWatcher() {
        // Re-enables only on the step from 0 to 1.
        if (filterDepth++ == 0) {
            setFilters(savedFilters);
            addTextChangedListener(textWatcher);
        }
    }

    String pendingText;
    int pendingSelectionStart;
    int pendingSelectionEnd;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Each proposed edit is sent to native code after the length filter; null keeps the
        // possibly shortened text and an empty string rejects it.
        return NativeOnFilter(nativeView, TextUtils.substring(source, start, end), dstart, dend) ? null : "";
    }

    void restorePendingText(Editable s) {
        // Runs only when setText queued text. The Editable's own filters are removed during the
        // swap so the queued text is neither shortened nor sent for approval, and the watcher is
        // suspended so the change is not echoed back.
        if (pendingText != null) {
            suspendTextWatcher();
            try {
                InputFilter[] filters = s.getFilters();
                s.setFilters(EMPTY_FILTERS);
                s.clear();
                s.append(pendingText);
                s.setFilters(filters);
                // Cleared only after the new content is in place, so a failure before this point
                // leaves the text queued for the next attempt.
                pendingText = null;
                Selection.setSelection(s, pendingSelectionStart, pendingSelectionEnd);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Drops any completions the input method was showing and tells it the new
                    // selection, with no composing region (-1, -1).
                    imm.displayCompletions(this, null);
                    imm.updateSelection(this, pendingSelectionStart, pendingSelectionEnd, -1, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            resumeTextWatcher();
        }
    }

    @Override
    public void run() {
        restorePendingText(getEditableText());
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // Orders the offsets so end holds the smaller and start the larger; e.g. selection 2..7
        // becomes end 2, start 7, while a reversed 7..2 is already in that order.
        if (start <= end) {
            int tmp = end;
            end = start;
            start = tmp;
        }
        Layout layout = getLayout();
        if (layout != null) {
            int endIndex = layout.getLineForOffset(end);
            // Height of each offset's line, from the top of that line to the top of the next.
            int endHeight = layout.getLineTop(endIndex+1) - layout.getLineTop(endIndex);
            int startIndex = layout.getLineForOffset(start);
            int startHeight = layout.getLineTop(startIndex+1) - layout.getLineTop(startIndex);
            int layoutWidth = layout.getWidth();
            int layoutHeight = layout.getHeight();
            if (end == start) {
                // For a caret, the bounds of its whole line are reported.
                layout.getLineBounds(endIndex, lineBounds);
                NativePostChanges(nativeView, scrollX, scrollY, end, start, layoutWidth, layoutHeight, lineBounds.left, lineBounds.top, lineBounds.right, lineBounds.bottom, endHeight, startHeight);
            } else {
                selectionPath.reset();
                // For a selection, the bounds of its highlight path are reported.
                layout.getSelectionPath(end, start, selectionPath);
                selectionPath.computeBounds(selectionBounds, true);
                NativePostChanges(nativeView, scrollX, scrollY, end, start, layoutWidth, layoutHeight, selectionBounds.left, selectionBounds.top, selectionBounds.right, selectionBounds.bottom, endHeight, startHeight);
            }
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Each selection or text change schedules a geometry report.
        scheduleLayoutUpdate();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        scheduleLayoutUpdate();
    }

    /**
     * Delivers a key to native code later on the main thread, after the current IME or key
     * callback has returned; it does nothing if the view was detached meanwhile.
     */
    class KeyEventRunnable implements Runnable {
        int action;
        int keyCode;
        int metaState;

        KeyEventRunnable(int action, int keyCode, int metaState) {
            this.action = action;
            this.keyCode = keyCode;
            this.metaState = metaState;
        }

        @Override
        public void run() {
            if (nativeView != 0)
                NativeOnKeyPressed(nativeView, action, keyCode, metaState);
        }
    }

    @Keep
    public void setText(String text, int selStart, int selEnd) {
        this.pendingText = text;
        this.pendingSelectionStart = selStart;
        this.pendingSelectionEnd = selEnd;
        mainHandler.removeCallbacks(this);
        mainHandler.post(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are refused unless touch is enabled and the view is visible, so they fall to
        // views beneath.
        return touchEnabled && getVisibility() == View.VISIBLE && super.dispatchTouchEvent(ev);
    }

    @SuppressLint({"ClickableViewAccessibility", "Recycle"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Per event: ACTION_DOWN resets the gesture, MOVE may turn it into a scroll through
        // scrollByDelta and UP may start a fling; the event then goes to native code unless a
        // scroll took over, and finally to EditText unless the view moved during the gesture.
        int pointerCount, action, index;
        long eventTime;
        pointerCount = event.getPointerCount();
        action = event.getActionMasked();
        index = event.getActionIndex();
        eventTime = event.getEventTime();

        // The 'raw position' is the position of the event in screen coordinates.  We must compute
        // the offset 'rawOffsetX' between raw coordinates and local coordinates.
        final float rawOffsetX = event.getRawX() - event.getX();
        // Y also subtracts Utils.getStatusBarHeight(), so native code gets screen x and a y
        // shifted by that amount.
        final float rawOffsetY = event.getRawY() - event.getY() -
                Utils.getStatusBarHeight();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX() + rawOffsetX;
                lastTouchY = event.getY() + rawOffsetY;
                // The first pointer becomes the one tracked for scrolling and velocity.
                activePointerId = event.getPointerId(0);
                downTime = eventTime;
                accumulatedDeltaY = 0;
                accumulatedDeltaX = 0;
                // Restart velocity tracking for this gesture
                velocityTracker.start(eventTime);
                // Abort any ongoing smooth scroll animation
                if (!smoothScroller.isFinished()) {
                    smoothScroller.abortAnimation();
                }
                touchCanceled = false;
                dragged = false;
                scrollCanceled = false;
                touchInProgress = true;
                // Screen location at touch-down, compared on later events.
                getLocationOnScreen(screenLocation);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != -1) {
                    // Deltas from the previous position of the tracked pointer drive both the
                    // scroll decision and velocity tracking.
                    int activeIndex = event.findPointerIndex(activePointerId);
                    float x = event.getX(activeIndex) + rawOffsetX;
                    float y = event.getY(activeIndex) + rawOffsetY;
                    scrollByDelta(x - lastTouchX, y - lastTouchY, eventTime);
                    // Track velocity for fling gestures
                    velocityTracker.addMovement(eventTime, x - lastTouchX, y - lastTouchY);
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (activePointerId != -1) {
                    int activeIndex = event.findPointerIndex(activePointerId);
                    float x = event.getX(activeIndex) + rawOffsetX;
                    float y = event.getY(activeIndex) + rawOffsetY;
                    velocityTracker.addMovement(eventTime, x - lastTouchX, y - lastTouchY);
                    // Velocity is negated because startFling takes the content scroll direction: a
                    // finger moving left, negative, scrolls toward larger offsets.
                    startFling(-(int) velocityTracker.getVelocityX(),
                              -(int) velocityTracker.getVelocityY(),
                              eventTime);
                    lastTouchX = x;
                    lastTouchY = y;
                }
            // ACTION_UP has no break, so it also runs this cleanup.
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                // Clean up velocity tracker
                velocityTracker.clear();
                scrollCanceled = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;
        }
        // Native code gets the event while a gesture is under way and the view is attached, as
        // long as scrolling has not captured it, scrolling is off, or a drag just began. On that
        // drag event it receives CANCEL, and nothing more for the rest of the gesture.
        if (nativeView != 0 && touchInProgress && (!scrollCanceled || !scrollEnabled || dragged)) {
            for (int i = 0; i < pointerCount; i++) {
                // index is the action index, so pointerIds[index] names the pointer the action
                // concerns, e.g. the one lifted on ACTION_POINTER_UP.
                pointerIds[i] = event.getPointerId(i);
                pointerX[i] = event.getX(i) + rawOffsetX;
                pointerY[i] = event.getY(i) + rawOffsetY;
            }
            if (dragged) {
                action = MotionEvent.ACTION_CANCEL; // Scrolling has taken over the gesture
                dragged = false;
                touchInProgress = false;
            }
            UIView.NativeOnTouchEvent(nativeView, action, event.getEventTime(), pointerIds[index], pointerCount, pointerIds, pointerX, pointerY, false);
        }
        // Once the view moved during a gesture, EditText gets nothing more until the next
        // ACTION_DOWN.
        if (!touchCanceled) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            try {
                if (touchInProgress && (screenLocation[0] != location[0] || screenLocation[1] != location[1])) {
                    // The view moved on screen: force cancel touch and send cancel event
                    activePointerId = -1;
                    velocityTracker.clear();
                    scrollCanceled = false;
                    touchCanceled = true;
                    // A synthetic cancel with zero times and coordinates resets EditText's own
                    // touch state.
                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    return false;
                }
                return super.onTouchEvent(event);
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    protected void handlePointerUp(MotionEvent event) {
        // Takes the index of the lifted pointer from the action bits. If it was the tracked one,
        // tracking moves to the other of the first two pointers, and lastTouch is rebuilt with the
        // same raw offset as onTouchEvent so the next delta does not jump; velocity tracking
        // restarts for the new pointer.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = event.getX(newPointerIndex) + event.getRawX() - event.getX();
            lastTouchY = event.getY(newPointerIndex) + event.getRawY() - event.getY() - Utils.getStatusBarHeight();
            activePointerId = event.getPointerId(newPointerIndex);
            // Track the new active pointer for velocity calculation
            velocityTracker.start(event.getEventTime());
        }
    }

    /**
     * Decides whether a move or fling belongs to this view. multiLine uses the vertical range ry,
     * otherwise the horizontal range rx. A positive delta needs a scroll offset above 0, and a
     * negative one needs room left before the end of the range.
     */
    boolean tryConsumeScroll(float xvel, float yvel, int rx, int ry, long eventTime) {
        // Positive deltas (finger right or down) need an offset above 0, negative ones an offset
        // short of the range. Example: multiLine, ry 300, scrollY 300 and yvel -5 give ry -
        // scrollY = 0, so not scrollable and the parent may intercept. The offset itself is not
        // changed here.
        boolean scrollable = multiLine ? (ry > 0 && yvel != 0f && (yvel > 0 ? getScrollY() > 0 : ry - getScrollY() > 0)) :
                (rx > 0 && xvel != 0f && (xvel > 0 ? getScrollX() > 0 : rx - getScrollX() > 0));
        if (scrollable && scrollEnabled) {
            // Prevent parent touch callback interception
            final ViewParent parent = getParent();
            // While the field can scroll, ancestors are asked not to intercept the gesture.
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            if (!scrollCanceled) {
                accumulatedDeltaX += xvel;
                accumulatedDeltaY += yvel;
                // The gesture becomes a drag once the summed movement on either axis exceeds
                // touchSlop or it has lasted longer than the tap timeout; after that the summing
                // stops.
                if (Math.abs(accumulatedDeltaX) > touchSlop || Math.abs(accumulatedDeltaY) > touchSlop || (eventTime - downTime) > ViewConfiguration.getTapTimeout()) {
                    dragged = true;
                    scrollCanceled = true;
                }
            }
            return true;
        } else {
            // Not scrollable
            scrollCanceled = false;
            return false;
        }
    }

    void scrollByDelta(float dx, float dy, long time) {
        Layout layout = getLayout();
        if (layout == null)
            return;
        tryConsumeScroll(dx, dy,
                (multiLine ? layout.getWidth() : (int)layout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft()),
                layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()), time);
    }

    void startFling(int velocityX, int velocityY, long time) {
        // With zero velocity on both axes or no layout, there is no fling.
        if (velocityX != 0 || velocityY != 0) {
            Layout layout = getLayout();
            if (layout == null)
                return;
            int rx = (multiLine ? layout.getWidth() : (int)layout.getLineWidth(0)) - (getWidth() - getPaddingRight() - getPaddingLeft());
            int ry = layout.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
            // The velocities point the way the content scrolls; tryConsumeScroll takes finger deltas.
            if (tryConsumeScroll(-velocityX, -velocityY, rx, ry, time)) {
                // Start smooth fling scrolling using Android's scroller
                smoothScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                        0, Math.max(0, rx), // minX, maxX
                        0, Math.max(0, ry)); // minY, maxY
                // The redraw makes computeScroll step the fling; negative ranges were clamped to 0
                // so the Scroller never gets a maximum below its minimum.
                invalidate();
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // With multiLine set and scrolling disabled, scroll requests are ignored. setBounds uses
        // super.scrollTo to place the content regardless.
        if (scrollEnabled || !multiLine)
            super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        // Each frame while a fling runs, the scroller's position is applied with super.scrollTo
        // and another redraw requested until it finishes; skipped entirely for multi-line fields
        // with scrolling off.
        if (scrollEnabled || !multiLine) {
            // Continue with Android view scrolling
            super.computeScroll();
            // Apply Android's smooth scroller if active
            if (smoothScroller.computeScrollOffset()) {
                super.scrollTo(smoothScroller.getCurrX(), smoothScroller.getCurrY());
                postInvalidate(); // Force redraw
            }
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Both overloads wrap the callback, so every action mode started from this view uses the
        // native menu.
        return super.startActionMode(new ActionModeCallbackWrapper(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(new ActionModeCallbackWrapper(callback), type);
    }
}
