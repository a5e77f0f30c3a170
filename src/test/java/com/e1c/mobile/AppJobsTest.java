/*
 * Checks, under Robolectric, how App turns Android events and native requests into calls on the
 * native side, reading those calls from the NativeCore journal. Each test starts the app through
 * startApp, often resets the journal so only the calls under test remain, and compares names or
 * rendered calls through calls or starter. Dialogs, sensors, downloads and permission answers are
 * driven through Robolectric shadows, and the resulting native calls or Android state are
 * asserted. Static App state that outlives one test is reset after each, so the tests can run in
 * any order.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.SEND_SMS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Issue 4: App's jobs for native, each run from its entry point with the native side read from the journal. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppRun {

    /**
     * These App statics are kept across tests; without the reset a later test would see leftover
     * download ids, a cached battery reading or a recent orientation change time.
     */
    @After
    public void resetAppStatics() {
        ReflectionHelpers.<List<?>>getStaticField(App.class, "pendingDownloadIds").clear();
        App.sLastBatteryCheckTime = 0;
        App.sLastBatteryFraction = 0;
        App.lastOrientationChangeTime = 0;
    }

    /**
     * Journal entries whose name starts with prefix, rendered as name(args); an empty prefix keeps
     * every call.
     */
    private static List<String> calls(String prefix) {
        List<String> r = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls())
            if (c.name.startsWith(prefix))
                r.add(c.toString());
        return r;
    }

    /**
     * Renders Starter calls compactly: the "Starter." prefix of 8 characters is cut, the first
     * argument is kept, or the first two for Uri calls, and FileShare calls get their third
     * argument appended. Example: a startWithFileShare call with first argument false and third
     * true becomes startWithFileShare[false]true.
     */
    private static List<String> starter() {
        List<String> r = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls())
            if (c.name.startsWith("Starter."))
                r.add(c.name.substring(8) + Arrays.asList(c.args).subList(0, c.name.contains("Uri") ? 2 : 1)
                        + (c.name.endsWith("FileShare") ? c.arg(2) : ""));
        return r;
    }

    @Test
    public void launchIntentsReachStarter() {
        // A launch VIEW intent with a link becomes one startWithDeepLink call whose second
        // argument is true.
        startApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("demo://open/42"), "text/plain"));
        assertEquals(Arrays.asList("startWithDeepLink[demo://open/42]"), starter());
        assertEquals(true, NativeCore.last("Starter.startWithDeepLink").arg(1));
        NativeCore.reset();
        // A single-stream share gives one addFileShareUri with the URI and its type, then
        // startWithFileShare.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/1")));
        ArrayList<String> texts = new ArrayList<>(Arrays.asList("a", "b"));
        // A text list gives one addFileShareString per entry, in list order.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putStringArrayListExtra(Intent.EXTRA_TEXT, texts));
        // The EDIT intent is the only one here whose startWithFileShare gets true as its third
        // argument.
        controller.newIntent(new Intent(Intent.ACTION_EDIT).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
        // Mistakes the code checks for: a share with no stream, a text VIEW with no link, no action.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain"));
        controller.newIntent(new Intent());
        // The three bad intents add nothing to the list.
        assertEquals(Arrays.asList("addFileShareUri[content://x/1, image/png]", "startWithFileShare[false]false",
                "addFileShareString[a]", "addFileShareString[b]", "startWithFileShare[false]false",
                "addFileShareString[x]", "startWithFileShare[false]true"), starter());
    }

    @Test
    public void lifecycleReachesNativeAndListenersAndMovesToASecondInstance() {
        startApp(null);
        List<String> heard = new ArrayList<>();
        // The listener is a dynamic proxy that records the name of every method it receives.
        app.addLifecycleListener((App.LifecycleListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {App.LifecycleListener.class}, (p, m, a) -> heard.add(m.getName())));
        NativeCore.reset();
        controller.pause().stop();
        controller.start().resume();
        // Copying the current configuration and changing only the orientation makes the change
        // reach listeners as onRotate.
        Configuration cfg = new Configuration(app.getResources().getConfiguration());
        cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(cfg);
        // Pause and stop give one false state change, start and resume one true, and the
        // configuration change gives none.
        assertEquals(Arrays.asList("App.NativeApplicationStateChanged(false)", "App.NativeApplicationStateChanged(true)"),
                calls("App.NativeApplicationStateChanged"));
        assertEquals(Arrays.asList("onPause", "onStop", "onStart", "onResume", "onRotate"), heard);

        App first = app;
        // Building a second App finishes the first and moves sActivity and the lifecycle listeners
        // to the new instance.
        ActivityController<App> second = Robolectric.buildActivity(App.class).setup();
        assertTrue(first.isFinishing());
        assertEquals(second.get(), App.sActivity);
        assertTrue(second.get().lifecycleListeners.size() == 1 && first.lifecycleListeners.isEmpty());
        controller.pause().stop().destroy();
        // Destroying the finished first instance must not destroy the native application.
        assertNull(NativeCore.last("App.NativeApplicationDestroy"));
        heard.clear();
        // The host keeps the process: another activity is current once this one is destroyed.
        app.getApplication().registerActivityLifecycleCallbacks((android.app.Application.ActivityLifecycleCallbacks) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {android.app.Application.ActivityLifecycleCallbacks.class},
                (p, m, a) -> m.getName().equals("onActivityDestroyed") ? App.sActivity = first : null));
        // When the second, current instance is destroyed, the moved listener hears the teardown
        // and NativeApplicationDestroy is called.
        second.pause().stop().destroy();
        assertEquals(Arrays.asList("onPause", "onStop", "onDestroy"), heard);
        assertNotNull(NativeCore.last("App.NativeApplicationDestroy"));
    }

    @Test
    public void nothingReachesNativeBeforeContent() {
        // NativeAppInit is answered with null; the final assertion then requires that the
        // lifecycle changes, back and media change made afterwards reach native code not at all.
        NativeCore.answer("App.NativeAppInit", a -> null);
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        // Init may land after setup returns, hence the wait.
        waitFor(() -> NativeCore.last("App.NativeAppInit") != null);
        controller.pause().stop().start().resume();
        app.onBackPressed();
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle();
        assertEquals(Arrays.asList("App.NativeLoadLibs", "App.NativeAppInit"), NativeCore.names());
    }

    @Test
    public void keysAndBackReachNative() {
        startApp(null);
        NativeCore.reset();
        // A down and an up of KEYCODE_A are forwarded with the action first, 0 for down and 1 for
        // up, then keycode 29.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Not forwarded: a fallback key and a multiple-action event.
        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, -1, 0, KeyEvent.FLAG_FALLBACK));
        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
        // Back is forwarded as NativeOnBack with no arguments; calls("") keeps the whole journal,
        // so nothing else may appear.
        app.onBackPressed();
        assertEquals(Arrays.asList("App.NativeOnKeyEvent(0, 29, 0, 97)", "App.NativeOnKeyEvent(1, 29, 0, 97)",
                "App.NativeOnBack()"), calls(""));
    }

    @Test
    public void orientationForNative() {
        // Before the app starts, orientation 1 is reported as unsupported.
        assertFalse(App.isInterfaceOrientationSupported(1));
        startApp(null);
        assertEquals(1, App.getDeviceOrientation());
        assertTrue(App.isInterfaceOrientationSupported(0));
        App.setInterfaceOrientation(0);
        assertEquals(0, app.getRequestedOrientation());
        // The listener is driven directly with degree readings instead of a real sensor.
        OrientationEventListener sensor = (OrientationEventListener) app.mOrientationListener;
        sensor.onOrientationChanged(280);
        sensor.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        // The second 280 reading comes 600 ms after the first and is not reported; the third, 1200
        // ms after the first, reports orientation 0 once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        sensor.onOrientationChanged(280);
        assertNull(NativeCore.last("App.NativeOnOrientationChanged"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        sensor.onOrientationChanged(280);
        assertEquals(Arrays.asList("App.NativeOnOrientationChanged(0)"), calls("App.NativeOnOrientationChanged"));
    }

    @Test
    public void exitTerminatesNativeAndFinishes() {
        // exit before any app exists must not throw.
        App.exit();
        startApp(null);
        NativeCore.reset();
        App.exit();
        idle();
        // exit terminates native and then unloads the libraries, in that order, and nothing else
        // is called.
        assertEquals(Arrays.asList("App.NativeAppTerm", "App.NativeUnLoadLibs"), NativeCore.names());
        assertTrue(app.isFinishing());
        // The UI thread executor is dropped as well.
        assertNull(ReflectionHelpers.getStaticField(UIThread.class, "executor"));
    }

    @Test
    public void externalActivitiesReturnTheirResults() throws Exception {
        startApp(null);
        // 99 stays if the call never returns, so it differs from both -1 and 0.
        int[] code = {99};
        // Waiting for the result blocks the caller, so the call runs on its own thread while the
        // test answers the started activity.
        Thread t = new Thread(() -> code[0] = App.startDeviceApplication(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://x")), true));
        t.start();
        waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        Intent data = new Intent().setData(Uri.parse("content://a/1")).putExtra("k", "v");
        // -1 is Activity.RESULT_OK; the result's data URI and extras become readable from App
        // afterwards.
        shadowOf(app).receiveResult(started.intent, -1, data);
        t.join(5000);
        assertEquals(-1, code[0]);
        assertEquals("content://a/1", App.getActivityResultData());
        assertEquals("v", App.getActivityResultExtrasData().getString("k"));

        // The asynchronous start reports through NativeOnActivityResult with the id 77, true, the
        // result code and the data URI; a start that fails gives false, 0 and null instead.
        App.startDeviceApplicationAsync(new Intent(Intent.ACTION_PICK), 77);
        idle();
        started = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(started.intent, -1, data);
        assertEquals(Arrays.asList(77L, true, -1, "content://a/1"), Arrays.asList(NativeCore.last("App.NativeOnActivityResult").args).subList(0, 4));

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A path inside the files directory is opened through the file provider as a content URI,
        // and its result code is reported under request id 55.
        assertTrue(App.openURLWithType(app.getFilesDir() + "/report.PDF", "file", 55));
        started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("content://com.e1c.mobile.fileprovider/files/report.PDF", started.intent.getDataString());
        shadowOf(app).receiveResult(started.intent, -1, null);
        assertEquals("App.NativeSetProcessResult(55, -1)", NativeCore.last("App.NativeSetProcessResult").toString());
        // startIntent without waiting returns true once the activity is started.
        assertTrue(App.startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://y")), false, 0));
        assertEquals("demo://y", shadowOf(app).getNextStartedActivity().getDataString());

        // Nothing resolves: each start reports its failure (DIAL for "tel").
        shadowOf(app.getApplication()).checkActivities(true);
        // With nothing resolving, a blocking start returns 0 instead of waiting for a result.
        assertEquals(0, App.startDeviceApplication(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://z")), false));
        App.startDeviceApplicationAsync(new Intent(Intent.ACTION_PICK), 78);
        idle();
        assertEquals(Arrays.asList(78L, false, 0, null), Arrays.asList(NativeCore.last("App.NativeOnActivityResult").args).subList(0, 4));
        assertFalse(App.openURLWithType("tel:1", "tel", 57));
    }

    @Test
    public void bundleIntrospection() {
        Bundle b = new Bundle();
        b.putString("s", "x");
        b.putInt("i", 5);
        b.putIntArray("a", new int[] {1});
        b.putBundle("b", new Bundle());
        b.putParcelable("u", Uri.parse("content://a"));
        b.putStringArrayList("l", new ArrayList<>(Arrays.asList("p")));
        b.putStringArrayList("e", new ArrayList<>());
        b.putSerializable("d", new java.util.Date());
        // Bundle keys come back in no set order, so they are sorted before comparing.
        String[] keys = App.getElementsKeys(b);
        Arrays.sort(keys);
        assertArrayEquals(new String[] {"a", "b", "d", "e", "i", "l", "s", "u"}, keys);
        int[] codes = new int[keys.length];
        for (int k = 0; k < keys.length; k++)
            codes[k] = App.getElementTypeCode(App.getElementValue(b, keys[k]));
        // After sorting, the codes line up with a, b, d, e, i, l, s, u: the Date and the empty
        // string list both give -1, while the non-empty list gives 40.
        assertArrayEquals(new int[] {24, 9, -1, -1, 4, 40, 8, 10}, codes);
    }

    @Test
    public void permissionsReachNative() {
        startApp(null);
        // With camera denied, the request returns false at once and asks the system with request
        // code 12345.
        shadowOf(app.getApplication()).denyPermissions(CAMERA);
        assertFalse(App.requestCameraPermission(11));
        assertEquals(12345, shadowOf(app).getLastRequestedPermission().requestCode);
        // Granting it reports 11 true to native.
        answer(12345, CAMERA, PERMISSION_GRANTED);
        // Granted but not yet noted: the privacy notice asks first.
        shadowOf(app.getApplication()).grantPermissions(SEND_SMS, READ_SMS);
        assertFalse(App.requestSendSMSPermission(33));
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IDS_PERMISSION_TITLE2", shadowOf(notice).getTitle().toString());
        // Accepting the notice goes on to the system request.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12355, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(12355, SEND_SMS, PERMISSION_GRANTED);
        // Once SEND_SMS is granted and noted, a new request returns true at once and sends nothing
        // to native; 34 is absent from the final list.
        assertTrue(App.requestSendSMSPermission(34));
        assertFalse(App.requestReadSMSLogPermission(35));
        idle();
        // Declining the notice reports 35 false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        app.onRequestPermissionsResult(999, new String[0], new int[0]); // nobody waits for it
        // When a rationale should be shown, the contacts request first shows it with its own
        // message, and accepting it leads to the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        assertFalse(App.requestContactsPermission(22));
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IDS_PERMISSION_REQUEST_CONTACTS", shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12348, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(12348, READ_CONTACTS, PERMISSION_DENIED);
        // The microphone request is answered with null data, as for a cancelled request, and
        // native hears false.
        assertFalse(App.requestMicrophonePermission(36));
        answer(12346, null, 0);
        assertEquals(Arrays.asList("App.NativeOnPermission(11, true)", "App.NativeOnPermission(33, true)",
                "App.NativeOnPermission(35, false)", "App.NativeOnPermission(22, false)", "App.NativeOnPermission(36, false)"), calls("App.NativeOnPermission"));
        // Every answered request removes its listener.
        assertTrue(App.sPermissionListeners.isEmpty());

        shadowOf(app).clearNextStartedActivities();
        // Setting 1 starts no activity here, while setting 0 opens the notification settings for
        // this package.
        App.openSystemSetting(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        App.openSystemSetting(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.e1c.mobile", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    /** The system's answer to a permission request, delivered as the framework does; null for a cancelled one. */
    private void answer(int code, String permission, int result) {
        Intent data = permission == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, app, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, code), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void proximitySensorReachesNative() {
        startApp(null);
        // Switching the sensor on and off with no proximity sensor present must not fail.
        App.makeProximitySensorActive(true);
        App.makeProximitySensorActive(false);
        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(sensor);
        App.makeProximitySensorActive(true);
        // A reading of 0 cm reports true and one of 5 cm reports false.
        for (float cm : new float[] {0f, 5f})
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {cm}).build());
        // A wake lock is held while the sensor is active and released when it is switched off.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        App.makeProximitySensorActive(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A reading after switching off reaches native no more.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f}).build());
        assertEquals(Arrays.asList("App.NativeOnProximityStateChanged(true)", "App.NativeOnProximityStateChanged(false)"),
                calls("App.NativeOnProximityStateChanged"));
    }

    @Test
    public void mediaChangesReachNative() {
        startApp(null);
        // A change to images reports 0, and a change to a single audio item URI reports 2.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle();
        app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"), null);
        idle();
        assertEquals(Arrays.asList("App.NativeOnMultimediaContentChanged(0)", "App.NativeOnMultimediaContentChanged(2)"),
                calls("App.NativeOnMultimediaContentChanged"));
    }

    @Test
    public void downloadsCompleteOnceEach() {
        startApp(null);
        String dir = app.getCacheDir().getPath();
        DownloadManager dm = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // This request takes id 0, so App's ids come out positive and the 0 returned for the ftp
        // URL cannot be mistaken for an id.
        dm.enqueue(new DownloadManager.Request(Uri.parse("https://example.invalid/0"))); // the stand-in's ids start at 0
        assertEquals(0, App.downloadFileWithUrl("ftp://example.invalid/x", dir + "/x"));
        long i1 = App.downloadFileWithUrl("https://example.invalid/a.bin", dir + "/a.bin");
        long i2 = App.downloadFileWithUrl("https://example.invalid/b.bin", dir + "/b.bin");
        assertTrue(i1 > 0 && i2 > i1);
        assertEquals("https://example.invalid/a.bin", shadowOf(shadowOf(dm).getRequest(i1)).getUri().toString());
        // Each id is completed by its own broadcast, and each reaches native once, in order.
        for (long id : new long[] {i1, i2})
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals(Arrays.asList("App.NativeDownloadTaskComplete(" + i1 + ")", "App.NativeDownloadTaskComplete(" + i2 + ")"),
                calls("App.NativeDownloadTaskComplete"));
        // Once both downloads have completed, App's receiver is no longer registered.
        assertTrue(shadowOf(app.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == App.downloadCompleteReceiver));
    }

    @Test
    public void windowAndDeviceHelpers() throws Exception {
        // Without an activity there is nothing to snapshot.
        assertNull(App.createSnapshot());
        startApp(null);
        UIView content = (UIView) app.contentView;
        content.setBounds(0, 0, 100, 50);
        content.setPosition(50, 25);
        idle();
        // With the content set to 100 by 50, the snapshot has 5000 pixels.
        assertEquals(100 * 50, App.createSnapshot().getWidth() * App.createSnapshot().getHeight());

        content.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {1, 2}, new int[] {0, 0, 10, 10});
        NativeCore.reset();
        // Back while a menu is shown closes it and reports NativeActionItemClicked(1, -1) instead
        // of NativeOnBack.
        app.onBackPressed();
        content.showContextMenu(new String[] {"Copy"}, new int[] {1}, null);
        // hideContextMenu reports the same dismissal, so the next back reaches NativeOnBack.
        App.hideContextMenu();
        app.onBackPressed();
        assertEquals(Arrays.asList("UIView.NativeActionItemClicked(1, -1)", "UIView.NativeActionItemClicked(1, -1)", "App.NativeOnBack()"), calls(""));

        App.keepScreenOn(true);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(App.isHardKeyboardConnected());

        assertTrue(App.isLowBattery()); // not read yet
        battery(50);
        assertFalse(App.isLowBattery());
        battery(10);
        assertFalse(App.isLowBattery()); // read at most every 30 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // After 31 s the cached 50% reading is older than 30 s, so the level of 10 is read and
        // counts as low.
        assertTrue(App.isLowBattery());

        // With no Screenshots directory yet, the location is empty.
        assertEquals("", App.getLastScreenshotLocation());
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        shots.mkdirs();
        for (String name : new String[] {"b.png", "a.png"})
            assertTrue(new File(shots, name).createNewFile() && new File(shots, name).setLastModified(name.startsWith("a") ? 1000_000 : 2000_000));
        // The newest file by modification time wins, not the first by name: b.png at 2000000 ms
        // beats a.png at 1000000 ms.
        assertEquals(shots + "/b.png", App.getLastScreenshotLocation());
    }

    private void battery(int level) {
        // A sticky broadcast stays available to later reads, as the system's battery broadcast
        // does.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
