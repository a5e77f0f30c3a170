/*
 * Turns a list of NDEF records into one NdefMessage and serves the URI prefix table used when
 * reading URI records. The records list is private and has no adder in Java, so @Keep preserves
 * its name for access from outside the class.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the records of a write: native code adds one NdefRecord to records for each record, in
 * message order.
 */
public class NdefMessageBuilder
{
    /**
     * The URI identifier codes of the NFC Forum URI record type: the first payload byte is an index
     * into this table.
     */
    private static final String[] URI_PREFIXES = new String[] {
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
            "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
            "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
            "urn:nfc:" };

    @Keep
    private final List<NdefRecord> records = new ArrayList<>();

    @Keep
    public NdefMessageBuilder()
    {
    }

    /**
     * A code outside the table throws, so the parser reports that record as unknown.
     */
    public static String getUriPrefix(int code)
    {
        return URI_PREFIXES[code];
    }

    /**
     * A message needs at least one record, so a builder with none throws here.
     */
    public NdefMessage toNdefMessage()
    {
        // The list is not cleared, so a second call builds a message from the same records again.
        return new NdefMessage(records.toArray(new NdefRecord[0]));
    }
}
