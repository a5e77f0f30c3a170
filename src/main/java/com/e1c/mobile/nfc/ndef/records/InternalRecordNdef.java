/*
 * Base of the NDEF record hierarchy: it keeps the record identifier and defines RecordType, whose
 * constant positions serve as the numeric kinds that subclasses return from getTypeCode. The base
 * itself returns the eLastType position, 6, which names no valid kind. The class is Serializable,
 * and every subclass field is a String or byte array.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;

/// \brief Internal representation of ndef record
public class InternalRecordNdef implements Serializable
{
    /// \var recordId
    /// Record id (can be empty)
    private final String recordId;

    /// \enum RecordType
    /// Type of this record
    protected enum RecordType
    {
        /**
         * The type codes are these positions, 0 through 6, so inserting or reordering constants
         * changes the code every subclass returns.
         */
        eEmptyRecord,   ///< Empty or unformatted (treated as empty)
        eExternalRecord,///< External type record
        eMediaRecord,   ///< Multipurpose Internet Mail Extensions (mime type)
        eTextRecord,    ///< Text
        eUnknownRecord, ///< Unknown type
        eUriRecord,     ///< Uri
        eLastType       ///< The last parameter of this enumeration doesn't use as valid data
    }

    /// \brief Constructor
    ///
    /// \param[in] recordId Identifier of record. Can be empty
    public InternalRecordNdef(@NonNull String recordId)
    {
        this.recordId = recordId;
    }

    /// \brief Returns identifier of record
    ///
    /// \return String as identifier
    @Keep
    public String getID()
    {
        return recordId;
    }

    /// \brief Returns record type id
    ///
    /// \return Type as integer
    @Keep
    public int getTypeCode()
    {
        // A plain base instance therefore reports 6, outside the range of real record kinds.
        return RecordType.eLastType.ordinal();
    }
}
