/*
 * Holds a media NDEF record made of a full MIME type string and a raw payload, plus the identifier
 * kept by the base class. It reports the media-record type code, which tells a caller to read
 * getMimeType and getData.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/// \brief Specialized for media record
public class InternalMediaRecordNdef extends InternalRecordNdef
{
    /// \var mimeType
    /// Mime type
    private final String mimeType;
    /// \var data
    /// Data
    private final byte[] data;

    /// \brief Constructor
    ///
    /// \param[in] recordId Identifier of record
    /// \param[in] mimeType Full mime type of media record Content-Type
    /// \param[in] data Data
    public InternalMediaRecordNdef(@NonNull String recordId, @NonNull String mimeType, @NonNull byte[] data)
    {
        super(recordId);
        this.mimeType = mimeType;
        // The array is stored without copying, so the caller and this record share it.
        this.data = data;
    }

    /// \brief Returns record mime type
    ///
    /// \return String mime type (example: text/plain)
    @Keep
    public String getMimeType()
    {
        return mimeType;
    }

    /// \brief Returns record data
    ///
    /// \return Byte array data
    @Keep
    public byte[] getData()
    {
        return data;
    }

    @Override
    @Keep
    public int getTypeCode()
    {
        // Evaluates to 2, the position of eMediaRecord in RecordType.
        return RecordType.eMediaRecord.ordinal();
    }
}
