/*
 * Robolectric tests for UIEdit, the text field driven by native code, and UIWeb, the app's
 * WebView, checked through the views' state and through NativeCore's log of native calls. editSync
 * calls UIEdit.doEditSync by reflection with arguments placed by name, so each test sets only the
 * fields it needs. The edit tests cover text, selection, input type, typing through NativeOnFilter
 * and the length limit, keys and focus, the floating selection menu, copy and touch scrolling with
 * flings. The web tests cover loading, the page shown on a failed load, JavaScript results,
 * settings and focus; layout and touch helpers come from ViewsTest.
 */
package com.e1c.mobile;

import static com.e1c.mobile.ViewsTest.buttons;
import static com.e1c.mobile.ViewsTest.child;
import static com.e1c.mobile.ViewsTest.content;
import static com.e1c.mobile.ViewsTest.sync;
import static com.e1c.mobile.ViewsTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditWebTest extends AppRun {

    /**
     * Names of doEditSync's parameters in declaration order; editSync relies on this order and on
     * the list being exactly as long as the parameter list.
     */
    static final List<String> EDIT = Arrays.asList(("hasTextColor textColor text font textSize hasGravity gravity hasCursorPos selStart selEnd "
            + "hasMaxLen maxLen hasFocus focus hasMultiLine multiLine hasSecureText secureText hintText hasScrollEnabled scrollEnabled "
            + "hasInputMethod passwordMode capitalization autofillIndex correctionType inputMethodSuppressions keyboardType returnKeyAction").split(" "));

    /** UIEdit.doEditSync as native calls it: the named values set, the rest unchanged (false, -1, null). */
    static void editSync(UIEdit e, Object... named) throws Exception {
        // doEditSync is found by name; if several public methods shared it, the last one found
        // would be used.
        java.lang.reflect.Method m = null;
        for (java.lang.reflect.Method c : UIEdit.class.getMethods())
            if (c.getName().equals("doEditSync"))
                m = c;
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[EDIT.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = types[i] == boolean.class ? (Object) false : types[i] == int.class ? (Object) (-1) : types[i] == float.class ? (Object) 0f : null;
        // named alternates name and value: "text", "Hello" puts "Hello" at index 2; a name missing
        // from EDIT gives index -1 and throws.
        for (int i = 0; i < named.length; i += 2)
            args[EDIT.indexOf((String) named[i])] = named[i + 1];
        m.invoke(e, args);
    }

    UIEdit edit(float x, float y, float w, float h) throws Exception {
        content(this);
        // create is called by reflection with the native handle 0x91, which appears as the first
        // argument of every UIEdit native call below.
        UIEdit e = (UIEdit) ReflectionHelpers.callStaticMethod(UIEdit.class, "create", ReflectionHelpers.ClassParameter.from(long.class, 0x91L));
        return (UIEdit) child(app, e, x, y, w, h);
    }

    /**
     * Collects the second argument of each NativeOnTouchEvent call in order, the event type native
     * received, so a gesture can be compared as one list.
     */
    static List<Object> types() {
        List<Object> l = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls("UIView.NativeOnTouchEvent"))
            l.add(c.arg(1));
        return l;
    }

    @Test
    public void nativeSetsTheEditFieldState() throws Exception {
        UIEdit e = edit(100, 20, 200, 40);
        // keyboardType 3 and returnKeyAction 6 turn into the input type and IME action checked
        // below; autofillIndex 1 gives the hint "name".
        editSync(e, "hasTextColor", true, "textColor", 0xFF000000, "text", "Hello", "hasGravity", true, "gravity", Gravity.CENTER,
                "hasCursorPos", true, "selStart", 1, "selEnd", 3, "hasMaxLen", true, "maxLen", 10, "hintText", "Name", "autofillIndex", 1,
                "keyboardType", 3, "returnKeyAction", 6);
        assertEquals("Hello", e.getText().toString());
        assertEquals(Arrays.asList(1, 3), Arrays.asList(e.getSelectionStart(), e.getSelectionEnd()));
        // Masking with 255 keeps only the IME action bits of the options.
        assertEquals(EditorInfo.IME_ACTION_DONE, e.getImeOptions() & 255);
        assertArrayEquals(new String[] {"name"}, e.getAutofillHints());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, e.getInputType());
        assertEquals("Name", e.getHint().toString());
        assertEquals(Gravity.CENTER, e.getGravity());
        // State set by native is not echoed back as a text change.
        assertNull(NativeCore.last("UIEdit.NativeOnTextChanged"));
        // a second state: font, multi-line, focus, and a selection past the end (caught; the rest applies)
        editSync(e, "text", "Other", "font", Typeface.MONOSPACE, "textSize", 30f, "hasMultiLine", true, "multiLine", true,
                "hasCursorPos", true, "selStart", 1, "selEnd", 99, "hasFocus", true, "focus", true, "hintText", "");
        // selEnd 99 is past the 5 characters of "Other"; the bad selection is dropped while text,
        // size, multi-line and focus still apply.
        assertEquals("Other", e.getText().toString());
        assertEquals(30f, e.getTextSize(), 0);
        assertTrue((e.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // An empty hint string clears the hint to null.
        assertNull(e.getHint());
        assertTrue(e.hasFocus());
        // Focus given by native is still reported back through NativeOnFocusChanged.
        assertEquals(Arrays.asList(0x91L, true), Arrays.asList(NativeCore.last("UIEdit.NativeOnFocusChanged").args));
        assertNull(NativeCore.last("UIEdit.NativeOnTextChanged"));
        // text set by native lands after idle, and the layout goes back to native
        e.setText("World", 5, 5);
        // setText applies only once the main looper runs.
        idle();
        assertEquals("World", e.getText().toString());
        // The third and fourth arguments of NativePostChanges carry the selection, here 5 and 5,
        // the end of "World".
        assertEquals(Arrays.asList(5, 5), Arrays.asList(NativeCore.last("UIEdit.NativePostChanges").arg(3), NativeCore.last("UIEdit.NativePostChanges").arg(4)));
        // Text set by native does not pass through the input filter.
        assertNull(NativeCore.last("UIEdit.NativeOnFilter"));
    }

    @Test
    public void typingPassesNativeFilterAndLengthAndKeysAndFocusReachNative() throws Exception {
        UIEdit e = edit(100, 20, 200, 40);
        // Native accepts every input from here until the answer changes.
        NativeCore.answer("UIEdit.NativeOnFilter", a -> true);
        editSync(e, "text", "Hello", "hasCursorPos", true, "selStart", 5, "selEnd", 5, "hasMaxLen", true, "maxLen", 8, "hasFocus", true, "focus", true);
        InputConnection ic = e.onCreateInputConnection(new EditorInfo());
        ic.commitText("!!", 1);
        // The filter gets the inserted text and the cursor range it replaces, 5 to 5.
        assertEquals(Arrays.asList(0x91L, "!!", 5, 5), Arrays.asList(NativeCore.last("UIEdit.NativeOnFilter").args));
        assertEquals(Arrays.asList(0x91L, "!!", 5, 0), Arrays.asList(NativeCore.last("UIEdit.NativeOnTextChanged").args));
        idle();
        // After idle the posted selection is 5 + 2 = 7.
        assertEquals(Arrays.asList(7, 7), Arrays.asList(NativeCore.last("UIEdit.NativePostChanges").arg(3), NativeCore.last("UIEdit.NativePostChanges").arg(4)));
        ic.commitText("abc", 1);
        // maxLen 8 allows one more character after the 7 of "Hello!!", so only "a" of "abc" goes
        // in.
        assertEquals("Hello!!a", e.getText().toString());
        // native refuses: the input is dropped
        NativeCore.answer("UIEdit.NativeOnFilter", a -> false);
        // With native refusing, "x" is dropped no matter what the length setting allows.
        editSync(e, "hasMaxLen", true, "maxLen", 0);
        ic.commitText("x", 1);
        assertEquals("Hello!!a", e.getText().toString());
        // Enter before the IME, and the IME's Done action, go to native as keys
        View decor = app.getWindow().getDecorView();
        decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        List<NativeCore.Call> keys = NativeCore.calls("UIEdit.NativeOnKeyPressed");
        // Both key reports carry 66, KeyEvent.KEYCODE_ENTER; the second argument tells the pre-IME
        // Enter (0) from the Done action (1).
        assertEquals(Arrays.asList(0x91L, 0, 66, 0), Arrays.asList(keys.get(0).args));
        assertEquals(Arrays.asList(0x91L, 1, 66, 0), Arrays.asList(keys.get(1).args));
        // Back releases focus
        decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A Back key release before the IME takes focus from the field, and native is told.
        assertFalse(e.hasFocus());
        assertEquals(Arrays.asList(0x91L, false), Arrays.asList(NativeCore.last("UIEdit.NativeOnFocusChanged").args));
    }

    @Test
    public void theSelectionMenuTakesNativeItemsAndCopyFollowsNative() throws Exception {
        UIEdit e = edit(100, 200, 200, 40);
        // Menu texts and ids come from native values stored under the field's handle.
        NativeCore.put(0x91L, "ContextMenuItemsText", new String[] {"&Copy", "Paste"});
        NativeCore.put(0x91L, "ContextMenuItemsID", new int[] {1, 2});
        editSync(e, "text", "Hello", "hasCursorPos", true, "selStart", 0, "selEnd", 5, "hasFocus", true, "focus", true);
        View decor = app.getWindow().getDecorView();
        assertNotNull(e.startActionMode(null, ActionMode.TYPE_FLOATING));
        idle();
        List<android.widget.Button> items = buttons(decor, new ArrayList<>());
        // The "&" in "&Copy" is not shown on the button.
        assertEquals(Arrays.asList("Copy", "Paste"), Arrays.asList(items.get(0).getText().toString(), items.get(1).getText().toString()));
        items.get(1).performClick();
        // Native gets the item's id, 2, not its index, 1.
        assertEquals(Arrays.asList(0x91L, 2), Arrays.asList(NativeCore.last("UIEdit.NativeActionItemClicked").args));
        // Clicking an item closes the menu.
        assertTrue(buttons(decor, new ArrayList<>()).isEmpty());
        // no native items: the mode still opens, empty
        NativeCore.put(0x91L, "ContextMenuItemsText", null);
        // With no texts the mode still starts, with an empty menu.
        assertEquals(0, e.startActionMode(null, ActionMode.TYPE_FLOATING).getMenu().size());
        // Closes the empty menu before the copy checks.
        App.hideContextMenu();
        // Ctrl+C copies only when native allows it
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        KeyEvent ctrlC = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
        // Until NativeCanCopy answers true, Ctrl+C is not handled and nothing reaches the
        // clipboard.
        assertFalse(e.dispatchKeyShortcutEvent(ctrlC));
        assertFalse(clipboard.hasPrimaryClip());
        NativeCore.answer("UIEdit.NativeCanCopy", a -> true);
        assertTrue(e.dispatchKeyShortcutEvent(ctrlC));
        // The copy takes the selection, 0 to 5, which is the whole "Hello".
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aDragScrollsTheFieldFlingsOnAndTakesTheGestureFromNative() throws Exception {
        UIEdit e = edit(200, 20, 100, 40);
        StringBuilder text = new StringBuilder();
        // 30 × 10 = 300 characters, far wider than the 100-pixel field, so it can scroll.
        for (int i = 0; i < 30; i++)
            text.append("abcdefghi ");
        editSync(e, "text", text.toString(), "keyboardType", 1);
        idle();
        // The finger moves 50 pixels left, from x 90 to 40, which scrolls the text toward its end.
        touch(e, 0, MotionEvent.ACTION_DOWN, 0, 90, 20);
        touch(e, 30, MotionEvent.ACTION_MOVE, 0, 40, 20);
        touch(e, 40, MotionEvent.ACTION_UP, 0, 40, 20);
        // Native sees only the down and then a 3, so the drag is handled by the field, not native.
        assertEquals(Arrays.asList(0, 3), types());
        int scrolled = e.getScrollX();
        assertTrue(scrolled > 0);
        // After 100 ms the fling started by the release has moved the text further.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        e.computeScroll();
        assertTrue(e.getScrollX() > scrolled);
        // two fingers, the first lifted: the second's small move is no drag, and native keeps the gesture
        NativeCore.reset();
        // NativeCore.reset clears the call log, so types() counts from this gesture.
        touch(e, 1000, MotionEvent.ACTION_DOWN, 0, 90, 20);
        touch(e, 1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 90, 20, 1, 60, 20);
        touch(e, 1020, MotionEvent.ACTION_POINTER_UP, 0, 90, 20, 1, 60, 20);
        // Pointer 1 moves only 2 pixels, from 60 to 62, below the drag threshold.
        touch(e, 1030, MotionEvent.ACTION_MOVE, 1, 62, 20);
        touch(e, 1040, MotionEvent.ACTION_UP, 1, 62, 20);
        assertEquals(Arrays.asList(0, 5, 6, 2), types().subList(0, 4));
        // touches native disabled reach nothing
        sync(e, "enabledChanged", true, "enabled", false);
        // The disabled field passes nothing on, so the count stays at 5.
        touch(e, 2000, MotionEvent.ACTION_DOWN, 0, 90, 20);
        assertEquals(5, types().size()); // the last up was a fling: native got a cancel
    }

    @Test
    public void aQuickFlingFromTheStartScrollsTowardTheEnd() throws Exception {
        UIEdit e = edit(200, 20, 100, 40);
        editSync(e, "text", "abcdefghi ".repeat(30), "keyboardType", 1);
        idle();
        touch(e, 0, MotionEvent.ACTION_DOWN, 0, 90, 20);
        // No move event: a 50-pixel step in 10 ms is enough for a fling from scroll 0.
        touch(e, 10, MotionEvent.ACTION_UP, 0, 40, 20);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        e.computeScroll();
        assertTrue(e.getScrollX() > 0);
    }

    @Test
    public void theWebViewLoadsReportsAndShowsTheOfflinePage() throws Exception {
        content(this);
        // 0xA1 is the native handle reported with each UIWeb call below.
        UIWeb w = (UIWeb) UIWeb.create(0xA1);
        ShadowWebView web = shadowOf(w);
        w.loadUrl("https://example.invalid/a");
        assertEquals("https://example.invalid/a", web.getLastLoadedUrl());
        // HTML strings are loaded as data with the text/html type.
        w.loadHTMLString("<b>x</b>");
        assertEquals("<b>x</b>", web.getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", web.getLastLoadDataWithBaseURL().mimeType);
        File file = File.createTempFile("page", ".txt");
        Files.write(file.toPath(), "plain".getBytes());
        // loadFile takes its MIME type from MimeTypeMap by extension, so "txt" is mapped here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        assertTrue(w.loadFile(file.getPath(), "txt"));
        assertEquals("plain", web.getLastLoadDataWithBaseURL().data);
        assertEquals("text/plain", web.getLastLoadDataWithBaseURL().mimeType);
        // A missing file returns false instead of loading anything.
        assertFalse(w.loadFile(file.getPath() + ".missing", "txt"));
        WebViewClient client = web.getWebViewClient();
        // Every navigation is taken over and reported to native as NativeOnLoadStarting.
        assertTrue(client.shouldOverrideUrlLoading(w, "https://example.invalid/b"));
        assertEquals(Arrays.asList(0xA1L, "https://example.invalid/b"), Arrays.asList(NativeCore.last("UIWeb.NativeOnLoadStarting").args));
        // A page becoming visible counts as a completed load for native.
        client.onPageCommitVisible(w, "https://example.invalid/a");
        assertEquals(Arrays.asList(0xA1L, "https://example.invalid/a"), Arrays.asList(NativeCore.last("UIWeb.NativeOnLoadComplete").args));
        // an error after the load completed is left to WebView
        client.onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "d", "https://example.invalid/a");
        assertNull(web.getLastEvaluatedJavascript());
        // a failed load shows the page with native's strings and a retry to the failed URL
        NativeCore.answer("Utils.NativeLoadString", a -> "<" + a[0] + ">");
        // The URL holds single quotes so the escaping of the error page can be checked.
        String failed = "https://x.invalid/?a='b'";
        w.loadUrl(failed);
        // a picture's host that can't be found leaves the loading page alone
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse("https://cdn.invalid/p.png") : (Object) false);
        client.onReceivedError(w, picture, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "d"; }
        });
        // A failed subresource leaves the page untouched: no script is run.
        assertNull(web.getLastEvaluatedJavascript());
        // A host-lookup error for the URL being loaded writes the error page into the document by
        // script.
        client.onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "d", failed);
        String js = web.getLastEvaluatedJavascript();
        String prefix = "document.open();document.write('", suffix = "');document.close();";
        assertTrue(js.startsWith(prefix) && js.endsWith(suffix));
        String page = js.substring(prefix.length(), js.length() - suffix.length());
        // With escaped quotes removed none remain, so the page can't end the script's
        // single-quoted string early.
        assertFalse(page.replace("\\'", "").contains("'"));
        for (String id : new String[] {"CONNECTION_ERROR", "ERROR_DETAILS", "FAILED_URL", "BTN_RETRY"})
            assertTrue(id, page.contains("\\u003cIDS_WEBVIEW_" + id + "\\u003e"));
        // The retry link points at the failed URL, with its quotes escaped for both the inline
        // handler and the outer script string.
        assertTrue(page.contains("window.location.href=\\\"https://x.invalid/?a=\\\\\\'b\\\\\\'\\\""));
        client.onReceivedError(w, WebViewClient.ERROR_TIMEOUT, "d", "https://x.invalid/other");
        // An error for a URL other than the one failing runs no new script, so the same string
        // object is still the last one.
        assertTrue(js == web.getLastEvaluatedJavascript());
    }

    @Test
    public void aScriptResultReachesNative() throws Exception {
        content(this);
        UIWeb w = (UIWeb) UIWeb.create(0xA2);
        // With true, the script's result is passed back to native.
        w.runJSScript("1+1", true);
        assertEquals("1+1", shadowOf(w).getLastEvaluatedJavascript());
        // The callback is run by hand, as Robolectric does not run the script.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Arrays.asList(0xA2L, "2"), Arrays.asList(NativeCore.last("UIWeb.NativeOnJSResult").args));
        w.runJSScript("document.title", false);
        // With false, no callback is registered, so native gets no second result.
        assertNull(shadowOf(w).getLastEvaluatedJavascriptCallback());
        assertEquals(1, NativeCore.calls("UIWeb.NativeOnJSResult").size());
    }

    @Test
    public void webSettingsAndFocusFollowNative() throws Exception {
        content(this);
        UIWeb w = (UIWeb) child(app, UIWeb.create(0xA3), 100, 100, 200, 200);
        // User agent, DOM storage and zoom go straight to the WebView's settings.
        w.setUserAgent("UA/1");
        assertEquals("UA/1", w.getUserAgent());
        w.setStorageEnabled(true);
        assertTrue(w.getSettings().getDomStorageEnabled());
        w.setSupportZoom(false);
        assertFalse(w.getSettings().supportZoom());
        // Robolectric's WebView never takes focus itself, so the framework's focus callback is made here
        w.onFocusChanged(true, View.FOCUS_DOWN, null);
        assertFalse(w.resetFocus()); // the keyboard is not serving it
        w.onFocusChanged(false, View.FOCUS_DOWN, null);
        // Gaining and then losing focus reports true and then false, each with handle 0xA3.
        assertEquals(Arrays.asList(true, false), Arrays.asList(NativeCore.calls("UIWeb.NativeOnFocusChanged").get(0).arg(1),
                NativeCore.last("UIWeb.NativeOnFocusChanged").arg(1)));
        assertEquals(0xA3L, NativeCore.last("UIWeb.NativeOnFocusChanged").arg(0));
        // After detachNative, focus changes no longer reach native: the count stays at 2.
        w.detachNative();
        w.onFocusChanged(true, View.FOCUS_DOWN, null);
        assertEquals(2, NativeCore.calls("UIWeb.NativeOnFocusChanged").size());
    }
}
