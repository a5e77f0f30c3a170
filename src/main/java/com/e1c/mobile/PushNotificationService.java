/*
 * Posts, schedules and cancels app notifications and passes incoming notification payloads to
 * native code. On Android O and later, channels are created lazily per channel type and sound.
 * Their ids are remapped through the "notifications" shared preferences whenever a channel has to
 * be recreated with new settings. Local notifications either post at once or are scheduled with
 * AlarmManager using request codes taken from a persisted "lastid" counter, which
 * cancelLocalNotifications replays. Payload strings are stored in notification extras on Android M
 * and later, so the cancel methods can find active notifications by a JSON key.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {
    /**
     * Channel kinds. A Default channel's id and sound follow the requested sound name. The two Ecs
     * kinds ignore that name and always use a fixed id and a bundled sound file.
     */
    enum ChannelType {
        Default,
        EcsMessages,
        EcsCalls
    }


    /**
     * Bridges into native code. The Java side only passes strings and flags through. NativeFake is
     * called solely as a probe: if calling it throws, handleIntentNotification treats the native
     * side as unavailable.
     */
    public static native void NativeProcessNotification(String base, String text,
                                          String title, String data, boolean local,
                                          boolean temporary);
    public static native void NativeStoreNotification(String base, String text,
                                               String title, String data, boolean local);
    public static native boolean NativeCheckNotification( String sideId, String base);
    public static native void NativeFake();

    /**
     * Seeds a fresh Random with the clock and scales nextFloat, which lies in [0,1), by
     * Integer.MAX_VALUE. The largest possible product truncates to 2147483520, so after +1 the
     * result is always positive and cannot overflow. Two calls in the same millisecond get the
     * same seed and therefore the same value.
     */
    static int randomId() {
        return (int)(new Random(System.currentTimeMillis()).nextFloat() * Integer.MAX_VALUE) + 1;
    }

    @SuppressLint({"InlinedApi", "ApplySharedPref"})
    private static void createChannels(Context context, NotificationManager notificationManager) {
        // Notification channels exist only from Android O, so earlier versions need no setup here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        var prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        var version = prefs.getFloat("notificationchannelversion",0.0f);

        // Channels are refreshed only when the stored version is below this constant. A fresh
        // install reads 0.0 and refreshes once; later calls skip the loop until the constant is
        // raised.
        float newVersion = 18;

        if (version < newVersion)
        {
            for (ChannelType ct : ChannelType.values()) {
                // Each type is refreshed with the "default" sound name, so for Default this
                // touches only the "1c_mobile_channel_default" channel. Other sound-specific
                // channels are left alone.
                updateChannel(context, notificationManager, ct, "default");
            }

            var editor = prefs.edit();
            editor.putFloat("notificationchannelversion", newVersion);
            // commit writes synchronously, so the version is on disk before any notification is
            // built with these channels.
            editor.commit();
        }
    }

    @SuppressLint("InlinedApi")
    private static NotificationChannel getOrCreateChannel (Context context, NotificationManager notificationManager, ChannelType channelType, String sound) {
        // The lookup goes through getChannelId, so a channel recreated under a suffixed id is
        // still found. If the channel is missing, updateChannel builds it.
        var channel = notificationManager.getNotificationChannel(getChannelId(context, channelType, sound));

        if (channel == null) {
            return updateChannel(context, notificationManager, channelType, sound);
         }

        return channel;
    }

    @SuppressLint("InlinedApi")
    private static NotificationChannel updateChannel (Context context, NotificationManager notificationManager, ChannelType channelType, String sound){
        var preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        var id = getChannelId(context, channelType, sound);

        var channel = notificationManager.getNotificationChannel(id);

        String oldName,newName;
        // This fallback name applies only when no channel exists yet. For Default it then becomes
        // the new channel's name.
        oldName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);

        Uri oldSound=null, newSound=null;
        AudioAttributes oldAudioAttributes = null, newAudioAttributes=null;
        long[] oldVibration=null, newVibration=null;

        if (channel!=null){
            oldName=channel.getName().toString();
            oldSound = channel.getSound();
            oldAudioAttributes = channel.getAudioAttributes();
            oldVibration = channel.getVibrationPattern();
        }


        newSound = getChannelSound(context, channelType,sound);
        if (newSound != null)
           newAudioAttributes= new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        // Messages keep whatever vibration the existing channel has, or null for a new one. Calls
        // always get a fixed ten-step pattern of 500 ms pauses alternating with 1000 ms buzzes.
        // Default keeps both the old name and the old vibration.
        if (channelType == ChannelType.EcsMessages){
            newName=context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
            newVibration=oldVibration;
        }
        else if (channelType == ChannelType.EcsCalls) {
            newName=context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
            newVibration=new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
        }
        else {
            newName=oldName;
            newVibration=oldVibration;
        }

        if (channel==null) {
            channel = buildChannel(id, newName, newSound, newAudioAttributes, newVibration);
            notificationManager.createNotificationChannel(channel);
        }
        else {
            var changed = !Objects.equals(oldName, newName);

            // For the Ecs kinds the sound URI is fixed, so only name and vibration can trigger a
            // rebuild. For Default, a different sound or different attributes also count. The
            // non-short-circuit | evaluates every comparison.
            if (channelType != ChannelType.EcsMessages && channelType != ChannelType.EcsCalls) {
                changed = changed | !Objects.equals(oldSound, newSound) | !Objects.equals(oldAudioAttributes, newAudioAttributes);
            }

            changed = changed | !Arrays.equals(oldVibration, newVibration);


            if (changed){
                notificationManager.deleteNotificationChannel(id);

                // The preference key is the base id, not the current suffixed id. So for example
                // "1c_mobile_channel_default" maps to "1c_mobile_channel_default_v_12345", and
                // getChannelId returns that mapped id from then on.
                var oldId = buildChannelId(channelType, sound);
                var newId = oldId+ "_v_" + randomId();
                var editor = preferences.edit();
                editor.putString(oldId, newId);
                editor.apply();
                channel = buildChannel(newId, newName, newSound, newAudioAttributes, newVibration);
                notificationManager.createNotificationChannel(channel);
            }
        }

        return channel;
    }

    @SuppressLint("InlinedApi")
    private static NotificationChannel buildChannel (String id, String name, Uri sound, AudioAttributes audioAttributes, long[] vibrationPattern){
        var channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
        );

        // Ensures a non-null sound always has notification-usage attributes, even if the caller
        // passed none.
        if (sound != null && audioAttributes == null){
            audioAttributes= new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }

        channel.setSound(sound, audioAttributes);

        if (vibrationPattern != null)
            channel.setVibrationPattern(vibrationPattern);

        channel.enableVibration(true);
        return channel;
    }

    /**
     * Looks drawables up by name at runtime. getIdentifier returns 0 when the package has no such
     * resource. The large icon is then simply not set, while the small icon falls back to
     * R.drawable.icon.
     */
    public static void applyIcons(Context context, Notification.Builder builder)
    {
        var iconId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (iconId!=0) {
            Bitmap largeIcon= BitmapFactory.decodeResource(context.getResources(), iconId);
            builder.setLargeIcon(largeIcon);
        }

        iconId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        if (iconId!=0)
            builder.setSmallIcon(iconId);
        else
            builder.setSmallIcon(R.drawable.icon);
    }

    /**
     * Maps a channel type and sound name to a URI. Ecs kinds always point at a bundled file under
     * the package's ".soundasset" content authority. For Default, a null name means silence,
     * "default" means the system notification sound, and any other name is a file under "sounds/".
     */
    private static Uri getChannelSound (Context context, ChannelType channelType, String sound) {
        Uri soundURI = null;

        if (channelType == ChannelType.EcsMessages)
            soundURI = Uri.parse("content://" + context.getPackageName()
                    + ".soundasset/platform_sounds/newMessage.wav.mp3");
        else if (channelType == ChannelType.EcsCalls){
            soundURI = Uri.parse("content://" + context.getPackageName()
                    + ".soundasset/platform_sounds/ringin.wav.mp3");
        } else {
            if (sound == null){
                soundURI = null;
            }
            else if (sound.compareTo("default")==0)
                soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else
                soundURI = Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + sound);
        }

        return soundURI;
    }

    /**
     * Returns the id stored under the base id in preferences if updateChannel ever recreated that
     * channel, otherwise the base id itself.
     */
    private static String getChannelId (Context context, ChannelType channelType, String sound) {
        var preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        var id = buildChannelId(channelType, sound);

        var newId = preferences.getString(id, null);
        if (newId == null)
            newId =id;

        return newId;
    }

    /**
     * Builds the base id from the lower-cased enum name. For example, EcsCalls gives
     * "1c_mobile_channel_ecscalls" and Default with "default" gives "1c_mobile_channel_default".
     * Default with "bell.mp3" gives "1c_mobile_channel_default_bell.mp3", and Default with null
     * gives "1c_mobile_channel_silent" whatever the type name.
     */
    private static String buildChannelId(ChannelType channelType, String sound){
        String channelId;
        String id = "1c_mobile_channel_" + channelType.toString().toLowerCase();

        if (channelType == ChannelType.EcsMessages || channelType == ChannelType.EcsCalls){
            channelId=id;
        } else {
            if (sound == null)
                channelId = "1c_mobile_channel_silent";
            else if (sound.compareTo("default")==0)
                channelId = id;
            else
                channelId = id + "_"+ sound;
        }
        return channelId;
    }


    @SuppressLint("InlinedApi")
    static void showNotification (Context context, String text, String title, String sound, int badge,
                                  String base, PendingIntent contentIntent, PendingIntent deleteIntent,
                                  int id, ChannelType channelType, String data, boolean needWakeup){

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs before the channel lookup so a pending version refresh is applied first.
            createChannels(context, notificationManager);

            var channel = getOrCreateChannel(context, notificationManager, channelType, sound);

            builder = new Notification.Builder(context, channel.getId());
        } else {
            builder = new Notification.Builder(context);

            // Before O, an empty or null sound leaves the priority at its default. Only a named
            // sound raises it to PRIORITY_HIGH.
            if (sound!=null && sound.isEmpty() == false) {
                if (sound.compareTo("default") == 0)
                    builder.setDefaults(Notification.DEFAULT_ALL);
                else
                    builder.setSound(getChannelSound(context, channelType, sound));

                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            // The default sound keeps the full defaults set above.
            int defaults = "default".equals(sound) ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS;

            if (needWakeup)
                defaults |= Notification.DEFAULT_VIBRATE;

            // This call replaces any defaults set above. For a custom sound only DEFAULT_LIGHTS
            // (plus vibrate on wakeup) is applied, so the explicit sound set earlier stays in
            // effect.
            builder.setDefaults(defaults);
        }

        // BigTextStyle lets long text expand; the same text is also the collapsed content text and
        // the ticker.
        Notification.BigTextStyle style =new Notification.BigTextStyle();

        applyIcons(context, builder);

        if (title != null)
        {
            style.setBigContentTitle(title);
            builder.setContentTitle(title);
        }

        style.bigText(text);
        builder.setContentText(text);

        if (contentIntent != null)
            builder.setContentIntent(contentIntent);


        if (deleteIntent!=null)
            builder.setDeleteIntent(deleteIntent);

        // A zero or negative badge leaves the count unset.
        if (badge>0)
            builder.setNumber(badge);

        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setTicker(text);
        builder.setShowWhen(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // These extras are what cancelNotifications and cancelNotificationsWithCheck later
            // read. On versions below M they are not attached, and those methods do nothing there.
            Bundle extras = new Bundle();
            if (data != null && data.isEmpty() == false)
                extras.putString("data", data);
            if (base != null)
                extras.putString("base", base);

            builder.setExtras(extras);

            try{
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                // Cancel the oldest notifications so that at most 48 stay active
                for(int i=0; i < (notifications.length)-48; i++){
                    // Trims active notifications before posting. With 50 active, the loop runs for
                    // i = 0 and 1 and cancels entries 0 and 1 of the array the manager returned.
                    // Any failure is ignored so the new notification is still posted.
                    notificationManager.cancel(notifications[i].getTag(), notifications[i].getId());
                }
            }
            catch (Exception e){}
        }

        notificationManager.notify(id, builder.build());

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock times out by itself after 5000 ms, keeping the CPU awake
            // briefly after posting. Failures here do not affect the posted notification.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wl.acquire(5000);
        }
        catch (Exception e) {}
    }

    /**
     * Hands an intent's notification payload to native storage. It does nothing unless there are
     * non-empty extras, a non-empty "text" and a "local" entry. Missing title, base and data are
     * passed as empty strings.
     */
    static void storeIntentNotification(Intent intent)
    {
        if (intent == null)
            return;

        var bundle = intent.getExtras();

        if (bundle == null || bundle.isEmpty())
            return;

        var text = bundle.getString("text");

        if (text==null || text.isEmpty())
            return;

        var title = bundle.getString("title","");
        var base = bundle.getString("base","");
        var data = bundle.getString("data","");
        var local = bundle.get("local");

        if (local == null)
        {
            return;
        }

        NativeStoreNotification(base, text, title, data, bundle.getBoolean("local"));
    }

    /**
     * Same checks as storeIntentNotification, except that an empty bundle is not rejected up
     * front; it fails the text check instead. The payload goes to NativeProcessNotification with
     * temporary set to true.
     */
    static void processIntentNotification(Intent intent)
    {
        if (intent == null)
            return;

        var bundle = intent.getExtras();

        if (bundle == null)
            return;

        var text = bundle.getString("text");

        if (text==null || text.isEmpty())
            return;

        var title = bundle.getString("title","");
        var base = bundle.getString("base","");
        var data = bundle.getString("data","");
        var local = bundle.get("local");

        if (local == null)
        {
            return;
        }

        NativeProcessNotification(base, text, title, data, bundle.getBoolean("local"), true);
    }

    /**
     * Turns an incoming notification bundle into either a direct native call or a posted
     * notification. If the app's activity is active and native code responds, the payload is
     * delivered natively and nothing is posted. Otherwise a notification is shown whose tap
     * reopens App.
     */
    static void  handleIntentNotification(Context context, Intent intent){
        Bundle bundle = intent.getExtras();

        if (bundle==null || bundle.isEmpty())
            return;

        var text = bundle.getString("text");

        if (text==null || text.isEmpty())
            return;

        var base = bundle.getString("base","");
        // The title defaults to the app label. If the title matches the name of a string resource,
        // it is replaced by that resource's text.
        var title = bundle.getString("title", Utils.getAppLabel(context));

        var packageTitle = getStringResource(context, title);
        if (packageTitle != null)
            title = packageTitle;

        var data = bundle.getString("data","");
        var sound = bundle.getString("sound");
        var badge = bundle.getInt("badge",0);

        // Used both as the notification id and as the PendingIntent request code, so each call
        // gets its own tap intent.
        var id = randomId();

        Activity activity = App.sActivity;

        int piFlag = 0;
        Intent intentactivity = null;

        if (activity != null) {
            // An inactive activity makes the message temporary. A failing NativeFake also forces
            // temporary, because native code cannot receive it.
            var temporary = App.sActivity.active==false;

            var alive = true;
            try{
                NativeFake();
            }
            catch (Throwable e){
                alive=false;
                temporary=true;
            }

            if (alive)
                NativeProcessNotification(base, text, title, data, true, temporary);

            // Active activity with working native code: the message is already handled, so no
            // notification is posted.
            if (!temporary)
                return;

            // Extras are attached only when the native side did not receive the message, so a tap
            // hands it over as in the no-activity case below.
            intentactivity = new Intent(context, App.class);
            intentactivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (!alive)
                intentactivity.putExtra("text", text).putExtra("title", title).putExtra("base", base).putExtra("data", data).putExtra("local", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }

        }
        else{
            // With no activity, the payload rides in the tap intent's extras with local set to
            // true. This matches what storeIntentNotification and processIntentNotification
            // require.
            intentactivity = new Intent(context, App.class);
            intentactivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentactivity.putExtra("text", text);
            intentactivity.putExtra("title", title);
            intentactivity.putExtra("base", base);
            intentactivity.putExtra("data", data);
            intentactivity.putExtra("local", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
        }

        showNotification(context, text, title, sound, badge, base,
                PendingIntent.getActivity(context, id,intentactivity, piFlag),
                null, id, ChannelType.Default, data, true);
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void setECSSetting(int setting, boolean value ){
        // Requires App.sActivity to be set. Settings 0 to 3 map to four boolean keys; any other
        // value writes nothing, though commit still runs.
        var editor = App.sActivity.getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();

        switch (setting) {
            case 0:
                editor.putBoolean("ecsntfsound", value);
                break;
            case 1:
                editor.putBoolean("ecsntfvibro", value);
                break;
            case 2:
                editor.putBoolean("ecsvideosound", value);
                break;
            case 3:
                editor.putBoolean("ecsvideovibro", value);
        }

        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static String addLocalNotification(Context context, String text, String title,
                                              String data, String base, long calltime,
                                              long period, String sound, int badge) {

        if (context == null || text == null || text.isEmpty() || base == null || base.isEmpty())
            return null;

        try {
            var id = randomId();

            var currenttime = Calendar.getInstance().getTimeInMillis();

            var prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

            // The counter is incremented and committed before use, so each call gets a new request
            // code starting at 1. cancelLocalNotifications relies on it to rebuild every scheduled
            // PendingIntent.
            var intentid = prefs.getInt("lastid", 0);

            var editor = prefs.edit();
            editor.putInt("lastid", ++intentid);
            editor.commit();

            if (calltime>currenttime)
            {
                Intent intent = new Intent(context, LocalNotificationReceiver.class);
                intent.putExtra("text", text);
                intent.putExtra("base", base);
                if (data != null && data.isEmpty() == false)
                    intent.putExtra("data", data);
                if (title != null && title.isEmpty() == false)
                    intent.putExtra("title", title);

                intent.putExtra("sound", sound);
                intent.putExtra("badge", badge);


                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE ;
                }

                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, intentid, intent,
                        flags);

                AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                assert alarms != null;

                if (period>0)
                    alarms.setRepeating(AlarmManager.RTC_WAKEUP, calltime, period*1000, alarmIntent);
                else
                    alarms.set(AlarmManager.RTC_WAKEUP, calltime, alarmIntent);
            }
            else   {
                // A due or past calltime with an active activity goes straight to native code with
                // temporary false. Otherwise a notification is posted whose tap intent carries the
                // payload and local set to true.
                if (App.sActivity.active){
                    NativeProcessNotification(base, text, title, data, true, false);
                }
                else {
                    Intent intentactivity = new Intent(context, App.class);
                    intentactivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intentactivity.putExtra("local",true);
                    intentactivity.putExtra("text", text);
                    intentactivity.putExtra("base", base);
                    if (data != null && data.isEmpty() == false)
                        intentactivity.putExtra("data", data);
                    if (title != null && title.isEmpty() == false)
                        intentactivity.putExtra("title", title);

                    intentactivity.putExtra("sound", sound);
                    intentactivity.putExtra("badge", badge);

                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;


                    showNotification(context, text, title, sound, badge,
                            base, PendingIntent.getActivity(context, intentid, intentactivity ,flags),
                            null, id, ChannelType.Default, data, true);
                }
            }
        }
        catch (Exception e)
        {
            return e.getLocalizedMessage();
        }

        return null;
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(Context context){
        if (context == null)
            return;

        // Cancels every alarm that addLocalNotification could have scheduled. It recreates
        // broadcast PendingIntents for request codes 0 through the stored lastid. For example,
        // lastid 3 gives codes 0, 1, 2 and 3. Extras are ignored when PendingIntents are matched,
        // so a bare intent to the same receiver matches.
        var prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        var intentid = prefs.getInt("lastid", 0);

        var editor = prefs.edit();
        editor.remove("lastid");
        // The counter is removed, so the next addLocalNotification starts again from request code
        // 1.
        editor.commit();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarms != null;

        Intent intent = new Intent(context, LocalNotificationReceiver.class);

        for (int i=0; i<=intentid; ++i){
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent,
                    flags);

            alarms.cancel(alarmIntent);

            // With FLAG_UPDATE_CURRENT, getBroadcast creates an intent for codes that had none.
            // Cancelling it as well leaves no PendingIntent behind for any code in the range.
            alarmIntent.cancel();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotifications(Context context, String key, String id){
        if (context == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            for (var nt : notifications) {
                var data = nt.getNotification().extras.getString("data");
                if (data==null)
                    continue;

                try {
                    var dataObject = new JSONObject(data);
                    if (dataObject.has(key) && dataObject.getString(key).equals(id)) {
                        notificationManager.cancel(nt.getId());
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotificationsWithCheck(Context context, String key){
        if (context == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            for (var nt : notifications) {
                var extras = nt.getNotification().extras;

                var data = extras.getString("data");
                var base = extras.getString("base", "");

                if (data==null)
                    continue;

                try {
                    var dataObject = new JSONObject(data);
                    if (dataObject.has(key) && NativeCheckNotification(dataObject.getString(key), base)) {
                        notificationManager.cancel(nt.getId());
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Returns null for a null context or name, or when the package has no string resource by that
     * name, since getIdentifier then returns 0.
     */
    private static String getStringResource(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }

        var resId = context.getResources().getIdentifier(name, "string", context.getPackageName());

        if (resId == 0) {
            return null;
        }

        return context.getString(resId);
    }
}
