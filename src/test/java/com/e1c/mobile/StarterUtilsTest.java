/*
 * Exercises, under Robolectric, the Starter broadcast receiver, the Utils helpers that native code
 * calls, ErrorActivity and the two content providers for sound assets and shared files.
 * resetCaches runs before every test and clears the static values that Utils and ExFileProvider
 * keep, so no test sees what an earlier one computed. addAssets writes a temporary zip and adds it
 * to the application's AssetManager, so asset lookups find files that were never packaged. Native
 * entry points are recorded and answered through NativeCore, and tests read the calls back with
 * last and calls. Tests that need a running App call startApp from AppRun first; the others use
 * the bare application.
 */
package com.e1c.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StarterUtilsTest extends AppRun {

    @Before
    public void resetCaches() {
        // Utils fills these fields lazily and keeps them in static state that outlives a test;
        // nulling them makes the next call recompute from this test's application.
        for (String field : new String[] {"cacheDirectory", "deviceId", "requestedPermissions"})
            ReflectionHelpers.setStaticField(Utils.class, field, null);
        // -1 is the "not yet measured" value; storageAndDeviceFacts relies on getStatusBarHeight
        // handing it back unchanged when there is no activity.
        for (String field : new String[] {"statusBarHeight", "navigationBarHeight", "navigationBarHeightLandscape", "navigationBarWidth"})
            ReflectionHelpers.setStaticField(Utils.class, field, -1);
        ReflectionHelpers.setStaticField(ExFileProvider.class, "authority", null);
        // A fresh map means content URIs handed out in one test no longer resolve to files in the
        // next.
        ReflectionHelpers.setStaticField(ExFileProvider.class, "uriToFile", new HashMap<>());
    }

    /** Adds assets of 100 bytes each to the app's package (stored, as a build stores sounds). */
    private static void addAssets(String... names) throws IOException {
        // The zip gets an .apk suffix and is deleted when the JVM exits; each call adds a further
        // asset path rather than replacing earlier ones.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        // Every entry holds the same 100 zero bytes, which is why tests expect lengths of 100.
        byte[] data = new byte[100];
        // STORED entries must carry their size and CRC before putNextEntry, or ZipOutputStream
        // throws; one CRC serves all entries because they share the data.
        CRC32 crc = new CRC32();
        crc.update(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry("assets/" + name);
                // Uncompressed entries can be opened as asset file descriptors with a length,
                // which soundAssetUrisOpenTheAssetSounds needs.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        // addAssetPath is a hidden AssetManager method, so it is reached by reflection; after it,
        // names under assets/ in the zip become visible to the application.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
    }

    @Test
    public void commandBroadcastReachesAppInitBeforeTheContentAndStartCmdAfter() throws Exception {
        // The developer asset must exist before the broadcast, because the starter only acts on
        // commands when it is present.
        addAssets("developer");
        File afp = File.createTempFile("tpl", ".afp");
        Application context = RuntimeEnvironment.getApplication();
        // The template intent carries the template file path and a debug URL, which later reappear
        // in the native command line.
        Intent template = new Intent("com.e1c.mobile.START_TEMPLATE").putExtra("templatepath", afp.getPath()).putExtra("debugUrl", "dbg");
        // Taken before sending, so the same receiver object can be asked afterwards for its result
        // code and abort flag.
        BroadcastReceiver starter = shadowOf(context).getReceiversForIntent(template).get(0);
        // Sent ordered, because only an ordered broadcast lets the receiver set a result code and
        // abort delivery.
        context.sendOrderedBroadcast(template, null);
        idle();
        assertEquals(123456, starter.getResultCode());
        assertTrue(shadowOf(starter).isBroadcastAborted());

        startApp(null);
        // The stored template becomes the init command line: "/U" plus a file URI of the path,
        // then " /DEBUGGERURL" plus the URL.
        assertEquals("/Ufile://" + afp.getPath() + " /DEBUGGERURLdbg", NativeCore.last("App.NativeAppInit").arg(0));
        // Once the app runs, START_CMD goes straight to native startCmd; cmdLine staying null
        // shows nothing is held back for a later start.
        context.sendBroadcast(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/Ctest"));
        idle();
        assertEquals("/Ctest", NativeCore.last("Starter.startCmd").arg(0));
        assertNull(Starter.cmdLine);
    }

    @Test
    public void commandBroadcastNeedsTheDeveloperAssetAndAKnownAction() throws Exception {
        startApp(null);
        // Sent while no developer asset exists, so it must be ignored.
        app.sendBroadcast(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/Cx"));
        idle();
        addAssets("developer");
        // Called directly with an unknown action after the asset was added, so only the action
        // rule can turn it away.
        new Starter().onReceive(app, new Intent("com.e1c.mobile.OTHER").putExtra("cmd", "/Cy"));

        assertNull(NativeCore.last("Starter.startCmd"));
        assertNull(Starter.cmdLine);
    }

    @Test
    public void scheduledTasksReachNativeOnTheirThreads() throws Exception {
        startApp(null);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Each answer records the callback name, its arguments and whether it ran on the main
        // looper thread, giving strings such as "workItemCallback[101]pool".
        for (String m : new String[] {"workItemCallback", "timerCallback", "PerformOnSystemThread", "NativeHourglassSync"})
            NativeCore.answer("UIThread." + m, a -> seen.add(m + asList(a) + (Looper.getMainLooper().isCurrentThread() ? "main" : "pool")));

        UIThread.dispatchWorkItem(101);
        UIThread.dispatchWorkItem(102);
        // The 500 delay keeps the timer from firing before the work items finish, which the next
        // two assertions depend on.
        UIThread.dispatchTimer(201, 500);
        assertTrue(waitFor(() -> seen.containsAll(asList("workItemCallback[101]pool", "workItemCallback[102]pool"))));
        assertFalse(seen.contains("timerCallback[201]pool"));
        // ucall and syncHourglassOnUIThread are called from a thread that is not the main one; the
        // recorded "main" suffix shows they were carried over to it.
        Thread nativeThread = new Thread(() -> {
            UIThread.ucall(302);
            UIThread.ucall(303);
            UIThread.syncHourglassOnUIThread();
        });
        nativeThread.start();
        nativeThread.join();
        // With no activity, ucall(9) must not reach native: the final count of 6 is two work
        // items, two ucalls, the hourglass sync and the timer, with no entry for 9.
        App.sActivity = null;
        UIThread.ucall(9);
        assertTrue(waitFor(() -> seen.contains("timerCallback[201]pool")));

        // Entries 2 to 4 sit between the two work items and the timer, which arrives last.
        assertEquals(asList("PerformOnSystemThread[302]main", "PerformOnSystemThread[303]main", "NativeHourglassSync[]main"),
                seen.subList(2, 5));
        assertEquals(6, seen.size());
    }

    @Test
    public void assetsForNative() throws Exception {
        startApp(null);
        addAssets("sounds/click.mp3", "logo/logo_320x470.png", "logo/logo_1080x1920.png", "logo/readme.txt");

        // findAsset gives the asset's length, 100 here.
        assertEquals(100, Utils.findAsset("sounds/click.mp3"));
        assertEquals(100, Utils.loadAsset("sounds/click.mp3").length);
        assertNull(Utils.loadAsset("nope"));
        // Three entries were added under logo, including the text file, so the list is not
        // filtered by type.
        assertEquals(3, Utils.getAssetList("logo").length);
        // Logo names carry a WIDTHxHEIGHT suffix; each screen size here picks the logo whose name
        // matches its class of size.
        assertEquals("logo/logo_320x470.png", Utils.chooseSplash(320, 446));
        assertEquals("logo/logo_1080x1920.png", Utils.chooseSplash(1080, 1800));
        File dir = new File(app.getCacheDir(), "copy");
        // The backslash in the asset folder and the doubled slash in the target are accepted, the
        // missing target folder is created, and the file lands at copy/click.mp3.
        assertTrue(Utils.copyAssetToFile("click.mp3", "sounds\\", dir.getPath() + "//"));
        assertEquals(100, new File(dir, "click.mp3").length());
        // No such library is in the package, so the copy reports false.
        assertFalse(Utils.copyNativeLibFromApk("libx.so", dir.getPath() + "/"));
        // A file under code_cache beside the files folder stands for a stale dex that
        // clearJavaCache must delete.
        File dex = new File(app.getFilesDir().getParentFile(), "code_cache/old.dex");
        dex.getParentFile().mkdirs();
        assertTrue(dex.createNewFile());
        Utils.clearJavaCache();
        assertFalse(dex.exists());
    }

    @Test
    public void newTimestampedCacheFileIsOpenToOthers() throws Exception {
        startApp(null);
        File file = Utils.createTimestampedCacheFile("t40", ".txt");
        // Read back through the host file system's POSIX attributes: read, write and execute for
        // owner, group and others.
        assertEquals("rwxrwxrwx", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    }

    @Test
    public void logoNamesThatDontParseLeaveTheTextSplash() throws Exception {
        // Neither name has a WIDTHxHEIGHT suffix, so neither can be chosen and the text splash
        // stays as the first child.
        addAssets("logo/logo.png", "logo/logo_1080.png");
        startApp(null);

        assertTrue(app.contentView.getChildAt(0) instanceof TextView);
        assertNull(Utils.chooseSplash(320, 470));
    }

    @Test
    public void storageAndDeviceFacts() {
        startApp(null);
        assertEquals(app.getFilesDir().getAbsolutePath(), Utils.getDataDirectory());
        assertEquals(app.getCacheDir().getAbsolutePath(), Utils.getCacheDirectory());
        assertEquals(app.getFilesDir().getParent(), Utils.getAppDirectory());
        assertTrue(new File(Utils.getDownloadsDirectory()).isDirectory());
        assertEquals("content://media/external/file", Utils.getRecentDirectory());
        assertTrue(Utils.canUseExternalStorage());
        assertNull(Utils.getExternalStorageDirectory());
        Utils.askForManageExternalStoragePermission();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.e1c.mobile", settings.getDataString());

        // 320 x 470 at 160 dpi is Robolectric's default screen.
        assertEquals(320, Utils.getScreenSize().x);
        assertEquals(470, Utils.getScreenSize().y);
        assertEquals(160, Utils.getScreenDpi());
        assertFalse(Utils.isTablet());
        // The device ID is Build.MODEL with spaces turned into underscores, then "_" and
        // ANDROID_ID; the next line checks it is also stored in prefs.dat under deviceID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals(Build.MODEL.replace(" ", "_") + "_abc", Utils.getDeviceID());
        assertEquals(Utils.getDeviceID(), app.getSharedPreferences("prefs.dat", 0).getString("deviceID", null));
        TimeZone zone = TimeZone.getDefault();
        // The raw offset leaves out daylight saving, so Berlin gives one hour, 3600000 ms, at any
        // time of year; finally restores the default zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals(3600000, Utils.getTimeZoneRawOffset());
        } finally {
            TimeZone.setDefault(zone);
        }

        // Without an activity nothing can be measured: the status bar height stays -1 and the
        // screen width is 0.
        App.sActivity = null;
        ReflectionHelpers.setStaticField(Utils.class, "statusBarHeight", -1);
        assertEquals(-1, Utils.getStatusBarHeight());
        assertEquals(0, Utils.getScreenSize().x);
    }

    @Test
    public void bitmapsUrisAndValuesForNative() throws Exception {
        startApp(null);
        // Pixels are taken row by row, so (1, 0), the second pixel of the top row, is the second
        // colour, green.
        Bitmap small = Utils.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2);
        assertEquals(Color.GREEN, small.getPixel(1, 0));
        // The two bitmaps are stacked: the width is the wider one's 4, the height is 2 + 2.
        Bitmap tall = Utils.concatBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), small);
        assertEquals(4, tall.getWidth());
        assertEquals(4, tall.getHeight());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        assertTrue(Utils.compressBitmap(small, false, png));
        File file = new File(app.getFilesDir(), "b.png");
        // The compressed bytes are written to a file so createBitmap(path) can decode them back to
        // a 2-pixel-wide image.
        Files.write(file.toPath(), png.toByteArray());
        assertEquals(2, Utils.createBitmap(file.getPath()).getWidth());

        // The extension is matched without regard to case; a path with no extension gives null.
        assertEquals("image/jpeg", Utils.getMimeType("/x/photo.JPG"));
        assertNull(Utils.getMimeType("/x/noext"));
        // A path under the files folder is turned into a file provider URI under the "files" root
        // and keeps the given MIME type.
        Intent view = Utils.createIntent(Intent.ACTION_VIEW, app.getFilesDir() + "/a.pdf", "", "",
                new String[] {Intent.CATEGORY_DEFAULT}, "application/pdf", null, null, null);
        assertEquals("content://com.e1c.mobile.fileprovider/files/a.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertEquals("image/png", Utils.getMimeType(Utils.createUri(file.getPath()).toString()));
        assertNull(Utils.createUriArray(null));
        byte[] guid = new byte[16];
        Utils.generateGUID(guid);
        // Byte 6 carries version 4 in its high nibble and byte 8 the variant bits 10, as RFC 4122
        // sets out for random UUIDs.
        assertEquals(0x40, guid[6] & 0xF0);
        assertEquals(0x80, guid[8] & 0xC0);
        Utils.scanContent("/sdcard/x.jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/x.jpg"));
        // Created with the passive provider; the second coordinate is the longitude and the last
        // argument is the accuracy.
        Location location = Utils.createLocation(1000, 55.7, 37.6, 120, 90f, 3f, 5f);
        assertEquals("passive", location.getProvider());
        assertEquals(37.6, location.getLongitude(), 0);
        assertEquals(5f, location.getAccuracy(), 0);
    }

    @Test
    public void errorScreenShowsTheStackAndCopiesIt() {
        String stack = "java.lang.X\n at a.b(c)";
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent().putExtra("stack", stack)).setup().get();
        TextView text = error.findViewById(R.id.error_text);
        View more = error.findViewById(R.id.error_btn_more);
        View copy = error.findViewById(R.id.error_btn_copy);
        // At first the screen shows the generic error string and keeps Copy hidden until More has
        // shown the stack.
        assertEquals(error.getString(R.string.error_text), text.getText().toString());
        assertEquals(View.GONE, copy.getVisibility());

        more.performClick();
        assertEquals(stack, text.getText().toString());
        assertEquals(View.GONE, more.getVisibility());
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) error.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(stack, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        error.findViewById(R.id.error_btn_ok).performClick();
        assertTrue(error.isFinishing());

        // Without a stack extra, More shows an empty text and does not fail.
        ErrorActivity bare = Robolectric.buildActivity(ErrorActivity.class, new Intent()).setup().get();
        bare.findViewById(R.id.error_btn_more).performClick();
        assertEquals("", ((TextView) bare.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void soundAssetUrisOpenTheAssetSounds() throws Exception {
        addAssets("sounds/click.mp3", "platform_sounds/newMessage.wav.mp3");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String base = "content://com.e1c.mobile.soundasset/";

        // A path under sounds is given without its extension and still opens click.mp3; the
        // platform_sounds path is given in full.
        assertEquals(100, resolver.openAssetFileDescriptor(Uri.parse(base + "sounds/click"), "r").getLength());
        assertEquals(100, resolver.openAssetFileDescriptor(Uri.parse(base + "platform_sounds/newMessage.wav.mp3"), "r").getLength());
        // Each must throw FileNotFoundException: write mode, a folder with no sound assets, and a
        // sound that does not exist.
        for (String[] wrong : new String[][] {{"sounds/click", "w"}, {"music/x", "r"}, {"sounds/none", "r"}}) {
            try {
                resolver.openAssetFileDescriptor(Uri.parse(base + wrong[0]), wrong[1]);
                fail(wrong[0]);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void fileProviderSharesFilesUnderItsRoots() throws Exception {
        startApp(null);
        File a = new File(app.getFilesDir(), "a.txt");
        Files.write(a.toPath(), "hello".getBytes());
        File b = new File(app.getCacheDir(), "b.bin");
        Files.write(b.toPath(), new byte[3]);
        ContentResolver resolver = app.getContentResolver();

        Uri uri = ExFileProvider.getUriForPath(app, a.getPath());
        assertEquals("content://com.e1c.mobile.fileprovider/files/a.txt", uri.toString());
        assertEquals("content://com.e1c.mobile.fileprovider/cache/b.bin", ExFileProvider.getUriForPath(app, "file://" + b.getPath()).toString());
        // The cursor's first column is the display name and the second the size in bytes: 5 for
        // "hello".
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.txt", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
        }
        assertEquals("text/plain", resolver.getType(uri));
        assertArrayEquals("hello".getBytes(), Utils.readAllBytes(resolver.openInputStream(uri)));
        // Deleting through the provider removes the file itself and counts one row.
        assertEquals(1, resolver.delete(uri, null, null));
        assertFalse(a.exists());
        assertEquals("content://z/1", ExFileProvider.getUriForPath(app, "content://z/1").toString());
    }

    @Test
    public void fileProviderTakesABarePathAsGiven() throws Exception {
        startApp(null);
        File f = new File(app.getFilesDir(), "report#2 a%20b.txt");
        Files.write(f.toPath(), "hi".getBytes());
        Uri uri = ExFileProvider.getUriForPath(app, f.getPath());
        // The path is encoded as given: '#' becomes %23, the space %20, and the literal "%20"
        // becomes %2520 because its percent sign is encoded too.
        assertEquals("content://com.e1c.mobile.fileprovider/files/report%232%20a%2520b.txt", uri.toString());
        assertArrayEquals("hi".getBytes(), Utils.readAllBytes(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void fileProviderAnswersWhileNoAppRuns() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        assertNull(App.sActivity);
        // getType works from the extension alone with no App running; an unknown extension gives
        // application/octet-stream.
        assertEquals("application/pdf", resolver.getType(Uri.parse("content://com.e1c.mobile.fileprovider/files/report.pdf")));
        assertEquals("application/octet-stream", resolver.getType(Uri.parse("content://com.e1c.mobile.fileprovider/files/unknown")));
    }
}
