package nfcservice;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands in for the system NFC service's side of one NDEF tag (android.nfc.INfcTag), which
 * Robolectric lacks: it holds the tag's message, reads and writes it, and locks the tag. A stale
 * tag (upToDate false) is refused by Tag.getTagService as on a device.
 */
public final class StubTagService implements InvocationHandler {

    /** Tag technology NDEF (TagTechnology.NDEF). */
    private static final int NDEF = 6;

    /** The tag's one technology: NDEF, or 7 (TagTechnology.NDEF_FORMATABLE) for a blank tag. */
    public int tech = NDEF;
    public NdefMessage message;
    public boolean upToDate = true;
    public boolean lockable = true;
    public boolean locked;

    /**
     * A tag served here: NDEF, maxSize bytes, cardState 1 read-only or 2 read/write. Robolectric's
     * connect() only flips a flag, so the tag is marked connected to its technology here, as connect() does.
     */
    public Tag tag(byte[] id, int maxSize, int cardState) {
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, this);
        Tag tag = new Tag(id, new int[] {tech}, new Bundle[] {extras}, 1, 0L, service);
        tag.setConnectedTechnology(tech);
        return tag;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
                return upToDate;
            case "isNdef":
            // isPresent stays true here, where a tag that left a device's field reports false.
            case "isPresent":
                return true;
            case "canMakeReadOnly":
                return lockable;
            case "ndefRead":
                return message;
            // The stub replaces the message and reports success even after ndefMakeReadOnly, where
            // a device refuses a write to a read-only tag.
            case "ndefWrite":
                message = (NdefMessage) args[1];
                return 0;
            case "ndefMakeReadOnly":
                locked = true;
                return 0;
            default:
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? false : null;
        }
    }
}
