package providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the system contacts provider (authority com.android.contacts), which Robolectric
 * lacks: in-memory SQLite tables with only the URIs and columns ContactManagerImpl uses.
 * /raw_contacts (a new row gets a contact of its own, numbered from 1001 so that its id differs from
 * the raw contact's, as on a device where contacts were ever merged or deleted; a delete sets
 * deleted = 1, as the platform does for a caller that is not a sync adapter), /data (queried through
 * a view joined with its raw contact, with photo_id NULL) and /raw_contacts/#/display_photo (the
 * data15 of that raw contact's photo row). A run registers it with
 * Robolectric.setupContentProvider(StubContactsProvider.class, "com.android.contacts").
 */
public class StubContactsProvider extends StubProvider {

    public StubContactsProvider() {
        // aggregation_mode is stored but never read: every raw contact gets a contact of its own,
        // where the platform may join it to an existing contact by name.
        super("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, aggregation_mode INTEGER, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                        + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                        + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
                "CREATE VIEW data_view AS SELECT data.*, contact_id, account_name, account_type, deleted,"
                        + " NULL AS photo_id FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
        path("com.android.contacts", "raw_contacts", "raw_contacts");
        path("com.android.contacts", "data", "data");
        path("com.android.contacts", "raw_contacts/#/display_photo", "display_photo");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Ties keep insertion order, so a contact's list comes back in the order it was written.
        return db.query(table.equals("data") ? "data_view" : table, projection, selection, selectionArgs, null, null,
                sortOrder == null ? "_id" : sortOrder + ", _id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        if (table(uri).equals("raw_contacts"))
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT IFNULL(MAX(contact_id), 1000) + 1 FROM raw_contacts)"
                    + " WHERE _id = ?", new Object[] {ContentUris.parseId(row)});
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (!table.equals("raw_contacts"))
            return db.delete(table, selection, selectionArgs);
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        return db.update(table, deleted, selection, selectionArgs);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (!table(uri).equals("display_photo"))
            throw new FileNotFoundException(uri.toString());
        // The stub serves the data15 thumbnail itself, where the platform serves a separate
        // full-size photo scaled from it.
        byte[] photo = null;
        try (Cursor c = db.query("data_view", new String[] {"data15"}, "raw_contact_id = ? AND mimetype = ?",
                new String[] {uri.getPathSegments().get(1), "vnd.android.cursor.item/photo"}, null, null, "_id")) {
            if (c.moveToFirst())
                photo = c.getBlob(0);
        }
        if (photo == null)
            throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("display_photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
