/*
 * Holds a URI NDEF record as a single URI string plus the identifier kept by the base class.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/// \brief Specialized for uri record
public class InternalUriRecordNdef extends InternalRecordNdef
{
    /// \var uri
    /// Uri data
    private final String uri;

    /// \brief Constructor
    ///
    /// \param[in] recordId Identifier of record
    /// \param[in] uri Uri data
    public InternalUriRecordNdef(@NonNull String recordId, @NonNull String uri)
    {
        super(recordId);
        this.uri = uri;
    }

    /// \brief Returns record uri
    ///
    /// \return Uri record
    @Keep
    public String getUri()
    {
        return uri;
    }

    @Override
    @Keep
    public int getTypeCode()
    {
        // Evaluates to 5, the position of eUriRecord in RecordType.
        return RecordType.eUriRecord.ordinal();
    }
}
