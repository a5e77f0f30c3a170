/*
 * Drives PushNotificationService and LocalNotificationReceiver under Robolectric and checks their
 * effects through the shadowed NotificationManager and AlarmManager, the "notifications" shared
 * preferences and the native calls NativeCore records. The helpers read back what was posted,
 * reduce the recorded PushNotificationService calls to a short string, step the held clock so
 * generated ids differ, and send the activity to the background. Tests that need an activity call
 * startApp first. background() then stops the activity and clears the call log, so later
 * assertions see only the calls made after it.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Issue 20: local notifications, cancelling by data key, tapped notifications handed to native, ECS settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppRun {

    /**
     * Application-level manager; its shadow keeps every posted notification for posted() to read
     * back.
     */
    private NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The posted notifications, oldest first. */
    private List<Notification> posted() {
        return shadowOf(manager()).getAllNotifications();
    }

    /**
     * Matches on body text. String.valueOf turns a missing EXTRA_TEXT into "null", so equals never
     * throws; returns null when nothing matches.
     */
    private Notification posted(String text) {
        for (Notification n : posted())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return n;
        return null;
    }

    /**
     * Keeps only calls named "PushNotificationService." and cuts the
     * "PushNotificationService.Native" prefix, so a NativeProcessNotification call reads as
     * ProcessNotification(...); an empty log gives "[]".
     */
    private static String calls() {
        List<String> result = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls())
            if (c.name.startsWith("PushNotificationService."))
                result.add(c.toString().substring("PushNotificationService.Native".length()));
        return result.toString();
    }

    /** randomId() is seeded with the clock, which Robolectric holds still: moves it on between posts. */
    private static void tick() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    }

    /** The app in the background: notifications are shown instead of handed over. */
    private void background() {
        // Pause before stop follows the order in which the platform leaves the foreground. The
        // reset drops the calls startApp recorded, so calls() starts empty.
        controller.pause().stop();
        NativeCore.reset();
    }

    @Test
    public void localNotificationsAreScheduledFiredShownAndCancelledWithNoActivity() throws Exception {
        // Only the application context is used and no activity is started, so scheduling, firing
        // and showing all run without one.
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // A null return means success. The empty-text call schedules nothing: two alarms remain
        // and lastid reaches 2, so it does not use up an id either.
        assertNull(PushNotificationService.addLocalNotification(app, "Later", "T", "{\"k\":\"3\"}", "db", now + 60000, 0, null, 0));
        // The channel-name constant as title comes back as "Calls", 30 becomes a 30000 ms alarm
        // interval, beep.mp3 becomes the channel sound and 2 becomes the notification's number.
        assertNull(PushNotificationService.addLocalNotification(app, "Repeat", "NOTIFICATION_CHANNEL_NAME_CALLS", null, "db2", now + 120000, 30, "beep.mp3", 2));
        assertNull(PushNotificationService.addLocalNotification(app, "", "T", null, "db", now + 60000, 0, null, 0));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(2, app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getInt("lastid", 0));

        // The first alarm fires once (interval 0); the second repeats every 30000 ms.
        assertEquals("0 30000", scheduled.get(0).interval + " " + scheduled.get(1).interval);
        // tick() before each firing gives each post a different random id, so both notifications
        // stay posted; idle() runs the queued main-looper work.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            tick();
            alarms.fireAlarm(alarm);
            idle();
        }
        assertEquals(2, posted().size());
        Notification later = posted("Later"), repeat = posted("Repeat");
        assertEquals("T", String.valueOf(later.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("{\"k\":\"3\"}/db", later.extras.getString("data") + "/" + later.extras.getString("base"));
        // No sound was given, so this notification lands on the silent channel.
        assertTrue(later.getChannelId().endsWith("_mobile_channel_silent"));
        assertEquals("Calls", String.valueOf(repeat.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(2, repeat.number);
        // On O and later the sound belongs to the channel, so it is read from there. The URI is
        // the sound-asset provider's authority plus "sounds/" and the file name.
        Uri sound = manager().getNotificationChannel(repeat.getChannelId()).getSound();
        assertEquals("content://com.e1c.mobile.soundasset/sounds/beep.mp3", sound.toString());
        // The provider maps the URI to the asset path sounds/beep.mp3, and opening it fails with
        // that path in the message because no such asset exists.
        try {
            app.getContentResolver().openAssetFileDescriptor(sound, "r");
            fail("no sound assets are shipped");
        } catch (FileNotFoundException e) {
            assertEquals("Cannot open asset: sounds/beep.mp3", e.getMessage());
        }
        // The tap intent carries text, title, base and local=true, which native receives when the
        // user taps.
        Intent tap = shadowOf(later.contentIntent).getSavedIntent();
        assertEquals("Later/T/db/true", tap.getStringExtra("text") + "/" + tap.getStringExtra("title") + "/" + tap.getStringExtra("base") + "/" + tap.getBooleanExtra("local", false));
        // With no activity, neither firing nor showing calls native.
        assertEquals("[]", calls());

        // Cancelling clears every scheduled alarm and resets lastid to 0.
        PushNotificationService.cancelLocalNotifications(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getInt("lastid", 0));
    }

    @Test
    public void pastNotificationGoesToNativeWhenActiveElseIsShown() {
        // With an activity in front, a notification whose time has passed goes straight to native;
        // it is neither scheduled nor shown.
        startApp(null);
        long past = System.currentTimeMillis() - 1000;
        assertNull(PushNotificationService.addLocalNotification(app, "Now", "T1", null, "b1", past, 0, null, 0));
        // Arguments are base, text, title, data (null here), the local flag, and a last flag that
        // is false while the activity is in front.
        assertEquals("[ProcessNotification(\"b1\", \"Now\", \"T1\", null, true, false)]", calls());
        assertEquals(0, posted().size());

        // The same past-due call in the background posts the notification and calls nothing; a
        // null title is accepted.
        background();
        assertNull(PushNotificationService.addLocalNotification(app, "Bg", null, "{\"k\":\"1\"}", "b2", past, 0, "default", 0));
        assertEquals("[]", calls());
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals("Bg/{\"k\":\"1\"}/true", tap.getStringExtra("text") + "/" + tap.getStringExtra("data") + "/" + tap.getBooleanExtra("local", false));
    }

    /** A fired alarm while an activity exists: active → handed over, not shown; in the background → handed over as temporary and shown. */
    @Test
    public void receivedNotificationWithActivity() {
        startApp(null);
        Intent fired = new Intent().putExtra("text", "Hi").putExtra("base", "b").putExtra("title", "T");
        // In the foreground the fired intent is handed over and nothing is posted.
        new LocalNotificationReceiver().onReceive(app, fired);
        assertEquals(0, posted().size());
        background();
        new LocalNotificationReceiver().onReceive(app, fired);
        // Only the "Hi" intent produces ProcessNotification and a posted notification. Its missing
        // data extra arrives as "", and the last flag is true in the background.
        new LocalNotificationReceiver().onReceive(app, new Intent().putExtra("text", "").putExtra("base", "b"));
        assertEquals("[Fake(), ProcessNotification(\"b\", \"Hi\", \"T\", \"\", true, true)]", calls());
        assertEquals(1, posted().size());
    }

    /** The slip mended: when the native probe fails, the shown notification carries the message, and a tap hands it over. */
    @Test
    public void messageSurvivesDeadNativeProbe() {
        startApp(null);
        background();
        // Makes the native probe throw as it would if the library were absent.
        NativeCore.answer("PushNotificationService.NativeFake", a -> {
            throw new UnsatisfiedLinkError("no native");
        });
        // The probe fails, yet the receiver still posts the notification with the message in its
        // tap intent.
        new LocalNotificationReceiver().onReceive(app, new Intent().putExtra("text", "Lost?").putExtra("base", "b").putExtra("data", "{\"k\":\"9\"}"));
        assertEquals("[Fake()]", calls());
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();

        // Brings the activity back and delivers the saved tap. The missing title falls back to the
        // app label.
        NativeCore.reset();
        controller.start().resume();
        controller.newIntent(tap);
        assertTrue(calls(), calls().endsWith("ProcessNotification(\"b\", \"Lost?\", \"" + Utils.getAppLabel(app) + "\", \"{\"k\":\"9\"}\", true, true)]"));
    }

    @Test
    public void cancelNotificationsByDataKey() {
        startApp(null);
        background();
        // Base is "db" plus the data's length. Each {"k":"…"} string is 9 characters long, so
        // {"k":"2"} gets base "db9"; "not json" gets "db8".
        for (String data : new String[] {"{\"k\":\"1\"}", "{\"k\":\"2\"}", "{\"j\":\"2\"}", "not json"}) {
            tick();
            PushNotificationService.showNotification(app, data, "T", null, 0, "db" + data.length(), null, null,
                    PushNotificationService.randomId(), PushNotificationService.ChannelType.Default, data, false);
        }
        assertEquals(4, manager().getActiveNotifications().length);
        // Removes only the notification whose JSON has k equal to "1"; the non-JSON one stays.
        PushNotificationService.cancelNotifications(app, "k", "1");
        assertEquals(3, manager().getActiveNotifications().length);

        // Native answering true means cancel. Once k=1 is gone, only {"k":"2"} still has key k, so
        // one check is made with value "2" and base "db9", and that notification goes.
        NativeCore.answer("PushNotificationService.NativeCheckNotification", a -> true);
        PushNotificationService.cancelNotificationsWithCheck(app, "k");
        assertEquals("[CheckNotification(\"2\", \"db9\")]", calls());
        assertEquals(2, manager().getActiveNotifications().length);
        // A null context cancels nothing.
        PushNotificationService.cancelNotificationsWithCheck(null, "j");
        assertEquals(2, manager().getActiveNotifications().length);
    }

    /** Below Android O a notification with the default sound keeps the full defaults: sound, vibration, lights. */
    @Test
    public void defaultSoundBeforeOreo() {
        // Fakes an SDK below O for this call only; the finally block puts back the level the rest
        // of the run uses.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            PushNotificationService.showNotification(RuntimeEnvironment.getApplication(), "Old", "T", "default", 0, "b", null, null,
                    9, PushNotificationService.ChannelType.Default, null, false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(Notification.DEFAULT_ALL, posted("Old").defaults);
    }

    @Test
    public void tappedNotificationAtLaunchAndOnNewIntent() {
        // local=false marks a pushed notification rather than a local one.
        Intent tapped = new Intent().putExtra("text", "tx").putExtra("base", "b").putExtra("data", "{}").putExtra("local", false);
        startApp(tapped);
        // At launch the tap is stored for native rather than processed, and the missing title
        // becomes "".
        assertTrue(calls(), calls().contains("StoreNotification(\"b\", \"tx\", \"\", \"{}\", false)"));

        NativeCore.reset();
        // A later tap with a local extra is probed and then processed. The intent without one
        // produces only the Fake() probe.
        controller.newIntent(new Intent(tapped).putExtra("title", "T"));
        controller.newIntent(new Intent().putExtra("text", "no local").putExtra("base", "b"));
        assertEquals("[Fake(), ProcessNotification(\"b\", \"tx\", \"T\", \"{}\", false, true), Fake()]", calls());
    }

    @Test
    public void ecsSettingsAreStored() {
        startApp(null);
        // Indices 0–3 each write one preference key; index 7 writes nothing. The TreeMap sorts the
        // keys so the expected string is stable.
        PushNotificationService.setECSSetting(0, true);
        PushNotificationService.setECSSetting(1, false);
        PushNotificationService.setECSSetting(2, true);
        PushNotificationService.setECSSetting(3, true);
        PushNotificationService.setECSSetting(7, false);
        SharedPreferences prefs = app.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        assertEquals("{ecsntfsound=true, ecsntfvibro=false, ecsvideosound=true, ecsvideovibro=true}",
                new java.util.TreeMap<>(prefs.getAll()).toString());
    }
}
