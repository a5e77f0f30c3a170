package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-ins for the system providers Robolectric lacks (contacts, calendar, call log, SMS, MMS, media)
 * have in common: in-memory SQLite tables made by the subclass's statements, each reached through the paths the
 * subclass names. A path ending in "#" is one row: its last segment is the row's _id, and openFile opens the file its _data
 * column names, as the platform's MMS and media providers do. Query parameters are ignored; insert returns the new
 * row's URI. A run registers a subclass with Robolectric.setupContentProvider(StubX.class, "authority").
 */
public abstract class StubProvider extends ContentProvider {

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final List<String> tables = new ArrayList<>();
    private final String[] schema;
    protected SQLiteDatabase db;

    protected StubProvider(String... schema) {
        this.schema = schema;
    }

    /** Path (null for the authority alone) reaches table. */
    protected void path(String authority, String path, String table) {
        matcher.addURI(authority, path, tables.size());
        tables.add(table);
    }

    @Override
    public boolean onCreate() {
        // A null name makes the database in-memory, so each provider instance starts empty, unlike
        // the platform providers, which keep their rows on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema)
                    db.execSQL(statement);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    protected String table(Uri uri) {
        int match = matcher.match(uri);
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return tables.get(match);
    }

    protected static boolean isRow(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    /** The selection, narrowed to the row's _id for a row URI. */
    protected static String where(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment()) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        if (isRow(uri))
            try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
                if (c.moveToFirst())
                    data = c.getString(0);
            }
        if (data == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // getType returns null for every URI here, where each platform provider names a MIME type
        // for the URIs it serves.
        return null;
    }
}
