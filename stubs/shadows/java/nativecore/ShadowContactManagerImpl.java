/*
 * Each Set* call reaches NativeCore.storeOrLoad, which drops the "Set" prefix and keys the value
 * by handle and lowercased field. For example, SetNote(7, "x", ref) stores "7/note", and
 * GetNote(7) reads it back. Reference is journaled but not stored. storeOrLoad does nothing for
 * Add* names, so each Add* builds its list through addElement after journaling.
 */
package nativecore;

import java.util.Arrays;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of com.e1c.mobile.ContactManagerImpl: every call goes to the journal, {@link NativeCore}.
 * The native contact object is the store of NativeCore: a Set* stores its value for the contact handle, and the Get* of
 * the same field answers it (GetBirthday answers Long.MIN_VALUE, "none", while unset). Each Add* appends a new element
 * to the contact's list (see {@link #addElement}), which Get<list> answers (never null), and the element getters answer
 * its properties.
 */
@Implements(className = "com.e1c.mobile.ContactManagerImpl", isInAndroidSdk = false)
public class ShadowContactManagerImpl {

    /**
     * NativeCore.reset does not clear this, so element handles keep rising across tests while the
     * lists that hold them are wiped with the store.
     */
    private static long nextElement = 1_000_000;

    /**
     * Appends a new element, with a handle unique across contacts and kinds, to the contact's list (the property its
     * getter answers, e.g. "PhoneNumbers" for GetPhoneNumbers) and puts its properties, name and value pairs named as
     * the element getters (e.g. "ElementValue", "+100"). GetElementTypeSpec answers -1 unless a spec is given.
     */
    public static long addElement(long contact, String list, Object... properties) {
        long element = nextElement++;
        long[] old = (long[]) NativeCore.get(contact, list);
        // Builds a new array each time, so an array a getter handed out earlier keeps its old
        // length; the new handle goes in the last slot.
        long[] elements = old == null ? new long[1] : Arrays.copyOf(old, old.length + 1);
        elements[elements.length - 1] = element;
        NativeCore.put(contact, list, elements);
        // Put before the pairs, so a given "ElementTypeSpec" pair overwrites the -1.
        NativeCore.put(element, "ElementTypeSpec", -1);
        // properties must come in name-value pairs; an odd count throws on the missing value.
        for (int i = 0; i < properties.length; i += 2)
            NativeCore.put(element, (String) properties[i], properties[i + 1]);
        return element;
    }

    @Implementation
    protected static void SetContactAccount(long Contact, String AccountName, String AccountType) {
        NativeCore.call("ContactManagerImpl.SetContactAccount", void.class, Contact, AccountName, AccountType);
    }

    @Implementation
    protected static String GetFirstName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetFirstName", String.class, Contact);
    }

    @Implementation
    protected static void SetFirstName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetFirstName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetMiddleName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetMiddleName", String.class, Contact);
    }

    @Implementation
    protected static void SetMiddleName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetMiddleName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetLastName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetLastName", String.class, Contact);
    }

    @Implementation
    protected static void SetLastName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetLastName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetPhoneticFirstName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetPhoneticFirstName", String.class, Contact);
    }

    @Implementation
    protected static void SetPhoneticFirstName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetPhoneticFirstName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetPhoneticMiddleName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetPhoneticMiddleName", String.class, Contact);
    }

    @Implementation
    protected static void SetPhoneticMiddleName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetPhoneticMiddleName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetPhoneticLastName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetPhoneticLastName", String.class, Contact);
    }

    @Implementation
    protected static void SetPhoneticLastName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetPhoneticLastName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetPrefix(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetPrefix", String.class, Contact);
    }

    @Implementation
    protected static void SetPrefix(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetPrefix", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetSuffix(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetSuffix", String.class, Contact);
    }

    @Implementation
    protected static void SetSuffix(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetSuffix", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetNickName(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetNickName", String.class, Contact);
    }

    @Implementation
    protected static void SetNickName(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetNickName", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetOrganization(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetOrganization", String.class, Contact);
    }

    @Implementation
    protected static void SetOrganization(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetOrganization", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetDepartment(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetDepartment", String.class, Contact);
    }

    @Implementation
    protected static void SetDepartment(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetDepartment", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetJobTitle(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetJobTitle", String.class, Contact);
    }

    @Implementation
    protected static void SetJobTitle(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetJobTitle", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static String GetNote(long Contact) {
        return (String) NativeCore.call("ContactManagerImpl.GetNote", String.class, Contact);
    }

    @Implementation
    protected static void SetNote(long Contact, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetNote", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static long GetBirthday(long Contact) {
        long value = (long) NativeCore.call("ContactManagerImpl.GetBirthday", long.class, Contact);
        // Checks presence, not value. After SetBirthday(c, 0, r), GetBirthday(c) answers 0; only a
        // contact never given a birthday answers Long.MIN_VALUE.
        return NativeCore.get(Contact, "Birthday") == null ? Long.MIN_VALUE : value;
    }

    @Implementation
    protected static void SetBirthday(long Contact, long Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetBirthday", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static byte[] GetPhoto(long Contact) {
        return (byte[]) NativeCore.call("ContactManagerImpl.GetPhoto", byte[].class, Contact);
    }

    @Implementation
    protected static void SetPhoto(long Contact, byte[] Value, String Reference) {
        NativeCore.call("ContactManagerImpl.SetPhoto", void.class, Contact, Value, Reference);
    }

    @Implementation
    protected static long[] GetPhoneNumbers(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetPhoneNumbers", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddPhoneNumberI(long Contact, int Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddPhoneNumberI", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "PhoneNumbers", "ElementTypeInteger", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static void AddPhoneNumberSpec(long Contact, int Kind, String Value, String Reference, int Kind2) {
        NativeCore.call("ContactManagerImpl.AddPhoneNumberSpec", void.class, Contact, Kind, Value, Reference, Kind2);
        addElement(Contact, "PhoneNumbers", "ElementTypeInteger", Kind, "ElementValue", Value, "ElementTypeSpec", Kind2);
    }

    @Implementation
    protected static void AddPhoneNumberS(long Contact, String Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddPhoneNumberS", void.class, Contact, Kind, Value, Reference);
        // isElementStringType reads this true flag back; AddPhoneNumberI sets no flag, so that
        // getter answers false, the boolean default.
        addElement(Contact, "PhoneNumbers", "ElementStringType", true, "ElementTypeString", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static long[] GetEmails(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetEmails", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddEmailI(long Contact, int Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddEmailI", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "Emails", "ElementTypeInteger", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static void AddEmailS(long Contact, String Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddEmailS", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "Emails", "ElementStringType", true, "ElementTypeString", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static long[] GetAddresses(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetAddresses", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddAddressI(long Contact, int Kind, @ClassName("android.location.Address") Object value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddAddressI", void.class, Contact, Kind, value, Reference);
        addElement(Contact, "Addresses", "ElementTypeInteger", Kind, "AddressElementValue", value);
    }

    @Implementation
    protected static void AddAddressS(long Contact, String Kind, @ClassName("android.location.Address") Object value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddAddressS", void.class, Contact, Kind, value, Reference);
        addElement(Contact, "Addresses", "ElementStringType", true, "ElementTypeString", Kind, "AddressElementValue", value);
    }

    @Implementation
    protected static long[] GetIMs(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetIMs", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddIMI(long Contact, int Kind, String Protocol, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddIMI", void.class, Contact, Kind, Protocol, Value, Reference);
        addElement(Contact, "IMs", "ImElementTypeInteger", Kind, "ImElementImType", Protocol, "ImElementId", Value);
    }

    @Implementation
    protected static void AddIMS(long Contact, String Kind, String Protocol, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddIMS", void.class, Contact, Kind, Protocol, Value, Reference);
        // IM elements use their own Im* property names, so isImElementStringType, not
        // isElementStringType, reports this flag.
        addElement(Contact, "IMs", "ImElementStringType", true, "ImElementTypeString", Kind, "ImElementImType", Protocol, "ImElementId", Value);
    }

    @Implementation
    protected static long[] GetURLs(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetURLs", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddURLI(long Contact, int Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddURLI", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "URLs", "ElementTypeInteger", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static void AddURLS(long Contact, String Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddURLS", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "URLs", "ElementStringType", true, "ElementTypeString", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static long[] GetEvents(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetEvents", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddEvent(long Contact, String Kind, long Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddEvent", void.class, Contact, Kind, Value, Reference);
        // Events get a string kind but no string-type flag, so isElementStringType answers false
        // for them.
        addElement(Contact, "Events", "ElementTypeString", Kind, "EventElementValue", Value);
    }

    @Implementation
    protected static long[] GetRelations(long Contact) {
        long[] elements = (long[]) NativeCore.call("ContactManagerImpl.GetRelations", long[].class, Contact);
        return elements == null ? new long[0] : elements;
    }

    @Implementation
    protected static void AddRelationI(long Contact, int Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddRelationI", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "Relations", "ElementTypeInteger", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static void AddRelationS(long Contact, String Kind, String Value, String Reference) {
        NativeCore.call("ContactManagerImpl.AddRelationS", void.class, Contact, Kind, Value, Reference);
        addElement(Contact, "Relations", "ElementStringType", true, "ElementTypeString", Kind, "ElementValue", Value);
    }

    @Implementation
    protected static int GetElementTypeInteger(long Value) {
        return (int) NativeCore.call("ContactManagerImpl.GetElementTypeInteger", int.class, Value);
    }

    @Implementation
    protected static int GetElementTypeSpec(long Value) {
        // Answers the -1 that addElement puts unless a spec was given; an element handle that was
        // never added answers 0.
        return (int) NativeCore.call("ContactManagerImpl.GetElementTypeSpec", int.class, Value);
    }

    @Implementation
    protected static String GetElementTypeString(long Value) {
        return (String) NativeCore.call("ContactManagerImpl.GetElementTypeString", String.class, Value);
    }

    @Implementation
    protected static boolean isElementStringType(long Value) {
        return (boolean) NativeCore.call("ContactManagerImpl.isElementStringType", boolean.class, Value);
    }

    @Implementation
    protected static String GetElementValue(long Value) {
        return (String) NativeCore.call("ContactManagerImpl.GetElementValue", String.class, Value);
    }

    @Implementation
    protected static Object GetAddressElementValue(long Value) {
        return (Object) NativeCore.call("ContactManagerImpl.GetAddressElementValue", Object.class, Value);
    }

    @Implementation
    protected static long GetEventElementValue(long Value) {
        // Answers the boxed long that AddEvent stored; with nothing stored, call answers 0L, the
        // long default.
        return (long) NativeCore.call("ContactManagerImpl.GetEventElementValue", long.class, Value);
    }

    @Implementation
    protected static void InsertAccountToArray(long arr, int position, String accountName, String accountType) {
        NativeCore.call("ContactManagerImpl.InsertAccountToArray", void.class, arr, position, accountName, accountType);
    }

    @Implementation
    protected static void SetAccountData(long data_proc, String accountName, String accountType) {
        NativeCore.call("ContactManagerImpl.SetAccountData", void.class, data_proc, accountName, accountType);
    }

    @Implementation
    protected static int GetImElementTypeInteger(long Value) {
        return (int) NativeCore.call("ContactManagerImpl.GetImElementTypeInteger", int.class, Value);
    }

    @Implementation
    protected static String GetImElementTypeString(long Value) {
        return (String) NativeCore.call("ContactManagerImpl.GetImElementTypeString", String.class, Value);
    }

    @Implementation
    protected static boolean isImElementStringType(long Value) {
        return (boolean) NativeCore.call("ContactManagerImpl.isImElementStringType", boolean.class, Value);
    }

    @Implementation
    protected static String GetImElementId(long Value) {
        return (String) NativeCore.call("ContactManagerImpl.GetImElementId", String.class, Value);
    }

    @Implementation
    protected static String GetImElementImType(long Value) {
        return (String) NativeCore.call("ContactManagerImpl.GetImElementImType", String.class, Value);
    }
}
