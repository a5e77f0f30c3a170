/*
 * Represents an NDEF record with no payload: it passes an empty identifier to the base class and
 * reports the empty-record type code.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;

/// \brief Specialized for empty record
public class InternalEmptyRecordNdef extends InternalRecordNdef
{
    /// \brief Constructor
    public InternalEmptyRecordNdef() {
        super("");
    }

    /// \brief Returns record type id
    ///
    /// \return Type as integer
    @Override
    @Keep
    public int getTypeCode() {
        return RecordType.eEmptyRecord.ordinal();
    }
}
