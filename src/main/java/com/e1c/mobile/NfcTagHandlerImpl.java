/*
 * Hands each discovered NFC tag to native code: handleTag takes the intent's first NDEF message,
 * if any, wraps it with the tag in an NdefTag and passes that to NativeOnTagDiscovered together
 * with the handle fixed at construction.
 */
package com.e1c.mobile;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.e1c.mobile.nfc.ndef.NdefTag;

/**
 * The handler native code sets with App.setNfcTagHandler. Each discovered tag is wrapped in an
 * NdefTag, which caches the first NDEF message the intent carried, and handed to native code.
 */
public class NfcTagHandlerImpl implements App.NfcTagHandler
{
	/**
	 * Set once at construction and handed back unchanged on every NativeOnTagDiscovered call.
	 */
	private final long nativeHandle;

	@Keep
	public NfcTagHandlerImpl(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}

	@Override
	public void handleTag(Tag tag, Parcelable[] messages)
	{
		// messages is null when the intent carries no NDEF messages; the NdefTag then reads the tag.
		NdefMessage message = messages != null ? (NdefMessage) messages[0] : null;
		NativeOnTagDiscovered(nativeHandle, new NdefTag(tag, message));
	}

	static native void NativeOnTagDiscovered(long nativeHandle, NdefTag tag);
}
