/*
 * Wraps one discovered Android NFC tag for native code. The constructor keeps the tag's Ndef and
 * NdefFormatable handles, its ID, its capacity and any message that came with the discovery. Read,
 * lock and write requests are queued as tasks on one background thread shared by every instance,
 * so tag I/O runs one task at a time in submission order. Each task reports its callbackId to the
 * matching native complete or failed method. A message cached at construction answers reads
 * without touching the tag until a write clears it.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import androidx.annotation.Keep;

import com.e1c.mobile.Utils;
import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NdefTag
{
    /**
     * Null when the tag does not expose Ndef; every operation tries this handle before
     * ndefFormatable.
     */
    private Ndef ndef;
    /**
     * Set only when the tech list names NdefFormatable; used as the fallback for blank tags.
     */
    private NdefFormatable ndefFormatable;

    private byte[] tagId;
    /**
     * Records parsed from the discovery message; null means getMessageNdef must read the tag
     * itself.
     */
    private InternalRecordNdef[] records;
    /**
     * Stays 0 when the tag has no Ndef technology.
     */
    private int maxSize;

    /**
     * These canonical names have the same form as the entries of Tag.getTechList, so they can be
     * compared with them directly.
     */
    public static final String ndefClassName = Ndef.class.getCanonicalName();
    public static final String ndefFormatableClassName = NdefFormatable.class.getCanonicalName();

    /**
     * Static, so tasks from all NdefTag instances share one worker thread and never touch tags
     * concurrently.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * The message may be null, in which case nothing is cached and the first read goes to the tag.
     */
    public NdefTag(Tag tag, NdefMessage message)
    {
        List<String> techList = Arrays.asList(tag.getTechList());
        ndef = Ndef.get(tag);
        if(ndef != null)
            maxSize = ndef.getMaxSize();

        // Presence is decided by tech list membership before NdefFormatable.get is called.
        if(techList.contains(ndefFormatableClassName))
        {
            ndefFormatable = NdefFormatable.get(tag);
        }

        if(message != null)
            records = NdefMessageParser.parseMessageNdef(message).toArray(new InternalRecordNdef[0]);

        // tagId gets its own copy of the ID bytes, made with System.arraycopy.
        byte[] id = tag.getId();
        tagId = new byte[id.length];
        System.arraycopy(id, 0, tagId, 0, id.length);
    }

    /**
     * Native callbacks keyed by callbackId; in every call below, size equals records.length.
     */
    native void NativeOnNdefMessageReadComplete(long callbackId, int size, InternalRecordNdef[] records);
    native void NativeOnNdefMessageReadFailed(long callbackId, String errorDescription);

    native void NativeOnNdefTagMakeReadonlyComplete(long callbackId);
    native void NativeOnNdefTagMakeReadonlyFailed(long callbackId, String errorDescription);

    native void NativeOnNdefMessageWriteComplete(long callbackId);
    native void NativeOnNdefMessageWriteFailed(long callbackId, String errorDescription);

    @Keep
    public int getMaxSize() { return maxSize; }

    @Keep
    public boolean tagWriteLockSupported() { return (ndef != null && ndef.canMakeReadOnly()) || ndefFormatable != null; }
    @Keep
    public boolean writeOnTagSupported() { return (ndef != null && ndef.isWritable()) || ndefFormatable != null; }

    @Keep
    public void getMessageNdef(long callbackId)
    {
        Runnable queueTask = () -> {
            if(records != null)
            {
                NativeOnNdefMessageReadComplete(callbackId, records.length, records);
            }
            else
            {
                try
                {
                    // With no Ndef handle nothing is tried, and control falls through to the
                    // failure callback below.
                    if(ndef != null)
                    {
                        ndef.connect();

                        if (ndef.isConnected())
                        {
                            // Read ndef message
                            NdefMessage message = ndef.getNdefMessage();
                            InternalRecordNdef[] records;
                            // A null message is treated as an empty tag.
                            if(message != null)
                            {
                                records = NdefMessageParser.parseMessageNdef(message).toArray(new InternalRecordNdef[0]);
                            }
                            else
                            {
                                // An empty tag is reported as a single InternalEmptyRecordNdef, so
                                // the native side receives size 1 rather than an empty array.
                                records = new InternalRecordNdef[1];
                                records[0] = new InternalEmptyRecordNdef();
                            }

                            NativeOnNdefMessageReadComplete(callbackId, records.length, records);
                            // Returning here skips the failure callback, while the finally block
                            // still closes the connection.
                            return;
                        }
                    }
                }
                catch (IOException | FormatException | SecurityException | IllegalStateException ex)
                {
                    // The exception is only logged. Control then reaches the generic failure
                    // report below, so every read error carries the disconnected message.
                    ex.printStackTrace();
                }
                finally
                {
                    // The connection is closed after both success and failure so the next task can
                    // connect again.
                    if (ndef != null && ndef.isConnected())
                    {
                        try
                        {
                            ndef.close();
                        }
                        catch (IOException e)
                        {
                            // Closing errors are ignored
                        }
                    }
                }

                // Reached when ndef is null, when the connection did not come up, or after a
                // caught exception.
                NativeOnNdefMessageReadFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
            }
        };

        executor.execute(queueTask);
    }

    @Keep
    public void makeTagReadonly(long callbackId)
    {
        Runnable queueTask = () -> {
            try
            {
                // Ndef is preferred; the formatable branch is taken only for tags without Ndef.
                if (ndef != null)
                {
                    if(ndef.canMakeReadOnly())
                    {
                        ndef.connect();

                        if (ndef.isConnected())
                        {
                            // makeReadOnly may return false without throwing, and that case gets
                            // its own message.
                            if(ndef.makeReadOnly())
                            {
                                NativeOnNdefTagMakeReadonlyComplete(callbackId);
                            }
                            else
                            {
                                NativeOnNdefTagMakeReadonlyFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_FAILEDTOMAKEREADONLY"));
                            }
                        }
                        else
                        {
                            NativeOnNdefTagMakeReadonlyFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
                        }
                    }
                    else
                    {
                        // The tag has Ndef but does not support locking, so there is nothing to
                        // try.
                        NativeOnNdefTagMakeReadonlyFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGCANTBEMADEREADONLY"));
                    }
                }
                else if (ndefFormatable != null)
                {
                    // A blank tag is formatted with one empty record and locked in the same step.
                    ndefFormatable.connect();
                    ndefFormatable.formatReadOnly(new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
                    // Success is reported as soon as formatReadOnly returns without throwing.
                    NativeOnNdefTagMakeReadonlyComplete(callbackId);
                }
                else
                {
                    // Neither technology is available.
                    NativeOnNdefTagMakeReadonlyFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
                }
            }
            catch (IOException | FormatException | SecurityException | IllegalStateException e)
            {
                e.printStackTrace();
                // All caught exceptions are reported as a disconnected tag.
                NativeOnNdefTagMakeReadonlyFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
            }
            finally
            {
                // Only the handle used by the task is closed: when ndef exists, the formatable
                // handle was never connected.
                if (ndef != null && ndef.isConnected())
                {
                    try
                    {
                        ndef.close();
                    }
                    catch (IOException e)
                    {
                        // Closing errors are ignored
                    }
                }
                else if (ndefFormatable != null && ndefFormatable.isConnected())
                {
                    try
                    {
                        ndefFormatable.close();
                    }
                    catch (IOException e)
                    {
                        // Closing errors are ignored
                    }
                }
            }
        };

        executor.execute(queueTask);
    }

    @Keep
    public void writeMessage(long callbackId, NdefMessageBuilder messageBuilder) {
        // The builder is turned into an NdefMessage and the overload below does the work.
        writeMessage(callbackId, messageBuilder.toNdefMessage());
    }

    @Keep
    public void writeMessage(long callbackId, NdefMessage message)
    {
        Runnable queueTask = () -> {
            try
            {
                if(ndef != null)
                {
                    // Write follows the same order as the other tasks: Ndef first, then formatting
                    // through NdefFormatable.
                    ndef.connect();

                    if (ndef.isConnected())
                    {
                        // Write ndef message
                        if (!ndef.isWritable())
                        {
                            // A read-only tag is rejected before any write is attempted.
                            NativeOnNdefMessageWriteFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGREADONLY_ERROR"));
                        }
                        else
                        {
                            // The cache is cleared before writing, so after this point reads go to
                            // the tag, even if the write then fails.
                            records = null;
                            ndef.writeNdefMessage(message);
                            NativeOnNdefMessageWriteComplete(callbackId);
                        }
                    }
                    else
                    {
                        NativeOnNdefMessageWriteFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
                    }
                }
                else
                {
                    if(ndefFormatable != null)
                    {
                        ndefFormatable.connect();

                        if (ndefFormatable.isConnected())
                        {
                            // Write ndef message
                            records = null;
                            // Formatting a blank tag writes the given message as its first
                            // content.
                            ndefFormatable.format(message);
                            NativeOnNdefMessageWriteComplete(callbackId);
                        }
                        else
                        {
                            NativeOnNdefMessageWriteFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
                        }
                    }
                    else
                    {
                        // Neither technology is present.
                        NativeOnNdefMessageWriteFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
                    }
                }
            }
            catch (TagLostException | SecurityException | IllegalStateException e)
            {
                e.printStackTrace();
                NativeOnNdefMessageWriteFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR"));
            }
            catch (IOException | FormatException e)
            {
                e.printStackTrace();
                // Other I/O errors and a malformed message are reported as a failed write.
                NativeOnNdefMessageWriteFailed(callbackId, Utils.NativeLoadString("IDS_NFCTOOLS_FAILEDTOWRITEMESSAGE"));
            }
            finally
            {
                // Mirrors the try block: the formatable handle is closed only when there is no
                // Ndef handle.
                if(ndef != null)
                {
                    if (ndef.isConnected())
                    {
                        try
                        {
                            ndef.close();
                        }
                        catch (IOException e)
                        {
                            // Closing errors are ignored
                        }
                    }
                }
                else
                {
                    if(ndefFormatable != null)
                    {
                        if (ndefFormatable.isConnected())
                        {
                            try
                            {
                                ndefFormatable.close();
                            }
                            catch (IOException e)
                            {
                                // Closing errors are ignored
                            }
                        }
                    }
                }
            }
        };

        executor.execute(queueTask);
    }
}
