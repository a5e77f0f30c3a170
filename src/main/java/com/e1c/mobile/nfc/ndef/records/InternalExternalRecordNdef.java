/*
 * Holds an external-type NDEF record: a domain, a type name and a raw payload, plus the identifier
 * kept by the base class. It reports the external-record type code, so a caller that reads that
 * code knows getDomain, getRecordType and getData are the accessors to use.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/// \brief Specialized for external records
public class InternalExternalRecordNdef extends InternalRecordNdef
{
    /// \var domain
    /// Domain of protocol
    private final String domain;
    /// \var recordType
    /// Type of record
    private final String recordType;
    /// \var data
    /// Data
    private final byte[] data;

    /// \brief Constructor
    ///
    /// \param[in] recordId Identifier of record
    /// \param[in] domain Domain of protocol
    /// \param[in] recordType Type of record
    /// \param[in] data Data
    public InternalExternalRecordNdef(@NonNull String recordId, @NonNull String domain, @NonNull String recordType,
                                      @NonNull byte[] data)
    {
        super(recordId);
        this.domain = domain;
        this.recordType = recordType;
        // The array is stored without copying, so later writes by the caller to the same array
        // show through getData.
        this.data = data;
    }

    /// \brief Returns record domain
    ///
    /// \return String domain
    @Keep
    public String getDomain()
    {
        return domain;
    }

    /// \brief Returns record type
    ///
    /// \return String record type
    @Keep
    public String getRecordType()
    {
        return recordType;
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
        // Evaluates to 1, the position of eExternalRecord in RecordType.
        return RecordType.eExternalRecord.ordinal();
    }
}
