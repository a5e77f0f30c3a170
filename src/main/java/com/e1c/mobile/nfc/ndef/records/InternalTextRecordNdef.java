/*
 * Holds a text NDEF record as its text and language code strings, plus the identifier kept by the
 * base class. It reports the text-record type code, which tells a caller to read getText and
 * getLanguageCode.
 */
package com.e1c.mobile.nfc.ndef.records;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/// \brief Specialized for text record
public class InternalTextRecordNdef extends InternalRecordNdef
{
    /// \var text
    /// Text
    private final String text;
    /// \var languageCode
    /// Language code
    private final String languageCode;

    /// \brief Constructor
    ///
    /// \param[in] recordId Identifier of record
    /// \param[in] text Text
    /// \param[in] languageCode Language code
    public InternalTextRecordNdef(@NonNull String recordId, @NonNull String text, @NonNull String languageCode)
    {
        super(recordId);
        this.text = text;
        this.languageCode = languageCode;
    }

    /// \brief Returns record text
    ///
    /// \return String text
    @Keep
    public String getText()
    {
        return text;
    }

    /// \brief Returns record language code
    ///
    /// \return String language code
    @Keep
    public String getLanguageCode()
    {
        return languageCode;
    }

    @Override
    @Keep
    public int getTypeCode()
    {
        // Evaluates to 3, the position of eTextRecord in RecordType.
        return RecordType.eTextRecord.ordinal();
    }
}
