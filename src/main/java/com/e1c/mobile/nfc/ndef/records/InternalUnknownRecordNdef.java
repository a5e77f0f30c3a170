/*
 * Holds an NDEF record of a kind that is not otherwise recognised: only the raw payload bytes and
 * the identifier are kept.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/// \brief Specialized for unknown record
public class InternalUnknownRecordNdef extends InternalRecordNdef
{
    /// \var data
    /// Data
    private final byte[] data;

    /// \brief Constructor
    ///
    /// \param[in] recordId Identifier of record
    /// \param[in] data Data
    public InternalUnknownRecordNdef(@NonNull String recordId, @NonNull byte[] data)
    {
        super(recordId);
        this.data = data;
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
        // Evaluates to 4, the position of eUnknownRecord in RecordType.
        return RecordType.eUnknownRecord.ordinal();
    }
}
