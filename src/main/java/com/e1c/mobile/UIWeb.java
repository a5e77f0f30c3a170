/*
 * Wraps an Android WebView as a view driven by native code through the handle in nativeView.
 * Native code creates it through create, pushes property changes through doSync, and loads content
 * or scripts through the load and runJSScript methods; load start, load completion, focus, touches
 * and script results go back through static native callbacks. Size and center position are kept as
 * floats, and applyLayout turns them into a layout at the origin plus a translation. The loading
 * and errorShown flags are shared between the load methods and the client callbacks, so that a
 * connection failure during a load is replaced by an in-page error screen once. Touch handling
 * tracks one active pointer to decide when the page should take a drag as its own scroll; at that
 * point it claims the gesture from the parent and sends native code a single cancel.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
class UIWeb extends WebView
    implements IView
{
    /**
     * Shared by every instance; setLayoutParams swaps any requested params for this object, so the
     * real size and place come only from applyLayout.
     */
    final static ViewGroup.LayoutParams FILL_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);    
    /**
     * Cleared for all instances the first time canvas.clipPath throws in draw; after that
     * setCornerRadius ignores every radius change.
     */
    static boolean clipPathSupported = true;
    /**
     * Shared scratch buffer that loadFile reads into, in chunks of up to 10000 chars.
     */
    static char[] readBuffer = new char[10000];
    /**
     * Created lazily by setBorderColor and shared by all instances. borderColor starts at 0, so a
     * border with nonzero alpha implies setBorderColor already ran and the paint exists when draw
     * uses it.
     */
    static Paint borderPaint = null;
    static RectF borderRect = new RectF();    
	/**
	 * Scratch arrays for the native touch callback, filled by onTouchEvent for each pointer in the
	 * event; they hold up to 10 pointers.
	 */
	static int[] pointerIds = new int[10];
    static float[] pointerXs = new float[10];
    static float[] pointerYs = new float[10];
    
    /**
     * Native peer handle. detachNative sets it to 0, and touch and focus forwarding skip the
     * native call when it is 0.
     */
    long nativeView;
    /**
     * Id of the pointer whose movement checkScrollIntercept measures; -1 when none is tracked.
     */
    int activePointerId = -1;
    int backgroundColor;
    int borderColor;
    int borderWidth;
    /**
     * Scaled touch slop; a drag must move more than this many pixels toward a scrollable direction
     * before it counts as a page scroll.
     */
    int touchSlop;
    /**
     * width and height are the view size; positionX and positionY are its center, because
     * applyLayout subtracts half the size.
     */
    float width;
    float height;
    float positionX;
    float positionY;
    /**
     * Scroll offset set by setBounds and reported back by getBounds.
     */
    float boundsX;
    float boundsY;
    /**
     * Set only from doSync. While it is false, dispatchTouchEvent drops every touch and
     * isEnabledRecursive returns false.
     */
    boolean enabledFlag;
    boolean interceptEnabled = true;
    /**
     * True once a drag has been recognized as a page scroll, until resetScrollState.
     */
    boolean scrolling;
    /**
     * Set when the view's screen location changes during a gesture; after that onTouchEvent stops
     * passing events to the WebView.
     */
    boolean viewMoved;
    float cornerRadius;
    float lastX;
    float lastY;
    /**
     * Raised together with scrolling, so that the next forwarded event is sent to native code once
     * as ACTION_CANCEL.
     */
    boolean forceCancel;
    /**
     * Cleared by dispatchTouchEvent and set by onTouchEvent, which tells dispatchTouchEvent
     * whether the WebView's own dispatch reached onTouchEvent.
     */
    boolean touchConsumed;
    boolean clipEnabled = true;
    /**
     * Screen location recorded at ACTION_DOWN, which onTouchEvent compares against to detect that
     * the view moved.
     */
    int screenLocation[] = new int[2];
    /**
     * Animation saved on detach and put back on attach.
     */
    Animation pendingAnimation;
    /**
     * True while the error page written for the current load is on screen. It blocks a second
     * write and is reset by navigation, page finish and new loads.
     */
    boolean errorShown;
    /**
     * True from a load request until onLoadComplete; handleLoadError leaves errors outside this
     * window to the default handling.
     */
    boolean loading;
    
    @Keep
    public static IView create(long nativeView)
    {
        return new UIWeb(nativeView);
    }
    
    //! Настройка вида
    private void setupView()
    {
        setPadding(0, 0, 0, 0);
        
		// The background must be a GradientDrawable: setCornerRadius and setBackgroundColor cast
		// getBackground() to that type. It starts transparent.
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(background);
        
        setEnabled(true);
        // draw applies its own clip to the optionally rounded rect, so view-group clipping is
        // turned off.
        setClipChildren(false);
        setClipToPadding(false);
        // Scroll bars start hidden; loadHTMLString and loadData turn them on after issuing a load.
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVisibility(WebView.VISIBLE);
	    setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);
    }
    
    //! Настройка WebSettings
    @SuppressLint("SetJavaScriptEnabled")
    private void setupSettings()
    {
        WebSettings settings = getSettings();
        // JavaScript is needed by runJSScript and by the scripts in the error page.
        settings.setJavaScriptEnabled(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);        
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
    }
    
    /**
     * Empty step that the constructor calls between the settings and the clients.
     */
    private void setupExtras()
    {
    }
    
    //! Настройка клиентов событий
    private void setupClients()
    {
        // Sends navigation to native code and turns connection failures into an error page.
        WebViewClient webViewClient = new WebViewClient()
        {
            // Returns true when the caller should fall back to the default WebViewClient handling,
            // and false when the error was handled here.
            private boolean handleLoadError(WebView view, int errorCode, String failingUrl)
            {
                // Only connect, host-lookup and timeout errors during a load are handled. For
                // example, ERROR_TIMEOUT with loading true and errorShown false writes the page
                // and returns false; a second timeout in the same load returns false without
                // writing again.
                if (!loading || (
                    errorCode != ERROR_CONNECT &&
                    errorCode != ERROR_HOST_LOOKUP &&
                    errorCode != ERROR_TIMEOUT))
                {
                    return true;
                }
                
                if (!errorShown)
                {
                    // String.valueOf turns a null URL into the text "null", so the escaping below
                    // never receives null.
                    final String url = String.valueOf(failingUrl);
                    // The URL is inserted twice with different escaping: as a JavaScript string in
                    // reload_page's location assignment, and HTML-encoded in the visible details.
                    // The labels come from native string resources.
                    final String errorPage = "<html><head><meta content=\"width=device-width, minimum-scale=1.0\" name=\"viewport\" /><style>"+
                        ".btn-link {background:none!important;border:none;padding:0!important;color:#069;text-decoration:underline;} "+
                        ".btn-primary {background-color: #fce851;border-color: #fce851;color: black;} "+
                        ".btn-primary:active {color: #fff;background-color: #007bff;border-color: #007bff;} "+
                        ".btn {display: inline-block;font-weight: 400;text-align: center;white-space: nowrap;vertical-align: middle;user-select: none;border: 1px solid transparent;padding: .375rem .75rem;font-size: 1rem;line-height: 1.5;border-radius: .25rem;transition: color .15s ease-in-out,background-color .15s ease-in-out,border-color .15s ease-in-out,box-shadow .15s ease-in-out;text-decoration: none !important;}"+
                        "</style><script language=\"javascript\">"+
                            "function toggle_visibility() {"+
                                "var failed_url=document.getElementById(\"failed_url\");"+
                                "failed_url.style.display=\"block\";"+
                                "var details=document.getElementById(\"details\");"+
                                "details.style.display=\"none\";"+
                            "} "+
                            "function reload_page() {"+
                                "if (document.readyState == \"complete\") {"+
                                    "var reload_btn=document.getElementById(\"reload_btn\");"+
                                    "reload_btn.disabled=true;"+
                                    "window.location.href=\""+escapeJsString(url)+"\";"+
                                "}"+
                            "}"+
                        "</script></head><body>"+
                        "<div align=\"center\" style=\"color:black;overflow-wrap:break-word;font-size:1rem;font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,\"Helvetica Neue\",Arial,sans-serif,\"Apple Color Emoji\",\"Segoe UI Emoji\",\"Segoe UI Symbol\";\">"+
                        "<br>"+Utils.NativeLoadString("IDS_WEBVIEW_CONNECTION_ERROR")+"<br><br>"+
                        "<input type=\"button\" class=\"btn-link\" style=\"display:block\" id=\"details\" onclick=\"toggle_visibility()\" value=\""+Utils.NativeLoadString("IDS_WEBVIEW_ERROR_DETAILS")+"\" />"+
                        "<div id=\"failed_url\" style=\"display:none\">"+Utils.NativeLoadString("IDS_WEBVIEW_FAILED_URL")+" <br><b>"+TextUtils.htmlEncode(url)+"</b></div>"+
                        "<br><br><input id=\"reload_btn\" type=\"button\" class=\"btn btn-primary\" onclick=\"reload_page()\" value=\""+Utils.NativeLoadString("IDS_WEBVIEW_BTN_RETRY")+"\"/>"+
                        "</div></body></html>";
                    // The page replaces the current document through document.open/write/close, so
                    // the whole markup is escaped to sit inside the single-quoted literal. No
                    // result callback is requested.
                    errorShown = true;
                    runJSScript("document.open();document.write('"+escapeJsString(errorPage)+"');document.close();", false);
                }
                return false;
            }

            // Returning true cancels the WebView's own navigation; the URL is only reported to
            // native code, and errorShown is reset for the next load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                errorShown = false;                
                NativeOnLoadStarting(nativeView, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            }

            // Clearing errorShown allows a later failed load to show the error page again.
            @Override
            public void onPageFinished(WebView view, String url)
            {                
                errorShown = false;
            }

            // Callback used before API 23. Only errors that handleLoadError declines reach the
            // default handling.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                if (handleLoadError(view, errorCode, failingUrl))
                {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // A failed subresource leaves the page alone; only the main frame's failure counts.
                if (!request.isForMainFrame() || handleLoadError(view, error.getErrorCode(), request.getUrl().toString()))
                {
                    super.onReceivedError(view, request, error);
                }
            }

            // On API 23 and later, load completion is reported here. onLoadComplete clears
            // loading, so later errors no longer replace the page.
            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
                onLoadComplete(url);
            }
        };
        setWebViewClient(webViewClient);
        
        final WebChromeClient client = new WebChromeClient()
        {
            // Completion path for releases before API 23: it reports at 100% progress, unless the
            // error page is being shown.
            public void onProgressChanged(WebView view, int progress)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !errorShown && progress == 100)
                {
                    onLoadComplete(view.getUrl());
                }
            }
        };
        setWebChromeClient(client);
    }
    
    public UIWeb(long nativeView)
    {
        // Built on App.sActivity as its context.
        super(App.sActivity);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        this.nativeView = nativeView;
        setupView();
        setupSettings();
        // A scale of 0 leaves the initial zoom to the WebView defaults together with the wide
        // viewport setting.
        setInitialScale(0);
        setupExtras();
        setupClients();
    }
    
    private static String escapeJsString(String value)
    {
        final StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            final char c = value.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Looks the extension up in the platform map and falls back to text/html when no type or an
     * empty one is found; for example, an unknown extension "xyz" yields text/html.
     */
    @Keep
    static String getMimeTypeFromExtension(String extension)
    {
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        String result = mime.getMimeTypeFromExtension(extension);
        if (result == null || result.length() == 0)
        {
            result = "text/html";
        }
        return result;
    }
    
    /**
     * Shared by onPageCommitVisible and the pre-M progress callback; it ends the loading window
     * before notifying native code.
     */
    void onLoadComplete(String url)
    {
        loading = false;
        NativeOnLoadComplete(nativeView, url);
    }
    
    @Override
    public long getNativeView()
    {
        return nativeView;
    }
    
    @Keep
    public String getUserAgent()
    {
        return getSettings().getUserAgentString();
    }
    
    // Native
    @Keep
    public void loadHTMLString(String html)
    {
        // Opens the loading window and clears errorShown, so a failure during this load can show
        // the error page once.
        loading = true;
        errorShown = false;                
        // Scroll bars are off around the load call and switched on after it, so they stay enabled
        // after the first such load.
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        // No base URL and no encoding; the content is treated as text/html.
        super.loadDataWithBaseURL(null, html, "text/html", null, null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }
    
    @Keep
    public void loadData(String data, String extension)
    {
        loading = true;
        errorShown = false;
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        // Unlike loadHTMLString, the MIME type comes from the extension and the encoding is utf-8.
        super.loadDataWithBaseURL(null, data, getMimeTypeFromExtension(extension), "utf-8", null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }
    
    /**
     * Reads the whole file into memory with FileReader and hands the text to loadData, with the
     * mime argument used as loadData's extension. Returns true only when reading and loadData
     * finished without an exception; any exception gives false.
     */
    @Keep
    public boolean loadFile(String fileName, String mime)
    {
        boolean result = false;
        FileReader reader = null;
        try
        {
            reader = new FileReader(fileName);
            final StringBuilder sb = new StringBuilder();
            while(true)
            {
                // read returns -1 at end of file; otherwise r chars, up to the buffer size, are
                // appended.
                final int r = reader.read(readBuffer);
                if (r == -1)
                {
                    break;
                }
                sb.append(readBuffer, 0, r);
            }
            reader.close();
            loadData(sb.toString(), mime);
            result = true;
        }
        catch (Exception e)
        {
            result = false;
        }
        
        // This close covers the path where an exception skipped the first close; any IOException
        // from it is ignored.
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
            }
        }
        return result;
    }
    
    /**
     * With the callback enabled, evaluateJavascript's result string goes to NativeOnJSResult;
     * without it the result is discarded. If evaluateJavascript throws, native code receives
     * "false", even when no callback was requested.
     */
    @Keep
    public void runJSScript(String code, boolean resultCallbackEnabled)
    {
        ValueCallback<String> callback = null;
        if (resultCallbackEnabled)
        {
            callback = (value)-> NativeOnJSResult(nativeView, value);
        }
        try
        {
            evaluateJavascript(code, callback);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            NativeOnJSResult(nativeView, "false");
        }
    }
    
    @Override @Keep
    public void loadUrl(String url)
    {
        Utils.logDebug(this+".loadUrl( "+url+" )");
        // Every URL load opens the loading window and clears errorShown, just as the data loads
        // do.
        loading = true;
        errorShown = false;
        super.loadUrl(url);
    }

    @Keep
    public void setUserAgent(String userAgent)
    {
        Utils.logDebug(this+".setUserAgent( "+userAgent+" )");
        getSettings().setUserAgentString(userAgent);
    }
    
    @Keep
    public void setStorageEnabled(boolean enabled)
    {
        Utils.logDebug(this+".setStorageEnabled( "+enabled+" )");
        
        // DOM storage is applied directly; the app cache switch is looked up by reflection because
        // WebSettings may lack it on some API levels.
        getSettings().setDomStorageEnabled(enabled);
        
        try
        {
            final Class<WebSettings> settingsClass = WebSettings.class;        
            final Method setAppCacheEnabledMethod = settingsClass.getMethod("setAppCacheEnabled", boolean.class);
            // Any failure of the lookup or the call is ignored, so the DOM storage setting above
            // still holds.
            setAppCacheEnabledMethod.invoke(getSettings(), enabled);
        }
        catch (Throwable e)
        {
        }
    }
    
	@Override
    public void setVisible(boolean visible)
    {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        setVisibility(visible ? WebView.VISIBLE: WebView.INVISIBLE);
    }
    
    /**
     * Logs one line per level of nesting; for example, level 2 prints "||2: " followed by
     * toString.
     */
    @Override
    public void traceViews(int level)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++)
        {
            sb.append('|');
        }
        sb.append(level);
        sb.append(": ");
        sb.append(this);
        Utils.logDebug(sb.toString());
    }    
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restores the animation that onDetachedFromWindow saved and cancelled.
        if (pendingAnimation != null)
        {
            setAnimation(pendingAnimation);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // pendingAnimation is overwritten even with null, so detaching without an animation
        // forgets any older one.
        final Animation animation = pendingAnimation = getAnimation();
        if (animation != null)
        {
        	animation.cancel();
        }
        super.onDetachedFromWindow();
    }    
    
    @Override
    public void removeFromParent()
    {
        final ViewParent parent = getParent();
        if (parent != null)
        {
            ((ViewGroup)parent).removeView(this);
        }
    }
    
    @Override
    public void detachNative()
    {
        // Clearing the handle first stops touch and focus forwarding to native code before the
        // view leaves its parent.
        nativeView = 0;
        removeFromParent();
    }
    
    /**
     * True only if enabledFlag is set, the view is VISIBLE with alpha of at least 0.1, and the
     * parent is an IView that is itself enabled. A parent that is not an IView gives false.
     */
    @Override
    public boolean isEnabledRecursive()
    {
        boolean result = false;
        if (enabledFlag && getVisibility() == VISIBLE && getAlpha() >= 0.1f)
        {
            final ViewParent parent = getParent();
            if (parent instanceof IView)
            {
                result = ((IView)parent).isEnabledRecursive();
            }
        }
        return result;
    }
    
    /**
     * Rounds the background drawable's corners; it does nothing for an equal radius, or once
     * clipPathSupported is false.
     */
    void setCornerRadius(float radius)
    {
        if (clipPathSupported && cornerRadius != radius)
        {
            cornerRadius = radius;
            ((GradientDrawable)getBackground()).setCornerRadius(radius);
        }
    }
    
    /**
     * Colors the GradientDrawable instead of replacing the background, so its corner radius
     * survives; the color is cached for getBackgroundColor.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        final GradientDrawable bg = (GradientDrawable) getBackground();
        backgroundColor = color;
        bg.setColor(color);
    }
    
    @Override
    public int getBackgroundColor()
    {
        return backgroundColor;
    }
    
    /**
     * Redraws only when the color changes; the border width is stored separately by doSync.
     */
    @Override
    public void setBorderColor(int color)
    {
        if (borderColor != color)
        {
            if (borderPaint == null)
            {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            borderColor = color;
            invalidate();
        }
    }
    
    @Override
    public int getBorderColor()
    {
        return borderColor;
    }
    
    /**
     * The argument is ignored. FILL_PARAMS is installed by identity, so repeated calls do nothing.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        if (getLayoutParams() != FILL_PARAMS)
        {
            super.setLayoutParams(FILL_PARAMS);
        }
    }
    
    @Override
    public void applyLayout()
    {
        // Lays out at the origin with the rounded size, then translates so the center lands on the
        // position. For example, size 200x100 at position (150, 80) gives layout 0,0,200,100 with
        // translation (50, 30).
        layout(0, 0, Math.round(width), Math.round(height));
        setTranslationX(positionX - width / 2);
        setTranslationY(positionY - height / 2);
    }
    
    /**
     * left and top are the content scroll offset, not an origin. A size change triggers a
     * relayout, and the scroll is rounded, so left 10.6 scrolls to 11.
     */
    @Override
    public void setBounds(float left, float top, float width, float height)
    {
        if (this.width != width || this.height != height)
        {
            this.width = width;
            this.height = height;
            setLayoutParams(FILL_PARAMS);
            requestLayout();
        }
        this.boundsX = left;
        this.boundsY = top;
        scrollTo(Math.round(left), Math.round(top));
    }
    
    @Override
    public void setPosition(float x, float y)
    {
        if (positionX != x || positionY != y)
        {
            positionX = x;
            positionY = y;
            setLayoutParams(FILL_PARAMS);
            requestLayout();
        }
    }
    
    /**
     * right and bottom receive the width and height, not edge coordinates.
     */
    @Override
    public void getBounds(RectF bounds)
    {
        bounds.left = boundsX;
        bounds.top = boundsY;
        bounds.right = width;
        bounds.bottom = height;
    }
    
    @Override
    public void getPosition(PointF position)
    {
        position.x = positionX;
        position.y = positionY;
    }
    
    /**
     * The pivot is the same center point as the position.
     */
    @Override
    public void getPivot(PointF pivot)
    {
        pivot.x = positionX;
        pivot.y = positionY;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        // The clip rect is offset by the current scroll so it covers the visible area. It is inset
        // by half the border width; for example, a 4px border on a 100x50 view with no scroll
        // clips to 2,2,98,48.
        int saveCount = 0;
        if (clipEnabled)
        {
            final int x = getScrollX();
            final int y = getScrollY();
            final float inset = 0.5f * borderWidth;
            
            if (borderWidth > 0 && Color.alpha(borderColor) != 0)
            {
                // The canvas is saved only when a border will be drawn, so the clip can be removed
                // before stroking.
                saveCount = canvas.save();
            }
            
            if (cornerRadius > 0)
            {
                final float left = x + inset;
                final float top = y + inset;
                try
                {
                    final Path clipPath = Utils.buildRoundRectPath(left, top, x + getWidth() - inset, y + getHeight() - inset, cornerRadius);
                    canvas.clipPath(clipPath);
                }
                catch (UnsupportedOperationException e)
                {
                    // setCornerRadius(0) must run before clipPathSupported is cleared, or it would
                    // skip resetting the background's corners; later draws then take the rectangle
                    // path.
                    setCornerRadius(0f);
                    clipPathSupported = false;
                    canvas.clipRect(left, top, x + getWidth() - inset, y + getHeight() - inset);
                }
            }
            else
            {
                canvas.clipRect(x + inset, y + inset, x + getWidth() - inset, y + getHeight() - inset);
            }
        }
        super.draw(canvas);
        if (borderWidth > 0 && Color.alpha(borderColor) != 0)
        {
            if (clipEnabled)
            {
                // Undoing the clip keeps the stroke from being cut at the rounded corners.
                canvas.restoreToCount(saveCount);
            }
            
            // The stroke is centered on the inset rect, so it stays within the view's edges.
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            
            final int x = getScrollX();
            final int y = getScrollY();
            final float inset = 0.5f * borderWidth;
            borderRect.set(
                x + inset,
                y + inset,
                x + getWidth() - inset,
                y + getHeight() - inset);
            if (cornerRadius > 0)
            {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            }
            else
            {
                canvas.drawRect(borderRect, borderPaint);
            }
        }
    }

    //! Сбросить фокус
    @Keep
    public boolean resetFocus()
    {
        boolean result = false;
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this))
        {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            if (hasFocus())
            {
                App.clearViewFocus(this);
                result = true;
            }
        }
        return result;
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        boolean result = super.onKeyPreIme(keyCode, event);
        // When Back is released, the keyboard is hidden and focus cleared; OR-ing the results
        // reports the key as handled if either part handled it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            result |= resetFocus();
        }
        return result;
    }
    
    // Native
    @Keep
    public void setSupportZoom(boolean enabled)
    {
        getSettings().setSupportZoom(enabled);
    }
    
    // Native
    @Keep
    public void setBarMode(boolean enabled)
    {
    }

    public void resetScrollState()
    {
        scrolling = false;
        activePointerId = -1;
    }
    
    /**
     * A copy is taken before dispatch, so the event can be replayed to onTouchEvent when the
     * WebView's own dispatch did not reach it during a page scroll. The copy is recycled whichever
     * branch runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean result = false;
        if (enabledFlag && getVisibility() == VISIBLE)
        {
            final MotionEvent copy = MotionEvent.obtain(ev);
            final int action = ev.getActionMasked();
            touchConsumed = false;
            result = super.dispatchTouchEvent(ev);
            if (!touchConsumed)
            {
                if (scrolling && interceptEnabled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE))
                {
                    result = onTouchEvent(copy);
                }
            }
            copy.recycle();
        }
        return result;
    }

    protected void onPointerUp(MotionEvent e)
    {
        // The pointer index sits in the action's upper bits; for example, action 0x0106
        // (POINTER_UP) decodes to index 1.
        final int index = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = e.getPointerId(index);
        if (pointerId == activePointerId)
        {
            //This was our active pointer going up. Choose a new
            //active pointer and adjust accordingly.
            final int newPointerIndex = index == 0 ? 1 : 0;
            lastX = e.getX(newPointerIndex);
            lastY = e.getY(newPointerIndex); 
            activePointerId = e.getPointerId(newPointerIndex);
        }
    }

    /**
     * A drag counts as a page scroll only when the page can still scroll in the drag's direction
     * and the move from the last point exceeds touchSlop.
     */
    void checkScrollIntercept(MotionEvent e)
    {
        if (interceptEnabled)
        {
            int pointerId = activePointerId;
            if (pointerId != -1 && !scrolling)
            {
                int pointerIndex = e.findPointerIndex(pointerId);
                float x = e.getX(pointerIndex);
                float y = e.getY(pointerIndex);
                
                //Для проверки горизонтального скроллинга
                int maxHScrollAmount = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
                //Для проверки вертикального скроллинга
                int maxVScrollAmount = computeVerticalScrollRange() - computeVerticalScrollExtent();
                // For example, range 1000 and extent 400 give a max of 600. At offset 0 a downward
                // drag cannot scroll, so lastY follows the finger; an upward drag of 20px with a
                // slop of 16 starts scrolling.
                if (maxVScrollAmount > 0)
                {
                    final int vScrollAmount = computeVerticalScrollOffset();
                    int deltaY = (int)(y - lastY);
                    if (deltaY != 0)
                    {
                        // The "- 1" treats an offset within one pixel of the end as already at the
                        // end.
                        if ((deltaY > 0 && vScrollAmount > 0)|| (deltaY < 0 && vScrollAmount < maxVScrollAmount - 1))
                        {
                            if (Math.abs(deltaY) > touchSlop)
                            {
                                forceCancel = true;
                                scrolling = true;
                            }
                        }
                        else
                        {
                            lastY = y;
                        }
                        
                    }
                }
                if (maxHScrollAmount > 0)
                {
                    final int hScrollAmount = computeHorizontalScrollOffset();
                    int deltaX = (int)(x - lastX);
                    if (deltaX != 0)
                    {
                        if ((deltaX > 0 && hScrollAmount > 0)|| (deltaX < 0 && hScrollAmount < maxHScrollAmount - 1))
                        {
                            if (Math.abs(deltaX) > touchSlop)
                            {
                                forceCancel = true;
                                scrolling = true;
                            }
                        }
                        else
                        {
                            lastX = x;
                        }
                    }
                }
            }
        }
        
        // Once scrolling, the parent is told not to intercept for the rest of the gesture.
        if (scrolling)
        {
            final ViewParent parent = getParent();
            if (parent != null)
            {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        final boolean wasScrolling = scrolling;
        boolean result = false;
        final int action = event.getActionMasked();
        
        // While a scroll is under way, MOVE events skip the tracking below; every other action is
        // still tracked.
        if (action != MotionEvent.ACTION_MOVE || !wasScrolling)
        {   
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    activePointerId = event.getPointerId(0);
                    scrolling = false;
                    viewMoved = false;
                    getLocationOnScreen(screenLocation);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    checkScrollIntercept(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    resetScrollState();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    onPointerUp(event);
                    break;
            }
        }
        
        result = super.onInterceptTouchEvent(event);
        // An UP that ends a scroll is intercepted, so the release reaches this view's
        // onTouchEvent.
        return result || (wasScrolling && action == MotionEvent.ACTION_UP);
    }

    @SuppressLint({"ClickableViewAccessibility", "Recycle"})
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int count = event.getPointerCount();
        int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        // The offsets turn view coordinates into screen coordinates less the status bar height;
        // for example, rawX 300 and x 100 give offsetX 200.
        final float offsetX = event.getRawX() - event.getX();
        final float offsetY = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
        boolean result = false;
        
        touchConsumed = true;
        
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                activePointerId = event.getPointerId(0);
                
                viewMoved = false;
                getLocationOnScreen(screenLocation);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling)
                {
                    resetScrollState();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkScrollIntercept(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
        }
        
        if (nativeView != 0)
        {
            // During a page scroll, native code gets nothing except one cancel. forceCancel is set
            // when scrolling starts, and this branch swaps in ACTION_CANCEL once and clears the
            // flag.
            if (!scrolling || !interceptEnabled || forceCancel)
            {
                for (int i = 0; i < count; i++)
                {
                    pointerIds[i] = event.getPointerId(i);
                    pointerXs[i] = event.getX(i) + offsetX;
                    pointerYs[i] = event.getY(i) + offsetY;
                }
                if (forceCancel)
                {
                    action = MotionEvent.ACTION_CANCEL;
                    forceCancel = false;
                }
                // pointerIds[actionIndex] is the id of the pointer that changed in this event.
                UIView.NativeOnTouchEvent(nativeView, action, event.getEventTime(), pointerIds[actionIndex], count, pointerIds, pointerXs, pointerYs, true);
            }
        }
        
        // If the view moved on screen since ACTION_DOWN, the WebView gets a synthetic cancel and
        // no more events, and false is returned. Anything thrown by the WebView's own handling is
        // swallowed, leaving result false.
        if (!viewMoved)
        {
            int currentLocation[] = new int[2];
            getLocationOnScreen(currentLocation);
            
            try
            {
                if (screenLocation[0] != currentLocation[0] || screenLocation[1] != currentLocation[1])
                {
                    resetScrollState();
                    viewMoved = true;
                    
                    // Only the action matters for this cancel, so its times and coordinates are
                    // zero.
                    final MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    return false;
                }
                else
                {
                    result = super.onTouchEvent(event);
                }
            }
            catch (Throwable e)
            {
            }
        }
        
        return result;
    }

    @Override
    // Native
    public void doSyncChildren(IView[] children)
    {
    }
    
    @Override
    @SuppressLint("NewApi")
    // Native
    public void doSync(boolean hasEnabledFlag, boolean enabledFlag, boolean hasEnabled, boolean enabled,
        boolean hasBorderColor, int borderColor, int borderWidth, boolean hasCornerRadius, float cornerRadius,
        boolean hasBackgroundColor, int backgroundColor, boolean hasBounds, float left, float top, float right,
        float bottom, boolean hasPosition, float x, float y, boolean hasRotation, float rotation, boolean hasScale,
        float scaleX, float scaleY, boolean hasAlpha, float alpha, boolean fadeChanged, boolean fadeEnabled,
        float fadeLeft, float fadeLeftMax, float fadeRight, float fadeRightMax, boolean contentsChanged,
        Object imagesOrImage, int[] frameDurations, boolean tintEnabled, int tintColor, int cropLeft, int cropTop, int cropRight,
        int cropBottom, boolean ninePatchChanged, int ninePatchLeft, int ninePatchTop, int ninePatchRight, int ninePatchBottom, boolean modeFlagsChanged, int modeFlags,
        boolean hasClipEnabled, boolean clipEnabled, boolean invalidateChanged, float invalidateAfterAnimation, int invalidateAfterAnimationFrame, boolean clipChildrenChanged, boolean clipChildren)
    {
        // Each property is applied only when its has-flag is set. The border width rides on the
        // same flag as the border color and is stored before the color is applied.
        if (hasEnabledFlag)
        {
            this.enabledFlag = enabledFlag;
        }
        if (hasEnabled)
        {
            setEnabled(enabled);
        }
        if (hasClipEnabled)
        {
            this.clipEnabled = clipEnabled;
            invalidate();
        }
        if (hasBorderColor)
        {
            this.borderWidth = borderWidth;
            AnimationSet.setBorderColor(this, borderColor);
        }
        if (hasCornerRadius)
        {
            setCornerRadius(cornerRadius);
        }
        if (hasBackgroundColor)
        {
            AnimationSet.setBackgroundColor(this, backgroundColor);
        }
        if (hasBounds)
        {
            AnimationSet.setBounds(this, left, top, right, bottom);
        }
        if (hasPosition)
        {
            AnimationSet.setPosition(this, x, y);
        }
        if (hasRotation)
        {
            AnimationSet.setRotation(this, rotation);
        }
        if (hasScale)
        {
            AnimationSet.setScale(this, scaleX, scaleY);
        }
        if (hasAlpha)
        {
            AnimationSet.setAlpha(this, alpha);
        }
        
        {
            // The animation attached here is cast to AnimationSet; an unstarted one is started,
            // and a started one that is empty is cleared.
            final Animation animation = getAnimation();
            if (animation != null)
            {
                if (!animation.hasStarted())
                {
                    startAnimation(animation);
                }
                else if (((AnimationSet) animation).isEmpty())
                {
                    clearAnimation();
                }
            }
        }
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Focus changes reach native code only while a handle is attached.
        if (nativeView != 0)
        {
            NativeOnFocusChanged(nativeView, focused);
        }
    }
    
    // Native
    private static native void NativeOnLoadStarting(long nativeView, String url);
    private static native void NativeOnLoadComplete(long nativeView, String url);
    private static native void NativeOnFocusChanged(long nativeView, boolean focused);
    private static native void NativeOnJSResult(long nativeView, String value);
}
