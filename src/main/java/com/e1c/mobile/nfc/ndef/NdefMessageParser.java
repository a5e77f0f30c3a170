/*
 * Converts an Android NdefMessage into a list of internal record objects, one for each NDEF record
 * and in the same order. parseMessageNdef drives the work: parseRecord dispatches each record by
 * its TNF to a helper that decodes text, URI, smart poster, MIME, absolute URI or external types.
 * A record that cannot be classified, or that throws a RuntimeException while decoding, is kept as
 * an unknown record holding its raw payload. Smart posters call parseRecord again for their nested
 * message, and record IDs come from getRecordId.
 */
package com.e1c.mobile.nfc.ndef;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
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
import java.util.Locale;

public class NdefMessageParser
{
    @Keep
    public static List<InternalRecordNdef> parseMessageNdef(@NonNull NdefMessage ndefMessage)
    {
        NdefRecord[] ndefRecordArray = ndefMessage.getRecords();
        List<InternalRecordNdef> result = new ArrayList<>(ndefRecordArray.length);
        for (NdefRecord recordNdef : ndefRecordArray)
        {
            // A failure in one record, such as an index error on an empty text payload, replaces
            // only that record with an unknown one. The list still ends up with one entry for each
            // input record.
            try
            {
                InternalRecordNdef internalRecordNdef = parseRecord(recordNdef);
                result.add(internalRecordNdef);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                InternalRecordNdef internalRecord = createUnknownRecord(recordNdef);
                result.add(internalRecord);
            }
        }
        return result;
    }

    private static InternalRecordNdef parseRecord(NdefRecord recordNdef)
    {
        switch (recordNdef.getTnf())
        {
            case NdefRecord.TNF_EMPTY:
                return new InternalEmptyRecordNdef();

            case NdefRecord.TNF_WELL_KNOWN:
                return createWellKnownRecord(recordNdef);

            case NdefRecord.TNF_MIME_MEDIA:
                return createMediaRecord(recordNdef);

            case NdefRecord.TNF_ABSOLUTE_URI:
                String recordId = getRecordId(recordNdef);
                String typeUri = new String(recordNdef.getType(), StandardCharsets.UTF_8);
                Uri uri = Uri.parse(typeUri);
                return new InternalUriRecordNdef(recordId, uri.normalizeScheme().toString());

            case NdefRecord.TNF_EXTERNAL_TYPE:
                return createExternalRecord(recordNdef);
            case NdefRecord.TNF_UNKNOWN:
            case NdefRecord.TNF_UNCHANGED:
            default:
                return createUnknownRecord(recordNdef);
        }
    }

    private static InternalRecordNdef createUnknownRecord(NdefRecord recordNdef)
    {
        String recordId = getRecordId(recordNdef);
        return new InternalUnknownRecordNdef(recordId, recordNdef.getPayload());
    }

    private static InternalRecordNdef createExternalRecord(NdefRecord recordNdef)
    {
        String recordId = getRecordId(recordNdef);
        if (Arrays.equals(recordNdef.getType(), "android.com:pkg".getBytes()))
        {
            String pkgName = new String(recordNdef.getPayload(), StandardCharsets.UTF_8);
            String uri = "vnd.android.nfc://ext/" + pkgName;
            return new InternalUriRecordNdef(recordId, uri);
        }

        String typeName = new String(recordNdef.getType(), StandardCharsets.UTF_8);
        // Splits at the first colon: example.com:mytype gives domain example.com and type mytype.
        // A missing colon or a trailing colon gives an unknown record; a leading colon gives an
        // empty domain.
        int domainSplitterIndex = typeName.indexOf(':');
        if (domainSplitterIndex == -1 || domainSplitterIndex == typeName.length() - 1)
            return new InternalUnknownRecordNdef(recordId, recordNdef.getPayload());
        String domain = typeName.substring(0, domainSplitterIndex);
        String type = typeName.substring(domainSplitterIndex + 1);
        return new InternalExternalRecordNdef(recordId, domain, type, recordNdef.getPayload());
    }

    private static InternalRecordNdef createMediaRecord(NdefRecord recordNdef)
    {
        String recordId = getRecordId(recordNdef);
        // Trims, lowercases and drops any parameters: " Text/Plain; charset=utf-8" becomes
        // text/plain.
        String mimeType = new String(recordNdef.getType(), StandardCharsets.US_ASCII).trim()
                .toLowerCase(Locale.ROOT);
        int mimeSplitterIndex = mimeType.indexOf(';');
        if (mimeSplitterIndex != -1)
            mimeType = mimeType.substring(0, mimeSplitterIndex);
        return new InternalMediaRecordNdef(recordId, mimeType, recordNdef.getPayload());
    }

    private static InternalRecordNdef createWellKnownRecord(NdefRecord recordNdef)
    {
        byte[] type = recordNdef.getType();
        if (Arrays.equals(type, NdefRecord.RTD_TEXT))
            return createTextRecord(recordNdef);
        else if (Arrays.equals(type, NdefRecord.RTD_URI))
            return createUriRecord(recordNdef);
        else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER))
            return createSmartPosterRecord(recordNdef);
        // Well-known types other than text, URI and smart poster are kept as unknown records.
        return createUnknownRecord(recordNdef);
    }

    private static InternalRecordNdef createTextRecord(NdefRecord recordNdef)
    {
        String recordId = getRecordId(recordNdef);
        byte[] payload = recordNdef.getPayload();
        // First payload byte is the status: bit 7 set means UTF-16, bits 0-5 the language code
        // length
        byte statusByte = payload[0];
        // Example: the payload 02 'e' 'n' 'H' 'i' gives language en and the UTF-8 value Hi. A
        // language length longer than the payload makes arraycopy throw, and parseMessageNdef
        // turns that into an unknown record.
        byte[] languageCodeBytes = new byte[statusByte & 0x3F];
        System.arraycopy(payload, 1, languageCodeBytes, 0, languageCodeBytes.length);
        byte[] valueBytes = new byte[payload.length - 1 - languageCodeBytes.length];
        System.arraycopy(payload, 1 + languageCodeBytes.length, valueBytes, 0, valueBytes.length);

        String languageCode = new String(languageCodeBytes, StandardCharsets.US_ASCII);
        // Java's UTF_16 decoder follows a byte order mark when one is present and reads big-endian
        // when there is none.
        String value = new String(valueBytes, (statusByte & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        return new InternalTextRecordNdef(recordId, value, languageCode);
    }

    private static InternalRecordNdef createUriRecord(NdefRecord recordNdef)
    {
        String recordId = getRecordId(recordNdef);

        byte[] payload = recordNdef.getPayload();
        // The first byte is a code passed to NdefMessageBuilder.getUriPrefix, and the rest of the
        // payload is UTF-8. Bytes are signed, so codes above 127 arrive negative. An empty payload
        // throws here and ends up as an unknown record.
        int prefixCode = payload[0];
        String uri = NdefMessageBuilder.getUriPrefix(prefixCode);
        uri += new String(Arrays.copyOfRange(payload, 1, payload.length), StandardCharsets.UTF_8);
        return new InternalUriRecordNdef(recordId, uri);
    }

    private static InternalRecordNdef createSmartPosterRecord(NdefRecord record)
    {
        // The payload is itself an NDEF message. The first inner record that parses as a URI
        // record stands for the whole poster; it is found through parseRecord, so nested posters
        // recurse.
        byte[] innerMessage = record.getPayload();
        try
        {
            NdefMessage ndefMessage = new NdefMessage(innerMessage);
            for (NdefRecord innerRecord : ndefMessage.getRecords())
            {
                InternalRecordNdef parsedRecord = parseRecord(innerRecord);
                if (parsedRecord instanceof InternalUriRecordNdef)
                    return parsedRecord;
            }
        }
        catch (FormatException e)
        {
            e.printStackTrace();
        }
        // A malformed inner message, or one with no URI record, falls back to an unknown record
        // carrying the poster's full payload. A RuntimeException from an inner record is not
        // caught here; it reaches parseMessageNdef.
        return createUnknownRecord(record);
    }
    
    private static String getRecordId(NdefRecord record)
    {
        try
        {
            // If decoding fails, the record gets an empty ID and is still kept.
            return new String(record.getId(), StandardCharsets.UTF_8);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
