/*
 * Bridges native code to Android telephony, with static helpers and per-instance listeners. The
 * static helpers dial a number, send an SMS through a chooser intent or SmsManager, and write
 * attachment bytes to a file. Each instance owns up to three broadcast receivers that forward
 * incoming SMS and call state changes to native through nativeHandle. Calls are kept as CallEvent
 * entries in the static callEvents list. The phone-state receiver creates and moves them between
 * states, and a one-second poll on the main looper checks the call log to detect calls whose end
 * broadcast carried no number. When SMS go to several recipients, each send after the first is
 * started by the SMS_SENT receiver, so registerSMSOutListener must already be active.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

class TelephonyToolsImpl {

    /**
     * Each constructed instance is added here, and unregisterReceivers removes it once its
     * nativeHandle is cleared; unregisterAll walks this list.
     */
    private static Vector<TelephonyToolsImpl> instances = new Vector<TelephonyToolsImpl>();

    /**
     * State codes set by this class: 0 for a ringing incoming call, 1 after it is answered, 2 for
     * an outgoing call. When a call ends, 0 and 1 become 3 and 2 becomes 4.
     */
    public class CallEvent{
        final TelephonyToolsImpl owner;
        public String number;
        public long startTime;
        public long endTime;
        public int state;
        public int type;
        /**
         * A nonzero value means the event still reports to native. finish(true) zeroes it, after
         * which notifyNative and DelayedStateUpdate do nothing.
         */
        private long nativePtr = 0;

        /**
         * startTime and endTime both begin at the event time. endTime later moves to the answer or
         * end time, while startTime stays fixed and is what queryCallDuration matches against call
         * log dates.
         */
        public CallEvent(long nativePtr, String number, long time, int state, int type){
            this.owner = TelephonyToolsImpl.this;
            this.number = number;
            this.startTime = time;
            this.endTime = time;
            this.state = state;
            this.type = type;
            this.nativePtr = nativePtr;
        }

        public void notifyNative(){
            if(nativePtr!=0){
                // endTime is sent as the time, so native receives the moment of the latest
                // transition rather than the call start.
                NativePhoneStateChanged(nativePtr, number, endTime, state, type);
            }
        }

        /**
         * Reports the current state first. When remove is true it then drops the event from the
         * shared list and clears nativePtr, so isActive becomes false.
         */
        public void finish(boolean remove){
            notifyNative();
            if(remove)callEvents.remove(this);
            if(remove){
                nativePtr = 0;
            }
        }

        public void scheduleDelayedUpdate(int ms){
            // A Handler created without a looper binds to the calling thread's looper; here the
            // caller is the call-state receiver, which runs on the main thread.
            Handler handler = new Handler();
            handler.postDelayed(owner.new DelayedStateUpdate(this), ms);
        }

        public boolean isActive(){
            return nativePtr != 0;
        }
    }

    /**
     * Static, so events from every instance are polled together, and unregisterCallStateListeners
     * on any instance clears all of them.
     */
    private static ArrayList<CallEvent> callEvents = new ArrayList<CallEvent>();
    private long nativeHandle = 0;

    static void unregisterAll()
    {
        // Iterates from the end because unregisterReceivers removes the instance from the vector;
        // a forward loop would skip the element that shifts into the removed slot.
        for (int i = instances.size()-1; i>=0; i--)
        {
            instances.get(i).unregisterReceivers();
        }
    }
    
    @Keep
    TelephonyToolsImpl(long nativeHandle)
    {
        this.nativeHandle = nativeHandle;
        instances.add(this);
    }

    private native static void NativeOnSmsReceive(long nativeHandle, String fromNumber, String text, long utcTime);
    private native static void NativePhoneStateChanged(long nativeHandle, String number, long utcTime, int callState, int type);

    private BroadcastReceiver smsSentReceiver;
    private void unregisterSMSOutListener() {
        if (smsSentReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered. That exception is
                // swallowed and the field is cleared anyway, so a later registration starts fresh.
                App.sActivity.unregisterReceiver(smsSentReceiver);
            }
            catch(Exception e) { }
            smsSentReceiver = null;
        }
    }

    private BroadcastReceiver smsReceiveReceiver;
    private BroadcastReceiver callStateReceiver;
    
    private Handler handler;
    private Runnable pollTask;

    {
        // Each tick asks the call log about every tracked call, in list order. The first call with
        // a matching log entry is treated as ended at the current time. The loop stops there,
        // because onCallEnded removes that event from callEvents and continuing the iteration
        // would throw ConcurrentModificationException. The task then reschedules itself
        // unconditionally, and it stops only when unregisterCallStateListeners removes the
        // handler's callbacks.
        pollTask = new Runnable() {
            @Override
            public void run() {
                for (CallEvent ci : callEvents) {
                    int duration = queryCallDuration(ci.number, ci.startTime);
                    if (duration != -1) {
                        ci.endTime = new Date().getTime();
                        onCallEnded(ci);
                        break;
                    }
                }
                handler.postDelayed(this, 1000); // Опрашиваем каждую секунду
            }
        };
    }

    /**
     * Returns the DURATION of the newest call log entry for the number, or -1 in three cases: the
     * cursor is null, there is no row, or the entry's DATE differs from startTime by more than 400
     * ms. Example: with startTime 10000, an entry dated 10300 is accepted, while one dated 10500
     * gives -1.
     */
    private int queryCallDuration(String number, long startTime) {
        String[] projection = new String[]{
                android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls.DURATION
        };

        Cursor cursor;
        // On Android R and later, the selection, a descending DATE sort and a one-row limit are
        // passed as query-argument Bundle keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle args = new Bundle();
            args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, android.provider.CallLog.Calls.NUMBER + "=?");
            args.putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{number});
            args.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{android.provider.CallLog.Calls.DATE});
            args.putInt(android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION, android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            args.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, 1);

            cursor = App.sActivity.getContentResolver().query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    projection,
                    args,
                    null
            );
        } else {
            // On older versions the limit is appended to the sort order string. On devices whose
            // manufacturer string contains "samsung" or "Samsung", an extra logtype condition
            // narrows the rows.
            String selection = "(" + android.provider.CallLog.Calls.NUMBER + "=?)";
            if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) {
                selection += " AND logtype='100'";
            }
            cursor = App.sActivity.getContentResolver().query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    projection,
                    selection,
                    new String[]{String.valueOf(number)},
                    android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1"
            );
        }

        int duration = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long callDate = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
                duration = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));

                // Проверяем, что запись соответствует времени начала вызова
                if (Math.abs(callDate - startTime) > 400) {
                    duration = -1;
                }
            }
            cursor.close();
        }

        return duration;
    }

    @Keep
    public static boolean supportTelephony() {
        Activity activity = App.sActivity;
        if (activity != null) {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return (manager != null) && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return false;
    }

    @Keep
    public static void dialNumber(String phoneNumber, boolean isImmediate) {
        if (TelephonyToolsImpl.supportTelephony()) {
            // With isImmediate true, ACTION_CALL places the call directly; with false, ACTION_DIAL
            // only opens the dialer with the number filled in.
            Intent intent = new Intent((isImmediate ? Intent.ACTION_CALL : Intent.ACTION_DIAL));
            // encodedPath inserts the number as given, without percent-encoding it.
            intent.setData(new Uri.Builder().scheme("tel").encodedPath(phoneNumber).build());
            App.sActivity.startActivity(intent);
        }
    }

    /**
     * Отправка SMS-сообщения
     * @param message - текст
     * @param destinationNumbers - список телефонных номеров получателей
     * @param attachmentsData - массив вида [путь, тип, путь, тип], где путь - полный путь к файлу вложения, а тип - строка MIME-типа.
     *                          Если в этом массиве несколько пар путь-тип, SMS может быть отправлена через встроенное приложение отправки SMS.
     * @param sendViaIntent - true - отправка будет сделана через диалог стандартного радактора SMS, false - с помощью системных методов
     *                        (в этом случае параметр attachmentsData не работает)
     */
    @Keep
    public static boolean sendMessage(String[] destinationNumbers, String message, String attachmentsData[], boolean sendViaIntent) {
        boolean attachmentsPassed = ((attachmentsData != null) && (attachmentsData.length != 0));
        if (sendViaIntent) {
            // Numbers are joined with ";" and no trailing separator; for example, {"111","222"}
            // gives "111;222".
            String numbers = "";
            for (int n = 0; n < destinationNumbers.length; n++) {
                numbers += destinationNumbers[n];
                if (n != destinationNumbers.length - 1) {
                    numbers += ";";
                }
            }
            Intent smsIntent;
            if (attachmentsPassed) {
                smsIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                smsIntent.putExtra("address", numbers);
                smsIntent.putExtra("sms_body", message);
                ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
                // attachmentsData is read as path/type pairs, and an odd trailing element is
                // dropped by the length/2 bound. Only files that exist and are readable are
                // attached. setType runs once per attached file, so the MIME type of the last
                // readable pair wins.
                for (int i = 0; i < (attachmentsData.length / 2); i++) {
                    String attPath = attachmentsData[i * 2];
                    if (attPath != null) {
                        File attFile = new File(attPath);
                        if (attFile.exists() && attFile.canRead()) {
                            attachmentUris.add(ExFileProvider.getUriForPath(App.sActivity, attFile.getAbsolutePath()));
                            String attType = attachmentsData[i * 2 + 1];
                            smsIntent.setType(attType);
                        }
                    }
                }
                smsIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);
            }
            else {
                smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
                smsIntent.putExtra("sms_body", message);
            }
            // If no activity can handle the intent, the exception is only logged and true is still
            // returned; true here means only that the intent was built.
            Intent chooserIntent = Intent.createChooser(smsIntent, null);
            try {
                App.sActivity.startActivity(chooserIntent);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        else {
            // The direct path sends to index 0 only, and the remaining recipients are chained
            // through SMS_SENT. With an empty array, numbers[0] throws inside sendSmsPart, which
            // then returns false.
            return TelephonyToolsImpl.sendSmsPart(destinationNumbers, message, 0);
        }
    }

    /**
     * Splits msg into parts and sends them to numbers[currentNum]. For every recipient except the
     * last, a sent PendingIntent carrying currentNum+1 is attached, so the SMS_SENT receiver
     * continues with the next number. The last recipient is sent without callbacks. Any Throwable
     * makes the method return false.
     */
    public static boolean sendSmsPart(String[] numbers, String msg, int currentNum) {
        try {
            SmsManager sms = SmsManager.getDefault();
            ArrayList<String> parts = sms.divideMessage(msg);
            if (currentNum != numbers.length-1) {
                Intent intent = new Intent("SMS_SENT");
                intent.setPackage(App.sActivity.getPackageName());
                intent.putExtra("SMS_NUMBERS", numbers);
                intent.putExtra("SMS_TEXT", msg);
                intent.putExtra("SMS_INDEX", currentNum+1);
                // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces
                // its extras at each step of the chain. FLAG_IMMUTABLE is added from M onward,
                // where the flag exists.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(App.sActivity, 0, intent, flags);
                ArrayList<PendingIntent> pendingIntents = new ArrayList <>();
                // Only the final part carries the PendingIntent, so the chain advances once per
                // recipient; for example, 3 parts give [null, null, pendingIntent].
                for (int i = 0; i<parts.size(); i++) {
                    if (i != parts.size()-1) {
                        pendingIntents.add(null);
                    }
                    else {
                        pendingIntents.add(pendingIntent);
                    }
                }
                sms.sendMultipartTextMessage(numbers[currentNum], null, parts, pendingIntents, null);
            }
            else {
                sms.sendMultipartTextMessage(numbers[currentNum], null, parts, null, null);
            }
            return true;
        }
        catch(Throwable e) {
            return false;
        }
    }

    @Keep
    public static String createFileFromBinaryData(byte binaryData[], String fileType) {
        try {
            String path = Utils.getExchangeDirectory() + "/attachments/";
            File directory = new File(path);
            // Creates any missing folders; a folder that already exists is left as is.
            directory.mkdirs();
            // Example: type "image/png" at time 1000 gives a file named 1000.png; an unknown type
            // gives just 1000.
            path += new Date().getTime();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
            if ((extension != null) && (!extension.isEmpty())) {
                path += ("." + extension);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(binaryData);
            }
            return file.getAbsolutePath();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears down all three listener groups and then clears nativeHandle, which also stops the SMS
     * receiver from forwarding. The nativeHandle check ensures that repeated calls remove the
     * instance from the list only once.
     */
    @Keep void unregisterReceivers()
    {
        unregisterSMSOutListener();
        unregisterSMSReceiveListener();
        unregisterCallStateListeners();

        if (nativeHandle != 0)
        {
            nativeHandle = 0;
            instances.remove(this);
        }
    }

    /**
     * Does nothing if the receiver already exists. The receiver continues a multi-recipient send
     * only on RESULT_OK, so any failed send stops the chain for the remaining numbers without
     * reporting it.
     */
    @Keep void registerSMSOutListener()
    {
        if (smsSentReceiver == null) {
            smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            String action = intent.getAction();
                            if ("SMS_SENT".equals(action)) {
                                String currentNumbers[] = intent.getStringArrayExtra("SMS_NUMBERS");
                                String currentMsg = intent.getStringExtra("SMS_TEXT");
                                int currentSmsIndex = intent.getIntExtra("SMS_INDEX", 0);
                                sendSmsPart(currentNumbers, currentMsg, currentSmsIndex);
                            }
                            break;
                    }
                }
            };

            IntentFilter filter = new IntentFilter("SMS_SENT");
            filter.setPriority(999);
            // From TIRAMISU onward the receiver is registered as not exported; the broadcast it
            // waits for is addressed to this package through setPackage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                App.sActivity.registerReceiver(smsSentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                App.sActivity.registerReceiver(smsSentReceiver, filter);
            }
        }
    }

    /**
     * Does nothing if the receiver already exists. The receiver joins all PDUs of one broadcast
     * into a single text and takes the sender from the first PDU. It stamps the text with the
     * receive time, not the message's own timestamp, and forwards it only while nativeHandle is
     * nonzero.
     */
    @Keep void registerSMSReceiveListener()
    {
        if (smsReceiveReceiver == null) {
            smsReceiveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(!supportTelephony())
                        return;
                    Bundle smsBundle = intent.getExtras();
                    if (smsBundle != null) {
                        Object pdus[] = (Object[]) smsBundle.get("pdus");
                        if ((pdus == null) || (pdus.length == 0)) {
                            return;
                        }
                        // A long message arrives as several PDUs in one broadcast, so the bodies
                        // are concatenated in order.
                        SmsMessage messages[] = new SmsMessage[pdus.length];
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; i < pdus.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            text.append(messages[i].getMessageBody());
                        }
                        String fromNumber = messages[0].getOriginatingAddress();
                        final String msg = text.toString();

                        if (nativeHandle != 0)
                        {
                            long utcTime = new Date().getTime();
                            NativeOnSmsReceive(nativeHandle, fromNumber, msg, utcTime);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(999);
            App.sActivity.registerReceiver(smsReceiveReceiver, filter);
        }
    }

    @Keep void unregisterSMSReceiveListener() {
        if (smsReceiveReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(smsReceiveReceiver);
            }
            catch(Exception e) { }
            smsReceiveReceiver = null;
        }
    }

    /**
     * Registers a receiver for outgoing-call and phone-state broadcasts and starts the one-second
     * poll on the main looper. Each step is guarded separately, so repeated calls neither register
     * twice nor start a second poll.
     */
    @Keep void registerCallStateListeners()
    {
        Activity activity = App.sActivity;

        if(callStateReceiver == null) {
            callStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long now = new Date().getTime();

                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();
                    if (action != null && bundle != null) {
                        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                            String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
                            // An outgoing call always creates a new event with state 2 and reports
                            // it at once. Unlike the ringing case, it does not check for
                            // duplicates.
                            CallEvent event = new CallEvent(nativeHandle, number, now, 2, CallLogImpl.convertCallType(CallLog.Calls.OUTGOING_TYPE));
                            callEvents.add(event);
                            event.notifyNative();
                        } else if (supportTelephony() && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                            String number;
                            if (state != null) {
                                // Ringing creates one event per number; further RINGING broadcasts
                                // for a number already tracked are ignored.
                                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                    number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                                    if (number != null && !number.isEmpty()) {
                                        boolean exists = false;
                                        for (CallEvent ci : callEvents) {
                                            if (ci.number.equals(number)) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            CallEvent event = new CallEvent(nativeHandle, number, now, 0, CallLogImpl.convertCallType(CallLog.Calls.INCOMING_TYPE));
                                            callEvents.add(event);
                                            event.notifyNative();
                                        }
                                    }
                                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                    // Without a number, the first event in state 0 is taken as
                                    // answered. With a number, the first state-0 event for that
                                    // number is used. Outgoing events never match, so they stay at
                                    // state 2.
                                    number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                                    if (number == null || number.isEmpty()) {
                                        for (CallEvent ci : callEvents) {
                                            if (ci.state == 0) {
                                                onCallAnswered(ci, now);
                                                break;
                                            }
                                        }
                                    } else {
                                        for (CallEvent ci : callEvents) {
                                            if (ci.number.equals(number) && ci.state == 0) {
                                                onCallAnswered(ci, now);
                                                break;
                                            }
                                        }
                                    }
                                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                    // IDLE with a number ends the first event for that number.
                                    // IDLE without a number does nothing here, leaving the end to
                                    // pollTask's call log check.
                                    number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                                    if (number != null && !number.isEmpty()) {
                                        for (CallEvent ci : callEvents) {
                                            if (ci.number.equals(number)) {
                                                ci.endTime = now;
                                                onCallEnded(ci);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };


        IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.setPriority(999);
        activity.registerReceiver(callStateReceiver, filter);
        }
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper());
            // The first poll runs one second after registration.
            handler.postDelayed(pollTask, 1000); // Запускаем опрос раз в секунду
        }
    }

    /**
     * Besides removing the receiver, this stops the poll and clears the shared list, dropping
     * tracked events without notifying native.
     */
    @Keep void unregisterCallStateListeners() {
        if (callStateReceiver != null) {
            try {
                App.sActivity.unregisterReceiver(callStateReceiver);
            }
            catch(Exception e) { }
            callStateReceiver = null;
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        callEvents.clear();
    }


    /**
     * Sets endTime to the answer time. When more than one call is tracked, the switch to state 1
     * is deferred by 200 ms through DelayedStateUpdate, which skips the update if the event has
     * ended in the meantime. Otherwise state 1 is reported once, and an event already in state 1
     * is not reported again.
     */
    public void onCallAnswered(CallEvent event, long time){
        event.endTime = time;
        if(callEvents.size() > 1){ // Several calls at once: switch to the active state after a delay
            event.scheduleDelayedUpdate(200);
            return;
        }
        if(event.state == 1)return;
        event.state = 1;
        event.notifyNative();
    }

    /**
     * Maps the final state, for example: a call still ringing (0) becomes 3 and its type becomes
     * missed; an answered call (1) becomes 3; an outgoing call (2) becomes 4. Any other state is
     * left as is. finish(true) then notifies native and removes the event.
     */
    public void onCallEnded(CallEvent event){
        if(event.state == 0){
            event.state = 3;
            event.type = CallLogImpl.convertCallType(CallLog.Calls.MISSED_TYPE);
        } else if(event.state == 1){
            event.state = 3;
        }else if(event.state == 2){
            event.state = 4;
        }
        event.finish(true);
    }

    /**
     * Performs a deferred switch to the answered state. It does nothing if finish(true) has
     * already cleared nativePtr, and it drops its event reference after running.
     */
    private class DelayedStateUpdate implements Runnable{

        private CallEvent event;

        DelayedStateUpdate(CallEvent event){
            this.event = event;
        }

        @Override
        public void run() {
            if(event.isActive()){
                if(event.state == 1)return;
                event.state = 1;
                event.notifyNative();
            }
            event = null;
        }
    }
}
