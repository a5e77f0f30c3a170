package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.e1c.mobile.oauth2.LoginProcessingActivity;
import com.e1c.mobile.oauth2.RedirectReceiverActivity;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import browser.CustomTabsServiceStandIn;
import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OAuthClipboardTest extends AppRun {

    private ClipboardManager clipboard;

    @Before
    public void start() {
        startApp(null);
        // Bind requests for the custom-tabs action in that package resolve to
        // CustomTabsServiceStandIn.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"),
                new ComponentName("com.android.chrome", "Tabs"), new CustomTabsServiceStandIn());
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @After
    public void dropClipListener() {
        // clipListener is static and would otherwise survive into the next test.
        ReflectionHelpers.setStaticField(Clipboard.class, "clipListener", null);
    }

    /**
     * Native starts the login; the page opens in a tab; the browser then comes back with the redirect
     * query (null: the user closed the tab). The login's result goes back to App. Returns the tab's URL.
     */
    private String login(long handle, String url, boolean logout, String redirectQuery, String payload) throws Exception {
        // The login activity is started for a result with App.sOAuth2LoginActivityCode, which is
        // how its result finds its way back to App.
        OAuth2LoginImpl.login(handle, url, logout);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(App.sOAuth2LoginActivityCode, request.requestCode);
        // setup() runs create, start and resume; idle() then lets the activity open the tab.
        ActivityController<LoginProcessingActivity> login = Robolectric.buildActivity(LoginProcessingActivity.class, request.intent).setup();
        idle();
        Intent tab = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        String tabUrl = tab.getDataString();
        // Stopping the activity stands for the tab covering it.
        login.pause().stop();
        // A null query means the user closed the tab, so no redirect is delivered before the
        // activity resumes.
        if (redirectQuery != null) {
            if (payload != null) {
                // The client key is the Base64 text between "&clikey=" (8 characters) and
                // "&appid=". The payload is AES-CBC encrypted with that key, Base64-encoded twice,
                // URL-encoded and appended after "res=".
                String key = tabUrl.substring(tabUrl.indexOf("&clikey=") + 8, tabUrl.indexOf("&appid="));
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new IvParameterSpec(new byte[16]));
                byte[] once = Base64.getEncoder().encode(cipher.doFinal(payload.getBytes("UTF-8")));
                redirectQuery += URLEncoder.encode(Base64.getEncoder().encodeToString(once), "UTF-8");
            }
            // The receiver takes the app-scheme redirect and starts an intent, which is handed to
            // the login activity as a new intent.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://com.e1c.mobile/oauth2redirect" + redirectQuery));
            Activity receiver = Robolectric.buildActivity(RedirectReceiverActivity.class, redirect).create().get();
            login.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        // Resuming after the redirect or the closed tab makes the activity finish with its result.
        login.restart().resume();
        assertTrue(login.get().isFinishing());
        // Passes the login's result to App as an activity result; idle() lets App call native.
        shadowOf(app).receiveResult(request.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        idle();
        return tabUrl;
    }

    @Test
    public void loginThroughTheTabHandsTheCredentialsToNative() throws Exception {
        // The decrypted fields vrs, un, pn and idt arrive as the last four callback arguments.
        String tabUrl = login(42, "https://127.0.0.1/auth?x=1", false, "?res=", "vrs=MQ%3D%3D&un=user&pn=pw&idt=tok");

        // A login URL gains the client key and the app id after its own query.
        assertTrue(tabUrl.startsWith("https://127.0.0.1/auth?x=1&clikey="));
        assertTrue(tabUrl.endsWith("&appid=com.e1c.mobile"));
        assertArrayEquals(new Object[] {42L, Activity.RESULT_OK, "1", "user", "pw", "tok"},
                NativeCore.last("OAuth2LoginImpl.NativeOnLoginResult").args);
    }

    @Test
    public void cancelLogoutAndARedirectWithoutResReturnNoCredentials() throws Exception {
        // A closed tab gives RESULT_CANCELED and no credentials.
        login(7, "https://127.0.0.1/auth?x=2", false, null, null);
        assertArrayEquals(new Object[] {7L, Activity.RESULT_CANCELED, null, null, null, null},
                NativeCore.last("OAuth2LoginImpl.NativeOnLoginResult").args);

        // A logout URL gains only the app id; the redirect returns OK without credentials.
        assertEquals("https://127.0.0.1/out?y=1&appid=com.e1c.mobile", login(9, "https://127.0.0.1/out?y=1", true, "?done=1", null));
        assertArrayEquals(new Object[] {9L, Activity.RESULT_OK, null, null, null, null},
                NativeCore.last("OAuth2LoginImpl.NativeOnLoginResult").args);

        // A redirect without res returns OK but no credentials.
        login(11, "https://127.0.0.1/auth?x=3", false, "?err=1", null);
        assertArrayEquals(new Object[] {11L, Activity.RESULT_OK, null, null, null, null},
                NativeCore.last("OAuth2LoginImpl.NativeOnLoginResult").args);
    }

    @Test
    public void loginWithoutUrlEndsWithCodeTwo() throws Exception {
        // With no URL the activity ends with result code 2, which native receives unchanged.
        OAuth2LoginImpl.login(5, null, false);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        LoginProcessingActivity login = Robolectric.buildActivity(LoginProcessingActivity.class, request.intent).setup().get();
        shadowOf(app).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        assertArrayEquals(new Object[] {5L, 2, null, null, null, null}, NativeCore.last("OAuth2LoginImpl.NativeOnLoginResult").args);
    }

    @Test
    public void clipboardWritesAndReadsEachType() {
        Clipboard.setPlainText("hello", false);
        // Type codes seen here: 0 plain text, 1 date, 2 numeric, 4 files, 5 HTML.
        assertTrue(Clipboard.hasType(0));
        assertFalse(Clipboard.hasType(5));
        assertEquals("hello", Clipboard.getPlainText());
        assertNull(Clipboard.getDate());

        // Passing true marks the clip sensitive through EXTRA_IS_SENSITIVE.
        Clipboard.setHtmlText("<b>Hi</b>", "Hi", true);
        assertTrue(Clipboard.hasType(5));
        assertEquals("<b>Hi</b>", Clipboard.getHtml());
        assertEquals("Hi", Clipboard.getPlainText());
        assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

        // The raw value is kept for getDate(), and the display form is kept as the plain text.
        Clipboard.setDate("20240115103000", "15.01.2024", false);
        assertTrue(Clipboard.hasType(1));
        assertEquals("20240115103000", Clipboard.getDate());
        assertEquals("15.01.2024", Clipboard.getPlainText());

        Clipboard.setNumeric("123.45", "123,45", false);
        assertTrue(Clipboard.hasType(2));
        // Setting a numeric value replaces the date clip.
        assertFalse(Clipboard.hasType(1));
        assertEquals("123.45", Clipboard.getNumeric());

        // A URI-list clip with two items reads back as files joined by ";" and has no plain text.
        ClipData files = new ClipData("files", new String[] {ClipDescription.MIMETYPE_TEXT_URILIST},
                new ClipData.Item(Uri.parse("content://a/1")));
        files.addItem(new ClipData.Item(Uri.parse("content://b/2")));
        clipboard.setPrimaryClip(files);
        assertTrue(Clipboard.hasType(4));
        assertFalse(Clipboard.hasType(3));
        assertEquals("content://a/1;content://b/2", Clipboard.getFiles());
        assertNull(Clipboard.getPlainText());
    }

    @Test
    public void anHtmlOnlyClipIsReadAsItsText() {
        clipboard.setPrimaryClip(new ClipData("page", new String[] {ClipDescription.MIMETYPE_TEXT_HTML},
                new ClipData.Item("unused", "<p>Bold <b>x</b></p>")));

        assertTrue(Clipboard.hasType(0));
        // The text is taken from the HTML with its tags removed, and trimmed before comparing.
        assertEquals("Bold x", Clipboard.getPlainText().trim());
    }

    @Test
    public void aChangeMadeOutsideReachesNative() {
        // Two changes give exactly two calls, so enabling twice does not register a second
        // listener; after disabling, further changes give none.
        Clipboard.setClipboardListener(true);
        Clipboard.setClipboardListener(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "from another app"));
        Clipboard.setDate("1", "1", false);
        assertEquals(2, NativeCore.calls("Clipboard.NativeOnClipboardChange").size());

        Clipboard.setClipboardListener(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "again"));
        assertEquals(2, NativeCore.calls("Clipboard.NativeOnClipboardChange").size());
    }
}
