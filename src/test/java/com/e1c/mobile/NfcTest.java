package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.e1c.mobile.nfc.ndef.NdefMessageBuilder;
import com.e1c.mobile.nfc.ndef.NdefMessageParser;
import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;
import nfcservice.StubTagService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Issue 21: NDEF parsing, tag read/write/lock over a stand-in tag service, discovered tags handed to native. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest extends AppRun {

    private static final byte[] ID = {1, 2, 3, 4};

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A record as native reads it: type code, id, then its fields. */
    private static String describe(InternalRecordNdef r) {
        String s = r.getTypeCode() + ":" + r.getID();
        if (r instanceof InternalTextRecordNdef t)
            return s + " " + t.getLanguageCode() + " " + t.getText();
        if (r instanceof InternalUriRecordNdef u)
            return s + " " + u.getUri();
        if (r instanceof InternalMediaRecordNdef m)
            return s + " " + m.getMimeType() + " " + new String(m.getData(), StandardCharsets.UTF_8);
        if (r instanceof InternalExternalRecordNdef e)
            return s + " " + e.getDomain() + " " + e.getRecordType() + " " + new String(e.getData(), StandardCharsets.UTF_8);
        if (r instanceof InternalUnknownRecordNdef u)
            return s + " " + Arrays.toString(u.getData());
        return s;
    }

    private static List<String> parse(NdefRecord... records) {
        List<String> result = new ArrayList<>();
        for (InternalRecordNdef r : NdefMessageParser.parseMessageNdef(new NdefMessage(records)))
            result.add(describe(r));
        return result;
    }

    /** Waits for native's callback with this id from the NdefTag executor: "ReadComplete [records]", "WriteFailed message", … */
    private static String callback(long id) {
        waitFor(() -> find(id) != null);
        NativeCore.Call c = find(id);
        String name = c.name.substring(c.name.lastIndexOf(".NativeOnNdef") + 13).replace("Message", "").replace("Tag", "");
        if (c.args.length == 3)
            return name + " " + c.arg(1) + " " + Arrays.stream((InternalRecordNdef[]) c.arg(2)).map(NfcTest::describe).toList();
        return c.args.length == 2 ? name + " " + c.arg(1) : name;
    }

    private static NativeCore.Call find(long id) {
        for (NativeCore.Call c : NativeCore.calls())
            if (c.name.startsWith("nfc.ndef.NdefTag.") && Long.valueOf(id).equals(c.arg(0)))
                return c;
        return null;
    }

    @Test
    public void parsesEveryRecordKind() {
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, bytes("sp"),
                new NdefMessage(NdefRecord.createTextRecord("en", "title"), NdefRecord.createUri("https://sp.example/")).toByteArray());
        assertEquals(List.of(
                "3:t1 en Hi",
                "3:t2 en Hi",
                "5:u1 http://www.ex.com",
                "2:m1 text/plain data",
                "1: example.com mytype ext",
                "5: vnd.android.nfc://ext/com.example",
                "0:",
                "5: http://Example.com/A",
                "5: https://sp.example/",
                "4:bad [16, 97]",
                "4: [101, 120, 116]",
                "4: [36, 120]",
                "4: []"), parse(
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, bytes("t1"), new byte[] {2, 'e', 'n', 'H', 'i'}),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, bytes("t2"), new byte[] {(byte) 0x82, 'e', 'n', 0, 'H', 0, 'i'}),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, bytes("u1"), bytes("\u0001ex.com")),
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, bytes(" Text/Plain; charset=x"), bytes("m1"), bytes("data")),
                NdefRecord.createExternal("example.com", "mytype", bytes("ext")),
                NdefRecord.createApplicationRecord("com.example"),
                new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null),
                new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, bytes("HTTP://Example.com/A"), null, null),
                poster,
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, bytes("bad"), new byte[] {16, 'a'}),
                new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, bytes("abc:"), null, bytes("ext")),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, new byte[] {36, 'x'}),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, null)));
    }

    /** Each URI identifier code gives the prefix Android's own NdefRecord.toUri() gives. */
    @Test
    public void uriPrefixCodesMatchTheNfcForumTable() {
        for (int code = 0; code < 36; code++) {
            NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, new byte[] {(byte) code, 'x'});
            assertEquals("5: " + record.toUri(), parse(record).get(0));
        }
        assertEquals("4: [-1, 120]", parse(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, new byte[] {-1, 'x'})).get(0));
    }

    @Test
    public void readsWritesAndLocksATag() {
        StubTagService service = new StubTagService();
        service.message = new NdefMessage(NdefRecord.createUri("https://a.example/1"));
        NdefTag tag = new NdefTag(service.tag(ID, 137, 2), null);
        assertEquals(137, tag.getMaxSize());
        assertTrue(tag.writeOnTagSupported());
        assertTrue(tag.tagWriteLockSupported());

        tag.getMessageNdef(1);
        assertEquals("ReadComplete 1 [5: https://a.example/1]", callback(1));
        tag.writeMessage(2, new NdefMessage(NdefRecord.createTextRecord("de", "Hallo"), NdefRecord.createMime("text/plain", bytes("b"))));
        assertEquals("WriteComplete", callback(2));
        assertEquals(2, service.message.getRecords().length);

        // Native fills a builder's records, then has it written.
        NdefMessageBuilder builder = new NdefMessageBuilder();
        List<NdefRecord> records = ReflectionHelpers.getField(builder, "records");
        records.add(NdefRecord.createUri("tel:123"));
        records.add(NdefRecord.createExternal("example.com", "t", bytes("x")));
        tag.writeMessage(3, builder);
        tag.getMessageNdef(4);
        tag.makeTagReadonly(5);
        assertEquals("WriteComplete", callback(3));
        assertEquals("ReadComplete 2 [5: tel:123, 1: example.com t x]", callback(4));
        assertEquals("MakeReadonlyComplete", callback(5));
        assertTrue(service.locked);
    }

    @Test
    public void readOnlyUnlockableAndMissingTagsFail() {
        StubTagService service = new StubTagService();
        service.lockable = false;
        NdefTag readOnly = new NdefTag(service.tag(ID, 48, 1), null);
        assertFalse(readOnly.writeOnTagSupported());
        assertFalse(readOnly.tagWriteLockSupported());
        readOnly.writeMessage(1, new NdefMessage(NdefRecord.createUri("https://a.example/")));
        readOnly.makeTagReadonly(2);
        assertEquals("WriteFailed IDS_NFCTOOLS_TAGREADONLY_ERROR", callback(1));
        assertEquals("MakeReadonlyFailed IDS_NFCTOOLS_TAGCANTBEMADEREADONLY", callback(2));

        // A tag with no service behind it (gone): the cached message still reads, the tag does not.
        Tag gone = Tag.createMockTag(ID, new int[] {6}, new android.os.Bundle[] {new android.os.Bundle()}, 0L);
        new NdefTag(gone, new NdefMessage(NdefRecord.createTextRecord("en", "cached"))).getMessageNdef(3);
        new NdefTag(gone, null).getMessageNdef(4);
        assertEquals("ReadComplete 1 [3: en cached]", callback(3));
        assertEquals("ReadFailed IDS_NFCTOOLS_TAGDISCONNECTED_ERROR", callback(4));
    }

    /** A blank formattable tag offers the lock, and locking formats it with one empty record, read-only. */
    @Test
    public void blankFormattableTagIsLocked() {
        StubTagService service = new StubTagService();
        service.tech = 7;
        NdefTag blank = new NdefTag(service.tag(ID, 0, 0), null);
        assertTrue(blank.tagWriteLockSupported());
        blank.makeTagReadonly(1);
        assertEquals("MakeReadonlyComplete", callback(1));
        assertTrue(service.locked);
        assertEquals(NdefRecord.TNF_EMPTY, service.message.getRecords()[0].getTnf());
    }

    /** The slip mended: a stale tag's SecurityException still reaches native as a failure (a gone tag's IllegalStateException: above). */
    @Test
    public void staleTagReportsFailures() {
        StubTagService service = new StubTagService();
        NdefTag tag = new NdefTag(service.tag(ID, 137, 2), null);
        service.upToDate = false;
        tag.getMessageNdef(1);
        tag.writeMessage(2, new NdefMessage(NdefRecord.createUri("https://a.example/")));
        tag.makeTagReadonly(3);
        assertEquals("ReadFailed IDS_NFCTOOLS_TAGDISCONNECTED_ERROR", callback(1));
        assertEquals("WriteFailed IDS_NFCTOOLS_TAGDISCONNECTED_ERROR", callback(2));
        assertEquals("MakeReadonlyFailed IDS_NFCTOOLS_TAGDISCONNECTED_ERROR", callback(3));
    }

    @Test
    public void discoveredTagsReachNativeUntilTheHandlerIsRemoved() throws Exception {
        startApp(null);
        ActivityInfo info = app.getPackageManager().getActivityInfo(app.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(R.xml.nfc_tech_filter, info.metaData.getInt(NfcAdapter.ACTION_TECH_DISCOVERED));
        app.setNfcTagHandler(new NfcTagHandlerImpl(55));

        StubTagService service = new StubTagService();
        service.message = new NdefMessage(NdefRecord.createTextRecord("en", "on tag"));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, service.tag(ID, 137, 2))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createUri("https://a.example/"))}));
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, service.tag(ID, 137, 2)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(NfcAdapter.EXTRA_TAG, service.tag(ID, 137, 2)));
        app.removeNfcTagHandler();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, service.tag(ID, 137, 2)));

        List<NativeCore.Call> handed = NativeCore.calls("NfcTagHandlerImpl.NativeOnTagDiscovered");
        assertEquals(2, handed.size());
        assertEquals(55L, handed.get(0).arg(0));
        ((NdefTag) handed.get(0).arg(1)).getMessageNdef(1);
        ((NdefTag) handed.get(1).arg(1)).getMessageNdef(2);
        assertEquals("ReadComplete 1 [5: https://a.example/]", callback(1));
        assertEquals("ReadComplete 1 [3: en on tag]", callback(2));
    }
}
