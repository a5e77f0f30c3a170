package providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the system media provider (authority media): Robolectric's FakeMediaProvider is
 * not registered and answers every row on each of the images, video and audio URIs. An in-memory
 * SQLite files table with only the columns ContentFileStat uses (_id, date_added, date_modified,
 * mime_type, bucket_id, bucket_display_name, album_id, album, _display_name, _data, _size) plus
 * media_type, which keeps content://media/external/images/media, .../video/media and
 * .../audio/media apart; content://media/external/file holds them all. A row URI (.../#) opens
 * the file its _data names and has its mime_type as its type, so a thumbnail is loaded from the
 * file itself. A run registers it with Robolectric.setupContentProvider(StubMediaProvider.class,
 * "media").
 */
public class StubMediaProvider extends StubProvider {

    /** Indexed by media_type: none, image, audio, video. */
    private static final List<String> views = Arrays.asList("files", "images", "audio", "video");

    public StubMediaProvider() {
        super("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " album_id INTEGER, album TEXT, _display_name TEXT, _data TEXT, _size INTEGER)",
                "CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1",
                "CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2",
                "CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
        for (String path : new String[] {"file", "file/#"})
            path("media", "external/" + path, "files");
        for (String view : new String[] {"images", "audio", "video"}) {
            path("media", "external/" + view + "/media", view);
            path("media", "external/" + view + "/media/#", view);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row inserted through external/file gets media_type 0 here, so it never shows under
        // images, audio or video; the platform sets the type from the file.
        values.put("media_type", views.indexOf(table(uri)));
        long id = db.insertOrThrow("files", null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs get null here, where the platform media provider returns a directory
        // MIME type for them.
        if (!isRow(uri))
            return null;
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
