/*
 * Tests ContactManagerImpl's static calls, the ones native code makes, against a contacts provider
 * registered under the com.android.contacts authority. Native contacts are NativeCore handles
 * holding named fields and lists of element handles. Writing copies a handle's fields into a raw
 * contact and its data rows, which the tests read back as mimetype and column strings. Reading
 * fills a fresh handle through recorded native setter calls, compared either as a describe text
 * dump or as call strings. The After step clears the class's static resolver so each test works
 * against its own provider.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;
import nativecore.ShadowContactManagerImpl;
import providers.StubContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Issue 15: contacts, as native calls ContactManagerImpl, over the stand-in contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppRun {

    /**
     * Scalar field names that describe prints in this order for every contact, printing null for
     * absent ones.
     */
    private static final String[] FIELDS = {"FirstName", "MiddleName", "LastName", "PhoneticFirstName", "PhoneticMiddleName",
            "PhoneticLastName", "Prefix", "Suffix", "NickName", "Organization", "Department", "JobTitle", "Note", "Birthday"};
    /**
     * List names whose values are arrays of element handles.
     */
    private static final String[] LISTS = {"PhoneNumbers", "Emails", "Addresses", "IMs", "URLs", "Events", "Relations"};
    /**
     * Element keys describe prints when set; element handles themselves never appear, so two
     * contacts with equal contents give equal text.
     */
    private static final String[] ELEMENT = {"ElementStringType", "ElementTypeInteger", "ElementTypeString", "ElementTypeSpec",
            "ElementValue", "EventElementValue", "ImElementStringType", "ImElementTypeInteger", "ImElementTypeString",
            "ImElementImType", "ImElementId"};
    // 1990-05-17T10:30:00Z and 2015-06-01T00:00:00Z
    private static final long BIRTHDAY = 642940200000L, WEDDING = 1433116800000L;

    @Before
    public void start() {
        startApp(null);
        // The provider is registered after the app starts, so ContactManagerImpl's queries go to
        // it.
        Robolectric.setupContentProvider(StubContactsProvider.class, "com.android.contacts");
    }

    @After
    public void forgetResolver() {
        // The resolver is static, so it is cleared here to keep one test's provider out of the
        // next test.
        ReflectionHelpers.setStaticField(ContactManagerImpl.class, "resolver", null);
    }

    /** Native contact c: names, two typed and one custom phone, email, address, IM, URL, event, birthday, relations, photo. */
    private static void ivan(long c) {
        NativeCore.put(c, "FirstName", "Ivan");
        NativeCore.put(c, "LastName", "Petrov");
        NativeCore.put(c, "NickName", "Vanya");
        NativeCore.put(c, "Organization", "Roga");
        NativeCore.put(c, "JobTitle", "Boss");
        NativeCore.put(c, "Note", "note");
        NativeCore.put(c, "Birthday", BIRTHDAY);
        NativeCore.put(c, "Photo", new byte[] {1, 2, 3, 4});
        ShadowContactManagerImpl.addElement(c, "PhoneNumbers", "ElementTypeInteger", 4, "ElementValue", "+79001112233");
        ShadowContactManagerImpl.addElement(c, "PhoneNumbers", "ElementStringType", true, "ElementTypeString", "Dacha",
                "ElementValue", "+79004445566");
        ShadowContactManagerImpl.addElement(c, "PhoneNumbers", "ElementTypeInteger", 3, "ElementValue", "+7903", "ElementTypeSpec", 9);
        ShadowContactManagerImpl.addElement(c, "Emails", "ElementTypeInteger", 1, "ElementValue", "ivan@x.org");
        Address a = new Address(null);
        a.setLocality("Moscow");
        a.setThoroughfare("Tverskaya 1");
        a.setPostalCode("125009");
        ShadowContactManagerImpl.addElement(c, "Addresses", "ElementTypeInteger", 2, "AddressElementValue", a);
        ShadowContactManagerImpl.addElement(c, "IMs", "ImElementTypeInteger", 1, "ImElementImType", "skype", "ImElementId", "ivan.p");
        ShadowContactManagerImpl.addElement(c, "URLs", "ElementStringType", true, "ElementTypeString", "Blog", "ElementValue", "http://b");
        ShadowContactManagerImpl.addElement(c, "Events", "ElementTypeString", "Anniversary", "EventElementValue", WEDDING);
        ShadowContactManagerImpl.addElement(c, "Relations", "ElementTypeInteger", 14, "ElementValue", "Olga");
        ShadowContactManagerImpl.addElement(c, "Relations", "ElementTypeInteger", 1, "ElementValue", "Maria");
    }

    /** What the native contact holds, element handles left out. */
    private static String describe(long c) {
        StringBuilder sb = new StringBuilder();
        for (String f : FIELDS)
            sb.append(f).append('=').append(NativeCore.get(c, f)).append('\n');
        sb.append("Photo=").append(Arrays.toString((byte[]) NativeCore.get(c, "Photo"))).append('\n');
        for (String list : LISTS) {
            long[] elements = (long[]) NativeCore.get(c, list);
            // A list that was never set reads as null and is treated as empty.
            for (long e : elements == null ? new long[0] : elements) {
                sb.append(list).append(':');
                for (String p : ELEMENT)
                    if (NativeCore.get(e, p) != null)
                        sb.append(' ').append(p).append('=').append(NativeCore.get(e, p));
                // Addresses are stored as Address objects, so five of their parts are printed
                // instead of a single value.
                Address a = (Address) NativeCore.get(e, "AddressElementValue");
                if (a != null)
                    sb.append(' ').append(Arrays.asList(a.getLocality(), a.getAdminArea(), a.getPostalCode(), a.getCountryName(),
                            a.getThoroughfare()));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private List<String> rows(long rawId) {
        List<String> rows = new ArrayList<>();
        // Only columns data1, data2, data3 and data5 are read, so a row prints as its kind
        // followed by those four values.
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {"mimetype", "data1", "data2", "data3", "data5"},
                "raw_contact_id=?", new String[] {String.valueOf(rawId)}, null)) {
            while (c.moveToNext())
                rows.add(c.getString(0).substring(24) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        return rows;
    }

    private static List<Object> callsFor(long handle) {
        List<Object> calls = new ArrayList<>();
        for (NativeCore.Call call : NativeCore.calls())
            if (call.args.length > 0 && Long.valueOf(handle).equals(call.arg(0)))
                calls.add(call.toString());
        return calls;
    }

    @Test
    public void addContactWritesTheRawContactAndOneRowPerField() {
        ivan(1);
        // The two strings are the local account name and type, and the raw contact is created
        // under them.
        long rawId = ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");

        // Name, organization, nickname, note, photo, birthday (with its time), 3 phones, email, address, IM, URL, 2 relations, event.
        List<String> rows = rows(rawId);
        assertEquals(16, rows.size());
        assertTrue(rows.contains("name null Ivan Petrov null"));
        // The birthday row holds date and time, while the later event row holds only the date,
        // with type 1.
        assertTrue(rows.contains("contact_event 1990-05-17 10:30:00 3 null null"));
        assertTrue(rows.contains("phone_v2 +79004445566 0 Dacha null"));
        assertTrue(rows.contains("phone_v2 +7903 9 null null"));
        // The IM row keeps its id in data1 and its protocol index in data5.
        assertTrue(rows.contains("im ivan.p 2 null 3"));
        // Relation type 14 is written as custom type 0 with the label Other.
        assertTrue(rows.contains("relation Olga 0 Other null"));
        assertTrue(rows.contains("contact_event 2015-06-01 1 null null"));
        try (Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {"account_name", "account_type", "aggregation_mode"},
                "_id=?", new String[] {String.valueOf(rawId)}, null)) {
            assertTrue(c.moveToFirst());
            // The raw contact is made with aggregation mode 3 under the given account.
            assertEquals("localNameAccount localTypeAccount 3", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
        }
        // Raw ids are handed out in sequence, so the next add returns rawId + 1 whatever account
        // it uses.
        assertEquals(rawId + 1, ContactManagerImpl.addContact(1, "a@x.org", "com.google"));
    }

    @Test
    public void getContactDataFillsAFreshContactWithWhatWasWritten() {
        ivan(1);
        long rawId = ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");

        // Handle 2 starts empty and is filled only from the rows written for handle 1.
        assertTrue(ContactManagerImpl.getContactData(2, rawId));
        // The protocol comes back by its index, in the table's spelling; the rest is as written.
        assertEquals(describe(1).replace("skype", "SKYPE"), describe(2));
        assertEquals("ContactManagerImpl.SetBirthday(2, " + BIRTHDAY + ", \"Event.START_DATE\")",
                NativeCore.last("ContactManagerImpl.SetBirthday").toString());
        ContactManagerImpl.getContactAccount(2, rawId);
        assertEquals("ContactManagerImpl.SetContactAccount(2, \"localNameAccount\", \"localTypeAccount\")",
                NativeCore.last("ContactManagerImpl.SetContactAccount").toString());

        // For an unknown raw id, getContactData returns false and neither call makes any native
        // call for the handle.
        assertFalse(ContactManagerImpl.getContactData(3, 987654));
        ContactManagerImpl.getContactAccount(3, 987654);
        assertEquals(Arrays.asList(), callsFor(3));
    }

    @Test
    public void rowsWithoutALabelOrAProtocolAreReadNotFailed() {
        // A phone type without a slot and a relation typed by a null string are written as custom with no label.
        ShadowContactManagerImpl.addElement(1, "PhoneNumbers", "ElementTypeInteger", 11, "ElementValue", "+100");
        ShadowContactManagerImpl.addElement(1, "Relations", "ElementStringType", true, "ElementValue", "Olga");
        long rawId = ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");
        // Another app's IM row with no protocol.
        ContentValues im = new ContentValues();
        im.put("raw_contact_id", rawId);
        im.put("mimetype", "vnd.android.cursor.item/im");
        im.put("data1", "icq42");
        im.put("data2", 3);
        // The IM row is inserted straight through the resolver, with type 3 and no data5 protocol.
        app.getContentResolver().insert(Data.CONTENT_URI, im);

        assertTrue(ContactManagerImpl.getContactData(2, rawId));
        // Rows with no label come back with a null label; the last argument names the column the
        // value was read from.
        assertEquals("ContactManagerImpl.AddPhoneNumberS(2, null, \"+100\", \"Phone.NUMBER\")",
                NativeCore.last("ContactManagerImpl.AddPhoneNumberS").toString());
        assertEquals("ContactManagerImpl.AddRelationS(2, null, \"Olga\", \"Relation.NAME\")",
                NativeCore.last("ContactManagerImpl.AddRelationS").toString());
        assertEquals("ContactManagerImpl.AddIMI(2, 3, null, \"icq42\", \"Im.DATA\")", NativeCore.last("ContactManagerImpl.AddIMI").toString());
        // No birthday was written, so SetBirthday is never called.
        assertNull(NativeCore.last("ContactManagerImpl.SetBirthday"));
    }

    @Test
    public void updateContactReplacesTheRowsOfTheRawContact() {
        ivan(1);
        ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");
        long rawId = ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");
        // The aggregator joins the second raw contact into the first one's contact; a row of another kind is there too.
        ContentValues joined = new ContentValues();
        // contact_id is set to the first raw contact's id, so both raw contacts now share one
        // contact.
        joined.put("contact_id", rawId - 1);
        app.getContentResolver().update(RawContacts.CONTENT_URI, joined, "_id=?", new String[] {String.valueOf(rawId)});
        ContentValues sip = new ContentValues();
        sip.put("raw_contact_id", rawId);
        sip.put("mimetype", "vnd.android.cursor.item/sip_address");
        sip.put("data1", "sip:ivan@x.org");
        app.getContentResolver().insert(Data.CONTENT_URI, sip);

        NativeCore.put(1L, "FirstName", "Petr");
        // Only the name changes on the handle before the update.
        ContactManagerImpl.updateContact(1, rawId);

        List<String> rows = rows(rawId);
        // 17 rows: the 16 rewritten from the handle plus the kept sip row, which the update does
        // not write.
        assertEquals(17, rows.size());
        assertTrue(rows.contains("name null Petr Petrov null"));
        assertTrue(rows.contains("sip_address sip:ivan@x.org null null null"));
        // The other raw contact in the same contact keeps its old name, so the update touches only
        // rows of the raw id given.
        assertTrue(rows(rawId - 1).contains("name null Ivan Petrov null"));

        // Updating an unknown raw id writes no rows for it.
        ContactManagerImpl.updateContact(1, 5555);
        assertEquals(0, rows(5555).size());
    }

    @Test
    public void deleteContactLeavesItOutOfTheCount() {
        long first = ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");
        ContactManagerImpl.addContact(2, "localNameAccount", "localTypeAccount");
        assertEquals(2, ContactManagerImpl.getContactsCount());

        ContactManagerImpl.deleteContact(first);
        assertEquals(1, ContactManagerImpl.getContactsCount());
        // Deleting an unknown id leaves the count unchanged.
        ContactManagerImpl.deleteContact(4242);
        assertEquals(1, ContactManagerImpl.getContactsCount());
    }

    @Test
    public void accountsListTheDevicesAndTheLocalOne() {
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(new Account("a@x.org", "com.google"));
        shadowOf(am).addAccount(new Account("b@y.org", "com.yandex"));

        ContactManagerImpl.getContactAccounts(70);
        ContactManagerImpl.getLocalContactAccount(71);

        List<Object> calls = new ArrayList<>(callsFor(70));
        calls.addAll(callsFor(71));
        // Device accounts come first at indices 0 and 1, in the order the account manager lists
        // them, then the local account at index 2; getLocalContactAccount reports that same local
        // pair.
        assertEquals(Arrays.asList("ContactManagerImpl.InsertAccountToArray(70, 0, \"a@x.org\", \"com.google\")",
                "ContactManagerImpl.InsertAccountToArray(70, 1, \"b@y.org\", \"com.yandex\")",
                "ContactManagerImpl.InsertAccountToArray(70, 2, \"localNameAccount\", \"localTypeAccount\")",
                "ContactManagerImpl.SetAccountData(71, \"localNameAccount\", \"localTypeAccount\")"), calls);
    }

    @Test
    public void doFindQueryGivesTheRawIdsOfTheQueryLessTheSubquery() {
        NativeCore.put(1L, "FirstName", "Ivan");
        NativeCore.put(1L, "LastName", "Petrov");
        NativeCore.put(2L, "FirstName", "Anna");
        NativeCore.put(2L, "LastName", "Petrova");
        NativeCore.put(3L, "LastName", "Sidorov");
        long ivan = ContactManagerImpl.addContact(1, "localNameAccount", "localTypeAccount");
        long anna = ContactManagerImpl.addContact(2, "a@x.org", "com.google");
        ContactManagerImpl.addContact(3, "localNameAccount", "localTypeAccount");

        // Field 2 is the name row's last-name column, so LIKE Petrov% matches both Petrov and
        // Petrova.
        String name = "mimetype='vnd.android.cursor.item/name' AND " + ContactManagerImpl.getFieldName(2) + " LIKE 'Petrov%'";
        assertArrayEquals(new long[] {ivan, anna}, ContactManagerImpl.doFindQuery(name, null));
        // The second argument is a subquery whose raw ids are removed from the first one's, so
        // subtracting the name Anna leaves only the first contact.
        assertArrayEquals(new long[] {ivan}, ContactManagerImpl.doFindQuery(name, ContactManagerImpl.getFieldName(0) + "='Anna'"));
        // Field 21 compares the account type, and an empty subquery removes nothing, like null.
        assertArrayEquals(new long[] {anna}, ContactManagerImpl.doFindQuery(ContactManagerImpl.getFieldName(21) + "='com.google'", ""));
        // An index with no field falls back to data2.
        assertEquals("data2", ContactManagerImpl.getFieldName(99));
        // A selection that cannot be run returns null rather than an empty array.
        assertNull(ContactManagerImpl.doFindQuery("mimetype=", null));
    }
}
