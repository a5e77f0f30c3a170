package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects records for a write, one add call per record in message order; each add mirrors a
 * record kind that NdefMessageParser returns.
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

    @Keep
    public void addEmptyRecord()
    {
        records.add(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
    }

    /**
     * The payload is the language length, the language code, then the text in UTF-8.
     */
    @Keep
    public void addTextRecord(@NonNull String recordId, @NonNull String text, @NonNull String languageCode)
    {
        byte[] language = languageCode.getBytes(StandardCharsets.US_ASCII);
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + language.length + value.length];
        payload[0] = (byte) language.length;
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(value, 0, payload, 1 + language.length, value.length);
        records.add(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, getId(recordId), payload));
    }

    /**
     * The longest matching prefix is replaced by its code: "https://www.a.b" becomes 2 and "a.b".
     */
    @Keep
    public void addUriRecord(@NonNull String recordId, @NonNull String uri)
    {
        int code = 0;
        for (int i = 1; i < URI_PREFIXES.length; i++)
        {
            if (uri.startsWith(URI_PREFIXES[i]) && URI_PREFIXES[i].length() > URI_PREFIXES[code].length())
                code = i;
        }
        byte[] value = uri.substring(URI_PREFIXES[code].length()).getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + value.length];
        payload[0] = (byte) code;
        System.arraycopy(value, 0, payload, 1, value.length);
        records.add(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, getId(recordId), payload));
    }

    @Keep
    public void addMediaRecord(@NonNull String recordId, @NonNull String mimeType, @NonNull byte[] data)
    {
        records.add(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(StandardCharsets.US_ASCII),
                getId(recordId), data));
    }

    /**
     * The type is written as "domain:type".
     */
    @Keep
    public void addExternalRecord(@NonNull String recordId, @NonNull String domain, @NonNull String recordType,
                                  @NonNull byte[] data)
    {
        records.add(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
                (domain + ':' + recordType).getBytes(StandardCharsets.UTF_8), getId(recordId), data));
    }

    @Keep
    public void addUnknownRecord(@NonNull String recordId, @NonNull byte[] data)
    {
        records.add(new NdefRecord(NdefRecord.TNF_UNKNOWN, null, getId(recordId), data));
    }

    /**
     * A message needs at least one record, so a builder with none throws here.
     */
    public NdefMessage toNdefMessage()
    {
        return new NdefMessage(records.toArray(new NdefRecord[0]));
    }

    private static byte[] getId(String recordId)
    {
        return recordId.getBytes(StandardCharsets.UTF_8);
    }
}
