/*
 * Tests the call log, SMS, MMS, telephony and mail helpers. Stub providers are registered for the
 * call_log, sms and mms authorities. Tests insert rows through the app's resolver, run an Impl
 * query with a result handle, and compare the addRecordToResult, addMMSRecord or addMMSAttachment
 * calls NativeCore recorded. Telephony tests drive broadcasts and Robolectric shadows. Listener
 * registrations are undone and the default zone restored after each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import nativecore.NativeCore;
import providers.StubCallLogProvider;
import providers.StubSmsProvider;
import telephony.StubSmsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Issue 17: call log, SMS and MMS, telephony and mail, as native and Android call them, over stand-in providers. */
@RunWith(RobolectricTestRunner.class)
public class CallLogSmsMailTest extends AppRun {

    /**
     * Captured at class load so tests that change the default zone can restore it.
     */
    private static final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() {
        startApp(null);
        Robolectric.setupContentProvider(StubCallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(StubSmsProvider.class, "sms");
        // One provider class serves both the sms and the mms authorities.
        Robolectric.setupContentProvider(StubSmsProvider.class, "mms");
    }

    @After
    public void forgetStatics() {
        TelephonyToolsImpl.unregisterAll();
        TimeZone.setDefault(zone);
    }

    /**
     * Takes alternating column names and values. Every value is stored as its toString text, and a
     * null value stays null.
     */
    private Uri insert(String uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : columnsAndValues[i + 1].toString());
        return app.getContentResolver().insert(Uri.parse(uri), values);
    }

    private static List<String> calls(String name) {
        List<String> calls = new ArrayList<>();
        for (NativeCore.Call call : NativeCore.calls(name))
            calls.add(call.toString().replaceFirst("^\\w+\\.\\w+", ""));
        return calls;
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Placed in the external files dir. The FileProvider URIs asserted below use the docs path
        // for these files.
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void call(String number, long date, int type, int duration) {
        insert("content://call_log/calls", "number", number, "date", date, "type", type, "duration", duration);
    }

    @Test
    public void callLogReportsCallsNewestFirst() {
        call("+100", 1000, 1, 30);
        call("+200", 3000, 3, 0);
        call("+300", 2000, 5, 0);
        // Results come newest first. Android type 3 is reported as 2 and type 1 as 1. The type 5
        // row is not reported at all.
        CallLogImpl.doFindQuery(null, 77, false);
        assertEquals(Arrays.asList("(77, \"+200\", 3000, 2, 0)", "(77, \"+100\", 1000, 1, 30)"),
                calls("CallLogImpl.addRecordToResult"));
    }

    @Test
    public void callLogFiltersByNativeWhereAndShiftsAutoDates() {
        call("+100", 1000, 1, 30);
        call("+200", 3000, 2, 5);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        // getAndroidCallType(0) selects the type 2 row, which is reported as 0. The true flag adds
        // the 3 h zone offset: 3000 + 10800000 = 10803000.
        CallLogImpl.doFindQuery("type=" + CallLogImpl.getAndroidCallType(0), 5, true);
        // With the flag false the date is reported as stored, 1000. The query for native type 7
        // matches nothing.
        CallLogImpl.doFindQuery("number='+100'", 6, false);
        CallLogImpl.doFindQuery("type=" + CallLogImpl.getAndroidCallType(7), 7, false);
        assertEquals(Arrays.asList("(5, \"+200\", 10803000, 0, 5)", "(6, \"+100\", 1000, 1, 30)"),
                calls("CallLogImpl.addRecordToResult"));
    }

    @Test
    public void smsListedNewestFirstAndSamsungSwapsDates() {
        insert("content://sms", "address", "+100", "date", 2000, "date_sent", 1900, "body", "one", "type", 1, "read", 1);
        insert("content://sms", "address", "+200", "date", 3000, "date_sent", 2900, "body", "two", "type", 1, "read", 0);
        insert("content://sms", "address", "+300", "date", 4000, "date_sent", 4000, "body", "out", "type", 2, "read", 1);
        // Both incoming rows come newest first. Type 1 is reported as 0 and the read flag passes
        // through.
        SMSLogImpl.doFindQuery("type=1", 5);
        SMSLogImpl.doFindQuery("address='nobody'", 6);
        // Set only before the last query; that row has equal date and date_sent, and type 2 is
        // reported as 5.
        ShadowBuild.setManufacturer("samsung");
        SMSLogImpl.doFindQuery("type=2", 7);
        assertEquals(Arrays.asList("(5, \"+200\", 3000, 2900, \"two\", 0, 0)", "(5, \"+100\", 2000, 1900, \"one\", 0, 1)",
                "(7, \"+300\", 4000, 4000, \"out\", 5, 1)"), calls("SMSLogImpl.addRecordToResult"));
    }

    @Test
    public void mmsListedWithTextAndAttachments() throws Exception {
        // Messages get ids 1 and 2 in insertion order. msg_box 1 is reported as 0 and 2 as 5.
        insert("content://mms", "date", 10, "date_sent", 9, "msg_box", 1, "read", 1);
        insert("content://mms", "date", 20, "date_sent", 19, "msg_box", 2, "read", 0);
        insert("content://mms/1/addr", "msg_id", 1, "address", "+100");
        insert("content://mms/1/addr", "msg_id", 1, "address", "+101");
        insert("content://mms/2/addr", "msg_id", 2, "address", "+200");
        // Message 1's text is inline; its second text part has no text. Message 2's text comes
        // from a file.
        insert("content://mms/part", "mid", 1, "ct", "text/plain", "text", "hi");
        insert("content://mms/part", "mid", 1, "ct", "text/plain");
        insert("content://mms/part", "mid", 2, "ct", "text/plain", "_data", file("t.txt", "from file".getBytes()));
        insert("content://mms/part", "mid", 2, "ct", "image/jpeg", "_data", file("a.jpg", new byte[] {1, 2, 3}));
        insert("content://mms/part", "mid", 2, "ct", "image/png", "_data", file("b.png", new byte[] {4, 5}));
        // An image part with no _data, which loadAttachments does not report.
        insert("content://mms/part", "mid", 2, "ct", "image/gif");
        // Messages are listed newest first, each with its addresses, dates, text, box and read
        // flag.
        SMSLogImpl.findAllMMS(9);
        // loadAttachments is private, so it is called through reflection for message 2.
        ReflectionHelpers.callStaticMethod(SMSLogImpl.class, "loadAttachments",
                ReflectionHelpers.ClassParameter.from(String.class, "2"), ReflectionHelpers.ClassParameter.from(long.class, 9L));
        assertEquals(Arrays.asList("(9, \"2\", [+200], 20, 19, \"from file\", 5, 0)", "(9, \"1\", [+100, +101], 10, 9, \"hi\", 0, 1)"),
                calls("SMSLogImpl.addMMSRecord"));
        assertEquals(Arrays.asList("(9, \"image/jpeg\", [1, 2, 3])", "(9, \"image/png\", [4, 5])"), calls("SMSLogImpl.addMMSAttachment"));
    }

    @Test
    public void dialsOnlyWithTelephony() {
        // true starts ACTION_CALL and false starts ACTION_DIAL.
        TelephonyToolsImpl.dialNumber("+100", true);
        TelephonyToolsImpl.dialNumber("+200", false);
        assertTrue(TelephonyToolsImpl.supportTelephony());
        // Phone type NONE makes supportTelephony false, and the next dial starts nothing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TelephonyToolsImpl.dialNumber("+300", true);
        assertFalse(TelephonyToolsImpl.supportTelephony());
        // The last started comes first; the dialer keeps only the number's dialable characters.
        Intent dial = shadowOf(app).getNextStartedActivity(), call = shadowOf(app).getNextStartedActivity();
        // stripSeparators drops any formatting the tel URI carries.
        assertEquals(Intent.ACTION_CALL + " +100", call.getAction() + " " + PhoneNumberUtils.stripSeparators(call.getData().getSchemeSpecificPart()));
        assertEquals(Intent.ACTION_DIAL + " +200", dial.getAction() + " " + PhoneNumberUtils.stripSeparators(dial.getData().getSchemeSpecificPart()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void smsSentToEachNumberInTurn() {
        StubSmsService.install();
        // Registers the sent-status listener, which moves on to the next number.
        new TelephonyToolsImpl(55).registerSMSOutListener();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Only the first number is sent right away. The second follows once the first's sent
        // intent reports RESULT_OK. An empty list returns false.
        assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+100", "+200"}, "hello", null, false));
        ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+100 [hello]", first.getDestinationAddress() + " " + first.getParts());
        PendingIntent sent = first.getSentIntents().get(0);
        // Replays the sent PendingIntent's saved intent with RESULT_OK as the initial result code.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals("+200", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertFalse(TelephonyToolsImpl.sendMessage(new String[0], "x", null, false));
    }

    @Test
    public void smsComposedWithAttachmentsThroughFileProvider() throws Exception {
        File photo = file("p.png", new byte[] {1});
        // With attachments, the compose path wraps ACTION_SEND_MULTIPLE in EXTRA_INTENT. Numbers
        // are joined by ';' and the missing file is skipped.
        TelephonyToolsImpl.sendMessage(new String[] {"+100", "+200"}, "look",
                new String[] {photo.getPath(), "image/png", "/nowhere/x.png", "image/png"}, true);
        // Without attachments, an smsto: URI with sms_body is started instead.
        TelephonyToolsImpl.sendMessage(new String[] {"+100"}, "plain", null, true);
        Intent sendTo = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " +100;+200 look image/png", send.getAction() + " "
                + send.getStringExtra("address") + " " + send.getStringExtra("sms_body") + " " + send.getType());
        assertEquals("[content://com.e1c.mobile.fileprovider/docs/p.png]",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertEquals("smsto:+100 plain", sendTo.getData() + " " + sendTo.getStringExtra("sms_body"));
    }

    /**
     * Turns each pair of hex digits into one byte.
     */
    private static byte[] pdu(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    @Test
    public void receivedSmsReachesNative() {
        new TelephonyToolsImpl(55).registerSMSReceiveListener();
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // An empty pdus array produces no native call.
        app.sendBroadcast(new Intent(received).putExtra("pdus", new Object[0]));
        // Two PDUs in one broadcast yield a single native call. The sender comes from the first
        // PDU and the text joins both bodies.
        app.sendBroadcast(new Intent(received).putExtra("pdus", new Object[] {
                pdu("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"),
                pdu("07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37")}));
        idle();
        List<NativeCore.Call> calls = NativeCore.calls("TelephonyToolsImpl.NativeOnSmsReceive");
        assertEquals(1, calls.size());
        assertEquals("55 +31641600986 How are you?hellohello",
                calls.get(0).arg(0) + " " + calls.get(0).arg(1) + " " + calls.get(0).arg(2));
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The incoming-number extra is added only when a number is given.
        app.sendBroadcast(number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    /**
     * Keeps arguments 1, 3 and 4 of each NativePhoneStateChanged call.
     */
    private static List<String> phoneStates() {
        List<String> states = new ArrayList<>();
        for (NativeCore.Call call : NativeCore.calls("TelephonyToolsImpl.NativePhoneStateChanged"))
            states.add(call.arg(1) + " " + call.arg(3) + " " + call.arg(4));
        return states;
    }

    @Test
    public void callStatesReachNative() {
        new TelephonyToolsImpl(55).registerCallStateListeners();
        // A ring with an empty number reports nothing. The next ring reports +100, offhook without
        // a number reuses it, and idle reports 3.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+100");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+100");
        // A new ring starts over at 0 for +200, and its idle ends with 2 in the last field.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+200");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+200");
        assertEquals(Arrays.asList("+100 0 1", "+100 1 1", "+100 3 1", "+200 0 1", "+200 3 2"), phoneStates());
    }

    @Test
    public void outgoingCallEndsWhenItsCallLogRowAppears() {
        new TelephonyToolsImpl(55).registerCallStateListeners();
        // The outgoing call reports state 2 and passes its start time as argument 2.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+300"));
        idle();
        long start = (Long) NativeCore.last("TelephonyToolsImpl.NativePhoneStateChanged").arg(2);
        // A call log row for +300 at the start time ends the call with state 4. The +400 row adds
        // no state.
        call("+300", start, 2, 42);
        call("+400", start + 5000, 1, 7);
        // The 1 s clock advance lets the delayed work that follows the call log change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("+300 2 0", "+300 4 0"), phoneStates());
    }

    @Test
    public void attachmentFilesSaved() throws Exception {
        // application/pdf gets a .pdf name and an unknown type gets a digits-only name. A given
        // name is kept, and a null name takes .txt from text/plain. All files land in the
        // attachments folder of the exchange directory.
        String pdf = TelephonyToolsImpl.createFileFromBinaryData("%PDF".getBytes(), "application/pdf");
        String raw = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {7}, "x-unknown/none");
        String named = MailToolsImpl.createFileFromBinaryData("hi".getBytes(), "a.txt", "text/plain");
        String unnamed = MailToolsImpl.createFileFromBinaryData(new byte[] {1}, null, "text/plain");
        File attachments = new File(Utils.getExchangeDirectory(), "attachments");
        assertTrue(pdf.startsWith(attachments.getPath() + "/") && pdf.endsWith(".pdf") && unnamed.endsWith(".txt"));
        assertTrue(new File(raw).getName().matches("\\d+"));
        assertEquals(new File(attachments, "a.txt").getPath(), named);
        assertEquals("%PDF hi", new String(Files.readAllBytes(new File(pdf).toPath())) + " "
                + new String(Files.readAllBytes(new File(named).toPath()), StandardCharsets.UTF_8));
        // A name with a parent segment returns null and writes nothing in the exchange directory.
        assertNull(MailToolsImpl.createFileFromBinaryData(new byte[] {1}, "../evil.txt", "text/plain"));
        assertFalse(new File(Utils.getExchangeDirectory(), "evil.txt").exists());
    }

    @Test
    public void emailComposedAndCallerReleasedByResult() throws Exception {
        File report = file("report.pdf", new byte[] {1, 2});
        // sendEmail does not return until the result arrives, so it runs on its own thread while
        // waitFor drains the main looper.
        Thread caller = new Thread(() -> MailToolsImpl.sendEmail(new String[] {"a@x.org", "b@x.org"}, new String[] {"c@x.org"},
                new String[0], "Report", "", "<b>Bold</b> text", new String[] {report.getPath(), "/nowhere/y.pdf"}, "Send with"));
        caller.start();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        Intent mail = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // A chooser with the given title and request code 0.
        assertEquals(Intent.ACTION_CHOOSER + " Send with 0", started.intent.getAction() + " "
                + started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + " " + started.requestCode);
        // The HTML body reaches EXTRA_TEXT as "Bold text", the selector carries mailto:, and the
        // missing attachment is dropped.
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " [a@x.org, b@x.org] [c@x.org] Report Bold text mailto:",
                mail.getAction() + " " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " "
                        + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_CC)) + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT)
                        + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT) + " " + mail.getSelector().getData());
        assertEquals("[content://com.e1c.mobile.fileprovider/docs/report.pdf]",
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // The caller is still blocked. Only after receiveResult delivers RESULT_OK does it end
        // within the 5 s join.
        assertTrue(caller.isAlive());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, null);
        caller.join(5000);
        assertFalse(caller.isAlive());
    }
}
