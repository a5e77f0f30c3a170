/*
 * Connects a native contact object, addressed by a long handle, with the Android contacts
 * provider, and works on one raw contact at a time. Reading queries the Data rows of a raw contact
 * and passes each row, by MIME type, to a handler in rowHandlers. The handler turns provider types
 * and labels into kind indexes and pushes the values into native setters. Writing pulls values and
 * element handles from native getters, turns each into an insert on the Data table and applies
 * them all in one batch; an update first batch-deletes the same twelve MIME types and then inserts
 * again. Small int tables map kind indexes to provider type codes in both directions, so the read
 * and write paths depend on the same table order.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.Keep;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, so the cached resolver, the projection and the handler map are shared by
 * all calls into this class.
 */
@SuppressLint("SimpleDateFormat")
class ContactManagerImpl {

    /**
     * getResolver fills this lazily from App.sActivity and reuses it afterwards; the other methods
     * read it through getResolver.
     */
    private static ContentResolver resolver;

    /**
     * Column names returned by getFieldName, addressed by position, with valid indexes 0 to 23.
     * Several positions repeat the same generic data column (DATA1 appears eleven times), so a
     * name alone does not tell which data kind a position stands for. The last three positions are
     * the RawContacts account type and name columns and the photo blob column.
     */
    private static final String[] fieldNames = {
        ContactsContract.CommonDataKinds.Contactables.DATA2,
        ContactsContract.CommonDataKinds.Contactables.DATA5,
        ContactsContract.CommonDataKinds.Contactables.DATA3,
        ContactsContract.CommonDataKinds.Contactables.DATA7,
        ContactsContract.CommonDataKinds.Contactables.DATA8,
        ContactsContract.CommonDataKinds.Contactables.DATA9,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA4,
        ContactsContract.CommonDataKinds.Contactables.DATA6,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA5,
        ContactsContract.CommonDataKinds.Contactables.DATA4,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.CommonDataKinds.Contactables.DATA1,
        ContactsContract.RawContacts.ACCOUNT_TYPE,
        ContactsContract.RawContacts.ACCOUNT_NAME,
        ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    /**
     * Column list for the getContactData query, built once in the static initializer with
     * duplicate names dropped; it stays null until that block has run.
     */
    private static String[] projection;

    /**
     * Stores the account name and type of a raw contact on the native contact.
     */
    static native private void            SetContactAccount(long Contact, String AccountName, String AccountType);

    /**
     * Each scalar getter reads one field from the native contact for the write path. Each setter
     * stores a provider value together with a reference string that names the source column,
     * passed through unchanged.
     */
    static native private String          GetFirstName(long Contact);
    static native private void            SetFirstName(long Contact, String Value, String Reference);
    static native private String          GetMiddleName(long Contact);
    static native private void            SetMiddleName(long Contact, String Value, String Reference);
    static native private String          GetLastName(long Contact);
    static native private void            SetLastName(long Contact, String Value, String Reference);
    static native private String          GetPhoneticFirstName(long Contact);
    static native private void            SetPhoneticFirstName(long Contact, String Value, String Reference);
    static native private String          GetPhoneticMiddleName(long Contact);
    static native private void            SetPhoneticMiddleName(long Contact, String Value, String Reference);
    static native private String          GetPhoneticLastName(long Contact);
    static native private void            SetPhoneticLastName(long Contact, String Value, String Reference);
    static native private String          GetPrefix(long Contact);
    static native private void            SetPrefix(long Contact, String Value, String Reference);
    static native private String          GetSuffix(long Contact);
    static native private void            SetSuffix(long Contact, String Value, String Reference);
    static native private String          GetNickName(long Contact);
    static native private void            SetNickName(long Contact, String Value, String Reference);
    static native private String          GetOrganization(long Contact);
    static native private void            SetOrganization(long Contact, String Value, String Reference);
    static native private String          GetDepartment(long Contact);
    static native private void            SetDepartment(long Contact, String Value, String Reference);
    static native private String          GetJobTitle(long Contact);
    static native private void            SetJobTitle(long Contact, String Value, String Reference);
    static native private String          GetNote(long Contact);
    static native private void            SetNote(long Contact, String Value, String Reference);
    /**
     * addBirthday treats Long.MIN_VALUE from GetBirthday as no birthday; SetBirthday receives
     * epoch milliseconds parsed from Event.START_DATE.
     */
    static native private long            GetBirthday(long Contact);
    static native private void            SetBirthday(long Contact, long Value, String Reference);
    /**
     * A null result from GetPhoto makes addPhoto skip the photo row; SetPhoto receives the display
     * photo read by loadDisplayPhoto, or null when none could be opened.
     */
    static native private byte[]          GetPhoto(long Contact);
    static native private void            SetPhoto(long Contact, byte[] Value, String Reference);

    static native private long[]          GetPhoneNumbers(long Contact);
    static native private void            AddPhoneNumberI(long Contact, int Kind, String Value, String Reference);
    static native private void            AddPhoneNumberSpec(long Contact, int Kind, String Value, String Reference, int Kind2);
    static native private void            AddPhoneNumberS(long Contact, String Kind, String Value, String Reference);

    static native private long[]          GetEmails(long Contact);
    static native private void            AddEmailI(long Contact, int Kind, String Value, String Reference);
    static native private void            AddEmailS(long Contact, String Kind, String Value, String Reference);

    /**
     * Addresses travel as android.location.Address objects; both directions use only locality,
     * admin area, postal code, country name and thoroughfare.
     */
    static native private long[]          GetAddresses(long Contact);
    static native private void            AddAddressI(long Contact, int Kind, Address value, String Reference);
    static native private void            AddAddressS(long Contact, String Kind, Address value, String Reference);

    /**
     * IM adders also carry the protocol name, which is either one of imProtocols or a custom
     * protocol string read from CUSTOM_PROTOCOL.
     */
    static native private long[]          GetIMs(long Contact);
    static native private void            AddIMI(long Contact, int Kind, String Protocol, String Value, String Reference);
    static native private void            AddIMS(long Contact, String Kind, String Protocol, String Value, String Reference);

    static native private long[]          GetURLs(long Contact);
    static native private void            AddURLI(long Contact, int Kind, String Value, String Reference);
    static native private void            AddURLS(long Contact, String Kind, String Value, String Reference);

    /**
     * Events carry only a string kind, a localized type name or a custom label, plus the date as
     * epoch milliseconds.
     */
    static native private long[]          GetEvents(long Contact);
    static native private void            AddEvent(long Contact, String Kind, long Value, String Reference);

    /**
     * AddRelationI takes an index into relationTypes, or 14 for the localized "Other" label; 14
     * lies past the end of the table, and buildRelationOperation writes it back as that label.
     */
    static native private long[]          GetRelations(long Contact);
    static native private void            AddRelationI(long Contact, int Kind, String Value, String Reference);
    static native private void            AddRelationS(long Contact, String Kind, String Value, String Reference);

    // Методы для обработки значений из массивов
    static native private int             GetElementTypeInteger(long Value);
    /**
     * buildPhoneOperation treats -1 from GetElementTypeSpec as no raw provider type attached.
     */
    static native private int             GetElementTypeSpec(long Value);
    static native private String          GetElementTypeString(long Value);
    /**
     * The phone, email, address, website and relation builders use isElementStringType to choose
     * between the custom-label path and the index path; IM elements use their own accessors below.
     */
    static native private boolean         isElementStringType(long Value);
    static native private String          GetElementValue(long Value);
    static native private Address         GetAddressElementValue(long Value);
    /**
     * addEvent treats Long.MIN_VALUE from GetEventElementValue as no date and writes no row.
     */
    static native private long            GetEventElementValue(long Value);

    /**
     * Both fill native account records: InsertAccountToArray at a given position of an array,
     * SetAccountData into a single record.
     */
    static native private void InsertAccountToArray(long arr, int position, String accountName, String accountType);
    static native private void SetAccountData(long data_proc, String accountName, String accountType);

    /**
     * IM elements have their own accessors for the kind, the account id stored in Im.DATA and the
     * protocol name.
     */
    static native private int             GetImElementTypeInteger(long Value);
    static native private String          GetImElementTypeString(long Value);
    static native private boolean         isImElementStringType(long Value);
    static native private String          GetImElementId(long Value);
    static native private String          GetImElementImType(long Value);

    /**
     * Maps a phone kind index to a Phone.TYPE code. Index 0 and index 5 both hold 0, the
     * provider's TYPE_CUSTOM, and only the labels "TypeUndefined" and "IPhone" tell them apart.
     * matchTypeByValue reverses this mapping, so reordering entries changes what the kind indexes
     * already held on the native side mean.
     */
    static private final int[] phoneTypes = {
            0,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            0,
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
    };

    /**
     * Same scheme for Email.TYPE: index 0 is the undefined kind, written as a custom type with the
     * label "TypeUndefined".
     */
    static private final int[] emailTypes = {
            0,
            ContactsContract.CommonDataKinds.Email.TYPE_WORK,
            ContactsContract.CommonDataKinds.Email.TYPE_HOME,
            ContactsContract.CommonDataKinds.Email.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Email.TYPE_OTHER
    };

    /**
     * Only four slots, so lookupType turns any address kind index of 4 or more into 0.
     */
    static private final int[] addressTypes = {
            0,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER
    };

    /**
     * Same scheme for Im.TYPE, with kind indexes 0 to 3.
     */
    static private final int[] imTypes = {
            0,
            ContactsContract.CommonDataKinds.Im.TYPE_WORK,
            ContactsContract.CommonDataKinds.Im.TYPE_HOME,
            ContactsContract.CommonDataKinds.Im.TYPE_OTHER
    };

    /**
     * Website.TYPE codes for kind indexes 1 to 7; index 0 is the undefined kind.
     */
    static private final int[] urlTypes = {
            0,
            ContactsContract.CommonDataKinds.Website.TYPE_WORK,
            ContactsContract.CommonDataKinds.Website.TYPE_HOME,
            ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE,
            ContactsContract.CommonDataKinds.Website.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Website.TYPE_BLOG,
            ContactsContract.CommonDataKinds.Website.TYPE_PROFILE,
            ContactsContract.CommonDataKinds.Website.TYPE_FTP
    };

    /**
     * Relation.TYPE codes for kind indexes 1 to 13; index 0, and any index past the end such as
     * 14, is written as a custom "Other" label.
     */
    static private final int[] relationTypes = {
            0,
            ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_FATHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_PARENT,
            ContactsContract.CommonDataKinds.Relation.TYPE_SISTER,
            ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER,
            ContactsContract.CommonDataKinds.Relation.TYPE_CHILD,
            ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND,
            ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE,
            ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER,
            ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER,
            ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT,
            ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
            ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE
    };

    /**
     * Each position equals the provider's Im.PROTOCOL_* code, for example "SKYPE" at 3. The read
     * path indexes this array with the stored PROTOCOL value, and the write path stores the index
     * found here.
     */
    private final static String[] imProtocols = {
            "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER", "NETMEETING"
    };

    /**
     * parseContactDate tries these in this order. The longer patterns come first because
     * SimpleDateFormat.parse ignores trailing text: "yyyy-MM-dd" alone would accept "1990-05-17
     * 14:30:00" and drop the time.
     */
    final static String[] datePatterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "--MM-dd HH:mm:ss", "--MM-dd"};

    /**
     * Looks up the account of one raw contact and hands its name and type to the native contact;
     * an unknown raw id leaves the native contact unchanged.
     */
    @Keep
    public static void getContactAccount(long Contact, long RawId) {
        ContentResolver contentResolver = getResolver();

        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}, ContactsContract.RawContacts._ID + "=?", new String[] { String.valueOf(RawId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                SetContactAccount(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)), cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));
            cursor.close();
        }
    }

    // Загружает основные данные контакта в соответствующие приемники
    @Keep
    public static boolean getContactData(long Contact, long RawId) {
        // Stays false when the query yields no rows, which happens both for an unknown raw id and
        // for a raw contact with none of the listed MIME types.
        boolean ContactExists = false;

        ContentResolver contentResolver = getResolver();
        // The selection limits rows to the given raw contact and to the twelve MIME types that
        // have handlers; only the raw id is bound as an argument, and the MIME strings are
        // constants. Sorting by MIMETYPE makes the rows of one kind arrive together.
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data.RAW_CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "\')", new String[] {String.valueOf(RawId)}, ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnMimetype = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.MIMETYPE);
                RowHandler handler;

                do {
                    String mimetype = cursor.getString(columnMimetype);
                    // A MIME type without a handler would be skipped here, though the selection
                    // already keeps such rows out.
                    handler = rowHandlers.get(mimetype);
                    if (handler != null) {
                        // Each handler reads its columns by name through getColumnIndex, so every
                        // column it reads must be in projection or resolve to one that is; a
                        // missing name gives index -1.
                        handler.handleRow(cursor, Contact, RawId);
                    }
                } while (cursor.moveToNext());

                ContactExists = true;
            }

            cursor.close();
        }

        return ContactExists;
    }

    /**
     * Creates a raw contact under the given account with aggregation disabled, so the provider
     * does not merge it into other contacts, then writes all data rows in a second batch. The raw
     * id is returned even if that second batch fails, because insertContactData only prints the
     * error.
     */
    @Keep
    public static long addContact(long Contact, String accountName, String accountType) {

        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

        // parseId reads the trailing numeric segment of the returned row Uri; for example
        // ".../raw_contacts/42" gives 42.
        long rawId = ContentUris.parseId(getResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));

        insertContactData(Contact, rawId);

        return rawId;
    }

    /**
     * Replaces all data rows of the twelve handled MIME types with the current native values; rows
     * of any other MIME type are left in place. An unknown raw id makes this a no-op.
     */
    @Keep
    public static void updateContact(long Contact, long RawId) {

        ContentResolver contentResolver = getResolver();
        // Used only as an existence check; the _ID column is never read.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID,},
                ContactsContract.RawContacts._ID+"=?",
                new String[] {String.valueOf(RawId),},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<>();

                // remove the existing data rows before writing them again
                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "\' OR " + ContactsContract.Data.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "\')", new String[]{String.valueOf(RawId)})
                        .build()
                );

                // A failure of the delete batch is printed, and the insert below still runs.
                try {

                    getResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The cursor is closed before insertContactData starts its own batch.
                cursor.close();

                // The same raw id is reused, so the new rows belong to the existing raw contact.
                insertContactData(Contact, RawId);

            } else {
                cursor.close();
            }
        }
    }

    /**
     * Deletes through the plain, non-sync-adapter Uri, so the provider marks the raw contact as
     * deleted instead of removing it at once; getContactsCount leaves such rows out through
     * DELETED.
     */
    @Keep
    public static void deleteContact(long RawId) {
        ContentResolver contentResolver = getResolver();
        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + "=?", new String[] {String.valueOf(RawId)});
    }

    @Keep
    public static int getContactsCount() {
        // Counts raw contacts that are not marked deleted, across all accounts, by taking the size
        // of a cursor over their ids; gives 0 when the query returns no cursor.
        int result = 0;

        ContentResolver contentResolver = getResolver();
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID,},
                ContactsContract.RawContacts.DELETED+"='0'",
                null,
                null);
        if (cursor != null) {

            result = cursor.getCount();

            cursor.close();
        }

        return result;
    }

    @Keep
    public static void getContactAccounts(long array) {
        AccountManager accountManager = AccountManager.get(App.sActivity);
        Account[] accounts = accountManager.getAccounts();

        // Writes device accounts into the native array at positions 0 to n-1, then the local
        // pseudo account at position n, so the array receives n+1 entries; with no accounts only
        // the local one is written, at position 0.
        for (int i=0; i<accounts.length; i++) {
            InsertAccountToArray(array, i, accounts[i].name, accounts[i].type);
        }

        // These two strings form the local pseudo account and match those used by
        // getLocalContactAccount.
        InsertAccountToArray(array, accounts.length, "localNameAccount", "localTypeAccount");
    }

    @Keep
    public static void getLocalContactAccount(long data) {
        // Fills a single native record with the same pseudo account that getContactAccounts adds
        // last.
        SetAccountData(data, "localNameAccount", "localTypeAccount");
    }

    @Keep
    public static String getFieldName(int index) {
        String fieldName;
        // Any index outside 0 to 23 gives the name at index 0 instead of failing; for example -1
        // and 24 both return the same column as index 0.
        if (index >= 0 && index < fieldNames.length) {
            fieldName = fieldNames[index];
        } else {
            fieldName = fieldNames[0];
        }

        return fieldName;
    }

    @Keep
    public static long[] doFindQuery(String query, String subquery) {
        // Runs query as a raw selection on the Data table and returns the distinct raw contact ids
        // it matches, in first-seen order, minus every id that subquery matches when subquery is
        // non-empty. For example, query rows with raw ids 5, 7, 5, 9 and subquery rows with 7 give
        // [5, 9]. Any exception, including one from a malformed selection, gives null instead of
        // an array.
        try {
            ArrayList<Long> rawIds = new ArrayList<>();
            ContentResolver contentResolver = getResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                            ContactsContract.Data.RAW_CONTACT_ID
                    },
                    query,
                    null,
                    null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    int column = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    long rawId;

                    do {
                        rawId = cursor.getLong(column);

                        // A raw contact has one Data row per item, so the same id recurs; the
                        // contains check keeps each id once.
                        if (!rawIds.contains(rawId))
                            rawIds.add(rawId);

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // A null or empty subquery means nothing is excluded.
            if (subquery != null && !subquery.isEmpty()) {
                Cursor subqueryCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[] {
                                ContactsContract.Data.RAW_CONTACT_ID
                        },
                        subquery,
                        null,
                        null
                );

                if (subqueryCursor != null) {
                    if (subqueryCursor.moveToFirst()) {

                        int column = subqueryCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

                        do {
                            // Removes the id by value; an id not in the list is ignored, and since
                            // each id occurs at most once, one removal is enough.
                            rawIds.remove(Long.valueOf(subqueryCursor.getLong(column)));
                        } while (subqueryCursor.moveToNext());
                    }

                    subqueryCursor.close();
                }
            }

            // Copies the boxed ids into a primitive array for the native caller; an empty list
            // gives an empty array.
            long[] result = new long[rawIds.size()];
            for (int i=0; i<result.length; i++) {
                result[i] = rawIds.get(i);
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects every insert for one raw contact into a single batch and applies it once. Name,
     * organization, nickname and note rows are added every time, even when the native values are
     * null, while photo, birthday and events may be skipped. Earlier rows are not removed here, so
     * callers pass either a new raw contact or one whose rows were deleted first, as updateContact
     * does.
     */
    public static void insertContactData(long Contact, long RawId) {
        ArrayList<ContentProviderOperation> dataValues = new ArrayList<>();

        dataValues.add(buildNameOperation(Contact, RawId));

        dataValues.add(buildOrganizationOperation(Contact, RawId));

        dataValues.add(buildNicknameOperation(Contact, RawId));

        dataValues.add(buildNoteOperation(Contact, RawId));

        addPhoto(dataValues, Contact, RawId);

        addBirthday(dataValues, Contact, RawId);

        // записываем телефоны из массива
        long[] phones = GetPhoneNumbers(Contact);
        // The native handle array may be empty, and each handle is read by its builder.
        for (int i=0; i<phones.length; i++) {
            dataValues.add(buildPhoneOperation(phones[i], RawId));
        }

        // записываем email из массива
        long[] emails = GetEmails(Contact);
        for (int i=0; i<emails.length; i++) {
            dataValues.add(buildEmailOperation(emails[i], RawId));
        }

        // записываем адреса из массива
        long[] addresses = GetAddresses(Contact);
        for (int i=0; i<addresses.length; i++) {
            dataValues.add(buildAddressOperation(addresses[i], RawId));
        }

        // записываем мгновенные сообщения из массива
        long[] ims = GetIMs(Contact);
        for (int i=0; i<ims.length; i++) {
            dataValues.add(buildImOperation(ims[i], RawId));
        }

        // Website elements, one Data row each.
        long[] urls = GetURLs(Contact);
        for (int i=0; i<urls.length; i++) {
            dataValues.add(buildWebsiteOperation(urls[i], RawId));
        }

        // Relation elements, one Data row each.
        long[] relations = GetRelations(Contact);
        for (int i=0; i<relations.length; i++) {
            dataValues.add(buildRelationOperation(relations[i], RawId));
        }

        long[] events = GetEvents(Contact);
        for (int i=0; i<events.length; i++) {
            // addEvent appends to the list itself because it may skip an element, while the other
            // builders return one operation per element.
            addEvent(dataValues, events[i], RawId);
        }

        try {
            // Exceptions from applyBatch are printed and swallowed, so the caller gets no sign of
            // a failed write.
            getResolver().applyBatch(ContactsContract.AUTHORITY, dataValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starting point for every Data row: an insert bound to the raw contact id, to which callers
     * add MIMETYPE and the columns of their kind.
     */
    private static ContentProviderOperation.Builder newDataBuilder(long RawId) {
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, RawId);
    }

    /**
     * All eight name parts go into one StructuredName row, and null native values become null
     * columns.
     */
    private static ContentProviderOperation buildNameOperation(long Contact, long RawId) {
        return newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,        GetFirstName(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,       GetMiddleName(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,       GetLastName(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,   GetPhoneticFirstName(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,  GetPhoneticMiddleName(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,  GetPhoneticLastName(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,            GetSuffix(Contact))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,            GetPrefix(Contact))
                .build();
    }

    /**
     * Company, department and title share one Organization row.
     */
    private static ContentProviderOperation buildOrganizationOperation(long Contact, long RawId) {
        return newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,             GetOrganization(Contact))
                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,          GetDepartment(Contact))
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,               GetJobTitle(Contact))
                .build();
    }

    /**
     * One Nickname row holding the single native nickname.
     */
    private static ContentProviderOperation buildNicknameOperation(long Contact, long RawId) {
        return newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,                    GetNickName(Contact))
                .build();
    }

    private static ContentProviderOperation buildNoteOperation(long Contact, long RawId) {
        return newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE,                         GetNote(Contact))
                .build();
    }

    /**
     * Writes the native bytes into Photo.PHOTO; a null result adds no row, so an update then
     * leaves the raw contact without a photo row.
     */
    private static void addPhoto(ArrayList<ContentProviderOperation> dataValues, long Contact, long RawId) {
        byte[] photo = GetPhoto(Contact);

        if (photo != null) {
            dataValues.add(newDataBuilder(RawId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,              photo)
                    .build());
        }
    }

    /**
     * Reuses the caller's formatter by swapping its pattern, so the time zone set by the caller
     * carries over; returns null instead of throwing when this pattern does not match.
     */
    private static Date parseDateWithPattern(String dateValue, SimpleDateFormat sdf, String pattern) {
        try {
            sdf.applyPattern(pattern);
            return sdf.parse(dateValue);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Tries datePatterns in UTC and stops at the first success, then falls back to the default
     * locale's short date format; returns null if nothing matches. For example, "--05-17" fails
     * the first three patterns and matches "--MM-dd", which leaves the year to SimpleDateFormat's
     * default.
     */
    private static Date parseContactDate(String dateValue) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        for (int i = 0; i < datePatterns.length; i++) {
            date = parseDateWithPattern(dateValue, sdf, datePatterns[i]);
            // Stops once a date was found or the last pattern has been tried; otherwise it moves
            // on to the next pattern.
            if (!(i + 1 < datePatterns.length && date == null)) {
                break;
            }
        }

        if (date == null) {
            // The locale's short format is the last resort for dates stored in another layout, and
            // it is parsed in UTC like the patterns.
            SimpleDateFormat defFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
            defFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                date = defFormat.parse(dateValue);
            } catch (ParseException e) {
                date = null;
            }
        }

        return date;
    }

    /**
     * Writes the birthday as an Event row of TYPE_BIRTHDAY. Year 1600 marks a date without a year,
     * written as "--MM-dd", and any time other than midnight UTC is appended. For example,
     * 1600-03-08 00:00 UTC becomes "--03-08", and 1985-11-02 09:15:00 UTC becomes "1985-11-02
     * 09:15:00".
     */
    private static void addBirthday(ArrayList<ContentProviderOperation> dataValues, long Contact, long RawId) {
        long birthday = GetBirthday(Contact);
        if (birthday == Long.MIN_VALUE) {
            return;
        }

        Date bdate = new Date(birthday);
        // The Calendar used for the year check works in the default time zone, while the formatter
        // below works in UTC.
        Calendar c = Calendar.getInstance();
        c.setTime(bdate);

        SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String pattern;

        if (c.get(Calendar.YEAR) == 1600) {
            pattern = "--MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }

        // The formatter first renders only the time of day in UTC to test for midnight, and is
        // then switched to the date pattern.
        if (!sdf.format(c.getTime()).equalsIgnoreCase(" 00:00:00")) {
            pattern += " HH:mm:ss";
        }

        sdf.applyPattern(pattern);
        String formatted = sdf.format(bdate);

        dataValues.add(newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, formatted)
                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                .build());
    }

    /**
     * Here element is a handle from GetPhoneNumbers, not a contact handle. The same holds
     * for the other per-element builders.
     */
    private static ContentProviderOperation buildPhoneOperation(long element, long RawId) {
        // The number comes from the element; TYPE and LABEL are chosen below.
        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,                      GetElementValue(element));

        // A string-typed element is stored as TYPE_CUSTOM with its own text as the label.
        if (isElementStringType(element)) {
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,                     ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,                    GetElementTypeString(element));
        } else {
            // A spec other than -1 replaces the mapped type only when the index maps to
            // TYPE_OTHER. This pairs with the phone row handler, which reports a type missing from
            // phoneTypes through AddPhoneNumberSpec as kind 3 with the raw type; a pager number
            // read that way is written back as TYPE_PAGER.
            int spec = GetElementTypeSpec(element);
            int elementType = GetElementTypeInteger(element);
            int phoneTypeValue = lookupType(elementType, 0, phoneTypes);

            if (spec != -1 && phoneTypeValue == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
                phoneTypeValue = spec;
            }

            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,                     phoneTypeValue);

            // Index 5 and index 0 both map to type 0, so these labels are what matchTypeByValue
            // uses to tell them apart on the next read.
            if (elementType == 5)
                builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,                "IPhone");
            else if (elementType == 0)
                builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,                "TypeUndefined");
        }

        return builder.build();
    }

    private static ContentProviderOperation buildEmailOperation(long element, long RawId) {
        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA,                        GetElementValue(element));

        if (isElementStringType(element)) {
            builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,                     ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
            builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL,                    GetElementTypeString(element));
        } else {
            int elementType = GetElementTypeInteger(element);
            // An index outside emailTypes becomes type 0; only index 0 also gets the
            // "TypeUndefined" label.
            builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,                     lookupType(elementType, 0, emailTypes));

            if (elementType == 0)
                builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL,                "TypeUndefined");
        }

        return builder.build();
    }

    private static ContentProviderOperation buildAddressOperation(long element, long RawId) {
        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

        // Only five Address fields are copied; the provider's other postal columns are not set.
        Address address = GetAddressElementValue(element);

        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,                  address.getLocality())
               .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,                address.getAdminArea())
               .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,              address.getPostalCode())
               .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,               address.getCountryName())
               .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,                address.getThoroughfare());

        if (isElementStringType(element)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,              ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,             GetElementTypeString(element));
        } else {
            int elementType = GetElementTypeInteger(element);
            // Index values 4 and up fall back to type 0 through lookupType.
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,              lookupType(elementType, 0, addressTypes));

            if (elementType == 0)
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,         "TypeUndefined");
        }

        return builder.build();
    }

    private static ContentProviderOperation buildImOperation(long element, long RawId) {
        String protocolName = GetImElementImType(element);
        // The protocol name is matched case-insensitively, so "skype" is stored as PROTOCOL "3". A
        // name not in imProtocols, such as "foo", is stored as "-1", the provider's custom
        // protocol code, with the name itself in CUSTOM_PROTOCOL.
        int protocolIndex = findImProtocolIndex(protocolName);

        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Im.DATA,                           GetImElementId(element))
                .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,                       String.valueOf(protocolIndex));
        if (protocolIndex == -1)
            builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,             protocolName);

        // IM elements use their own string-type test and accessors instead of the shared ones.
        if (isImElementStringType(element)) {
            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,                        ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
            builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL,                       GetImElementTypeString(element));
        } else {
            int elementType = GetImElementTypeInteger(element);
            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,                        lookupType(elementType, 0, imTypes));

            if (elementType == 0)
                builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL,                   "TypeUndefined");
        }

        return builder.build();
    }

    private static ContentProviderOperation buildWebsiteOperation(long element, long RawId) {
        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.URL,                       GetElementValue(element));

        if (isElementStringType(element)) {
            builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,                   ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
            builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL,                  GetElementTypeString(element));
        } else {
            int elementType = GetElementTypeInteger(element);
            // Indexes 1 to 7 map to Website types; anything else becomes type 0.
            builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,                   lookupType(elementType, 0, urlTypes));

            if (elementType == 0)
                builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL,              "TypeUndefined");
        }

        return builder.build();
    }

    private static ContentProviderOperation buildRelationOperation(long element, long RawId) {
        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Relation.NAME,                     GetElementValue(element));

        if (isElementStringType(element)) {
            builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE,                  ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM);
            builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL,                 GetElementTypeString(element));
        } else {
            int elementType = GetElementTypeInteger(element);
            int relationType = lookupType(elementType, 0, relationTypes);

            // relationTypes[0] is 0 and lookupType returns 0 for indexes past the end, so this
            // branch covers index 0 and also index 14. Both are written as custom "Other" in the
            // current locale's language, which the read path turns back into 14.
            if (relationType == 0) {
                builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE,              ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM);
                builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL, (isRussianLocale() ? "Другой" : "Other"));
            } else {
                builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE,              relationType);
            }
        }

        return builder.build();
    }

    private static void addEvent(ArrayList<ContentProviderOperation> dataValues, long element, long RawId) {
        // Writes one Event row for a native event, or nothing when it has no date or the date
        // reads as year 1, January 1 at zero hour, minute and second in the default time zone. The
        // type comes from the localized label: a match gives 1 or 2, and any other label becomes
        // custom type 0 with the label kept. For example, "Anniversary" in an English locale gives
        // type 1, and "Graduation" gives type 0 with label "Graduation".
        long eventDate = GetEventElementValue(element);
        if (eventDate == Long.MIN_VALUE) {
            return;
        }

        Date evDate = new Date(eventDate);
        Calendar c = Calendar.getInstance();
        c.setTime(evDate);

        if (c.get(Calendar.YEAR) == 1 && c.get(Calendar.MONTH) == 0 && c.get(Calendar.DATE) == 1 &&
                c.get(Calendar.HOUR) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String pattern;

        // Unlike addBirthday, which checks for exactly 1600, this treats any year up to 1600 as
        // having no year.
        if (c.get(Calendar.YEAR) <= 1600) {
            pattern = "--MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }

        // Same midnight test as in addBirthday: a non-zero UTC time of day adds " HH:mm:ss" to the
        // pattern.
        if (!sdf.format(c.getTime()).equalsIgnoreCase(" 00:00:00")) {
            pattern += " HH:mm:ss";
        }

        sdf.applyPattern(pattern);
        String formatted = sdf.format(evDate);

        ContentProviderOperation.Builder builder = newDataBuilder(RawId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, formatted);

        String typeLabel = GetElementTypeString(element);

        // The lookup uses only the current locale's labels, so a label in the other language gets
        // type 0 and is stored as a custom label.
        int type = getEventTypeCode(typeLabel);

        builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, type);

        if (type == 0) builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL,        typeLabel);

        dataValues.add(builder.build());
    }

    /**
     * Reverses lookupType for the read path. When the provider type equals defaultValue, the
     * custom type 0, the label decides: "IPhone" gives 5 for phones only, "TypeUndefined" gives 0,
     * and anything else gives -1, meaning a free-text label. Otherwise it returns the first index
     * from 1 whose entry equals the provider type, or -111 when none does. For example,
     * Email.TYPE_HOME gives 2, and Phone.TYPE_PAGER gives -111.
     */
    private static int matchTypeByValue(int providerType, String label, int defaultValue, int[] typeArray) {
        int result;

        if (providerType == defaultValue) {
            if (typeArray == phoneTypes && "IPhone".equals(label))
                result =                                                                              5;
            else if ("TypeUndefined".equals(label))               result =                       0;
            else                                                       result =                      -1;
        } else {
            result =                                                                              -111;
            // The search starts at 1 because index 0 holds the custom type, which the branch above
            // has already handled.
            for (int i = 1; i < typeArray.length; i++) {
                if (providerType == typeArray[i]) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the position of a case-insensitive match in imProtocols, or -1 for an unknown or
     * null name, since equalsIgnoreCase(null) is false.
     */
    private static int findImProtocolIndex(String protocolName) {
        for (int i=0; i<imProtocols.length; i++) {
            if (imProtocols[i].equalsIgnoreCase(protocolName))
                return i;
        }

        return -1;
    }

    /**
     * Bounds-checked table read: an index outside the array gives defaultValue, so lookupType(4,
     * 0, addressTypes) gives 0 because addressTypes has four entries.
     */
    private static int lookupType(int typeIndex, int defaultValue, int[] array) {
        if (typeIndex < 0 || typeIndex >= array.length)
            return defaultValue;
        return array[typeIndex];
    }

    /**
     * One implementation per MIME type; it receives the cursor already on a row of that type and
     * pushes the row's values into the native contact. It must not move the cursor, since
     * getContactData advances it after each call.
     */
    interface RowHandler {
        void handleRow(Cursor cursor, long Contact, long RawId);
    }

    /**
     * Keyed by Data MIMETYPE; filled in the static block below and read by getContactData.
     */
    static private final HashMap<String, RowHandler> rowHandlers = new HashMap<String, RowHandler>();

    static {

        // Static field initializers and this block run in textual order, so rowHandlers and
        // imProtocols already exist here. Many kind-specific column constants are aliases of the
        // same generic data columns, so addUnique keeps each name once in the projection.
        ArrayList<String> fields = new ArrayList<>();

        addUnique(ContactsContract.CommonDataKinds.Contactables.MIMETYPE, fields);

        addUnique(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredName.PREFIX, fields);

        addUnique(ContactsContract.CommonDataKinds.Nickname.NAME, fields);

        addUnique(ContactsContract.CommonDataKinds.Organization.COMPANY, fields);
        addUnique(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, fields);
        addUnique(ContactsContract.CommonDataKinds.Organization.TITLE, fields);

        addUnique(ContactsContract.CommonDataKinds.Note.NOTE, fields);

        // DATA15 is the generic column that Photo.PHOTO refers to.
        addUnique(ContactsContract.Data.DATA15, fields);

        addUnique(ContactsContract.CommonDataKinds.Phone.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.Phone.LABEL, fields);
        addUnique(ContactsContract.CommonDataKinds.Phone.NUMBER, fields);

        addUnique(ContactsContract.CommonDataKinds.Email.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.Email.LABEL, fields);
        addUnique(ContactsContract.CommonDataKinds.Email.DATA, fields);

        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.REGION, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.CITY, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.STREET, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, fields);

        addUnique(ContactsContract.CommonDataKinds.Im.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.Im.LABEL, fields);
        addUnique(ContactsContract.CommonDataKinds.Im.DATA, fields);
        // Im.CUSTOM_PROTOCOL is not listed, but the Im handler can still read it, because it
        // shares its generic data column with StructuredName.SUFFIX, which is added above.
        addUnique(ContactsContract.CommonDataKinds.Im.PROTOCOL, fields);

        addUnique(ContactsContract.CommonDataKinds.Website.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.Website.LABEL, fields);
        addUnique(ContactsContract.CommonDataKinds.Website.URL, fields);

        addUnique(ContactsContract.CommonDataKinds.Relation.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.Relation.LABEL, fields);
        addUnique(ContactsContract.CommonDataKinds.Relation.NAME, fields);

        addUnique(ContactsContract.CommonDataKinds.Event.TYPE, fields);
        addUnique(ContactsContract.CommonDataKinds.Event.LABEL, fields);
        addUnique(ContactsContract.CommonDataKinds.Event.START_DATE, fields);

        addUnique(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID, fields);
        addUnique(ContactsContract.Contacts.PHOTO_ID, fields);

        // toArray fills the pre-sized array in list order, so MIMETYPE comes first.
        projection = new String[fields.size()];
        fields.toArray(projection);

        rowHandlers.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {
                        // Each name part is pushed with a reference string that names its provider
                        // column.
                        SetFirstName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)), "StructuredName.GIVEN_NAME");
                        SetMiddleName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)), "StructuredName.MIDDLE_NAME");
                        SetLastName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)), "StructuredName.FAMILY_NAME");
                        SetPhoneticFirstName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)), "StructuredName.PHONETIC_GIVEN_NAME");
                        SetPhoneticMiddleName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)), "StructuredName.PHONETIC_MIDDLE_NAME");
                        SetPhoneticLastName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)), "StructuredName.PHONETIC_FAMILY_NAME");
                        SetSuffix(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)), "StructuredName.SUFFIX");
                        SetPrefix(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)), "StructuredName.PREFIX");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {
                        SetNickName(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)), "Nickname.NAME");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {
                        SetOrganization(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)), "Organization.COMPANY");
                        SetDepartment(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)), "Organization.DEPARTMENT");
                        SetJobTitle(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)), "Organization.TITLE");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {
                        SetNote(Contact, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)), "Note.NOTE");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    public void handleRow(Cursor cursor, long Contact, long RawId) {
                        // Ignores the cursor and opens the raw contact's display photo instead of
                        // the thumbnail column; null reaches SetPhoto when there is no photo.
                        SetPhoto(Contact, loadDisplayPhoto(RawId), "Phone.PHOTO");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        // Three outcomes follow. A known type, or a special label on the custom
                        // type, gives AddPhoneNumberI with the index. A type missing from
                        // phoneTypes gives AddPhoneNumberSpec with the TYPE_OTHER slot and the raw
                        // type. A custom type with a free label gives AddPhoneNumberS.
                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        int providerType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        int returnType = matchTypeByValue(providerType, label, 0, phoneTypes);

                        if (returnType != -1) {
                            // The inner call maps TYPE_OTHER, which finds index 3 in phoneTypes.
                            if (returnType == -111)
                                AddPhoneNumberSpec(Contact, matchTypeByValue(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, label, 0, phoneTypes), cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER", providerType);
                            else
                                AddPhoneNumberI(Contact, returnType, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER");
                        } else
                            AddPhoneNumberS(Contact, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                        int providerType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        // -1 means a custom type with a free-text label, which is passed on as a
                        // string.
                        int returnType = matchTypeByValue(providerType, label, 0, emailTypes);

                        if (returnType != -1)
                            AddEmailI(Contact, returnType, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), "Email.DATA");
                        else
                            AddEmailS(Contact, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), "Email.DATA");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        // The Address is built with a null locale and receives only the fields
                        // that buildAddressOperation writes back.
                        Address address = new Address(null);
                        address.setLocality(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                        address.setAdminArea(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
                        address.setPostalCode(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                        address.setCountryName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                        address.setThoroughfare(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));

                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                        int providerType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        int returnType = matchTypeByValue(providerType, label, 0, addressTypes);

                        if (returnType != -1)
                            AddAddressI(Contact, returnType, address, "StructuredPostal.FORMATTED_ADDRESS");
                        else
                            AddAddressS(Contact, label, address, "StructuredPostal.FORMATTED_ADDRESS");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        String protocolName = "";
                        // PROTOCOL holds the index as a string. -1 (or none) is Im.PROTOCOL_CUSTOM, whose
                        // name is kept in CUSTOM_PROTOCOL; any other value indexes imProtocols.
                        String protocol = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                        // A null PROTOCOL is treated as the custom protocol code -1.
                        int protocolIndex = protocol == null ? -1 : Integer.parseInt(protocol);

                        // Custom protocols keep their name in CUSTOM_PROTOCOL; known ones take
                        // their name from imProtocols by code.
                        if (protocolIndex == -1)
                            protocolName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                        else
                            protocolName = imProtocols[protocolIndex];

                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
                        int providerType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        // -1 means a custom type with a free-text label, which AddIMS receives.
                        int returnType = matchTypeByValue(providerType, label, 0, imTypes);

                        if (returnType != -1)
                            AddIMI(Contact, returnType, protocolName, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)), "Im.DATA");
                        else
                            AddIMS(Contact, label, protocolName, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)), "Im.DATA");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                        int providerType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        // -1 means a custom type with a free-text label, which AddURLS receives.
                        int returnType = matchTypeByValue(providerType, label, 0, urlTypes);

                        if (returnType != -1)
                            AddURLI(Contact, returnType, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)), "Website.URL");
                        else
                            AddURLS(Contact, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)), "Website.URL");
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        // START_DATE is parsed by parseContactDate; a row whose date cannot be
                        // parsed is skipped entirely.
                        Date date = parseContactDate(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));

                        if (date != null) {
                            long dateMillis = date.getTime();
                            String label;

                            int eventType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                            // Birthdays go to the single birthday field; other events go to the
                            // event list with a label, either the stored custom label or the
                            // localized name that getEventLabel gives for types 1 and 2.
                            if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                                SetBirthday(Contact, dateMillis, "Event.START_DATE");
                            else {
                                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                                if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                                    label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
                                } else {
                                    label = getEventLabel(type);
                                }

                                AddEvent(Contact, label, dateMillis, "Event.START_DATE");
                            }
                        }
                    }
                });

        rowHandlers.put(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                new RowHandler() {
                    @Override
                    @SuppressLint("Range")
                    public void handleRow(Cursor cursor, long Contact, long RawId) {

                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
                        int providerType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        int returnType = matchTypeByValue(providerType, label, 0, relationTypes);

                        // Known types give AddRelationI with their index. The localized "Other"
                        // labels, in either language, give index 14, which buildRelationOperation
                        // writes back as a custom "Other". Any remaining label goes through
                        // AddRelationS.
                        if (returnType != -1 && returnType != -111)
                            AddRelationI(Contact, returnType, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)), "Relation.NAME");
                        else if ("Другой".equalsIgnoreCase(label) || "Other".equalsIgnoreCase(label))
                            AddRelationI(Contact, 14, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)), "Relation.NAME");
                        else
                            AddRelationS(Contact, label, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)), "Relation.NAME");
                    }
                });
    }

    /**
     * Linear membership test, which keeps first-insertion order.
     */
    private static void addUnique(String field, ArrayList<String> fields) {
        if (!fields.contains(field))
            fields.add(field);
    }

    /**
     * App.sActivity must be set before the first call; later calls reuse the same resolver without
     * asking the activity again.
     */
    public static ContentResolver getResolver() {
        if (resolver == null) {
            resolver = App.sActivity.getContentResolver();
        }

        return resolver;
    }

    /**
     * Reads the raw contact's display photo into memory and returns it, or null when opening or
     * reading fails. A raw contact without a display photo makes openAssetFileDescriptor throw
     * FileNotFoundException, a subclass of IOException, so the result is null.
     */
    public static byte[] loadDisplayPhoto(long RawId) {
        // The id is appended to RawContacts.CONTENT_URI, and the display_photo stream of that raw
        // contact is read.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, RawId);

        // Creates a new Uri containing the raw contact's ID and the directory twig "display_photo"
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        FileInputStream fis = null;
        byte[] photo = null;

        try {
            AssetFileDescriptor afd = App.sActivity.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            fis = afd.createInputStream();
            // The buffer is sized from the descriptor's declared length and filled by a single
            // read call.
            photo = new byte[(int) afd.getLength()];
            fis.read(photo);
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block also runs on the null return, so the stream is closed in both
            // cases and errors from close are ignored.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }

        return photo;

    }

    private static boolean isRussianLocale() {
        // Compares only the language code, so "ru" in any region selects the Russian labels.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
    }

    /**
     * Index i holds the label for Event type i+1, that is 1 for anniversary and 2 for other;
     * russianLabels keeps the same order.
     */
    private static final String[] englishLabels = {
            "Anniversary",
            "Other"
    };

    private static final String[] russianLabels = {
            "Юбилей",
            "Другой"
    };

    private static String getEventLabel(int type) {
        // Maps Event type 1 or 2 to the label at index type-1 in the current locale's language.
        return (isRussianLocale() ? russianLabels[type - 1] : englishLabels[type - 1]);
    }

    private static int getEventTypeCode(String label) {
        // Inverse of getEventLabel, compared case-insensitively; an unmatched or null label gives
        // 0, the custom type.
        String[] labels = isRussianLocale() ? ContactManagerImpl.russianLabels : ContactManagerImpl.englishLabels;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equalsIgnoreCase(label))
                return i + 1;
        }
        return 0;
    }
}
