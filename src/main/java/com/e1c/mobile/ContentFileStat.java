/*
 * Walks MediaStore query results for native code one row at a time. createContentLibrary chooses
 * one or two content URIs from a type code, runs a query filtered by folder or item id, and stores
 * the cursors with the column indexes to read. getFirst and getNext move through the cursors in
 * order and return each row's media id as text, or in grouping mode each album or bucket id once.
 * The getters and getThumbnail read the row that cursors[cursorIndex] points at, so they only make
 * sense after getFirst or getNext has returned a value. close releases the cursors, and getFirst
 * calls it when nothing is found.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class ContentFileStat {
    /**
     * After creation slot 0 holds an open cursor; slot 1 is filled only when type 5 opened both
     * the image and the video query.
     */
    private Cursor[] cursors;
    /**
     * Index of the cursor holding the current row; reaching cursors.length ends the walk.
     */
    private int cursorIndex;

    /**
     * Column indexes are read once from cursors[0] and reused for cursors[1], which works because
     * both queries use the same projection; -1 marks a column this library does not have.
     */
    private int idColumn;
    private int createdColumn, modifiedColumn;
    private int mimeColumn;
    private int nameColumn;
    private int dataColumn;
    private int sizeColumn;
    private int groupIdColumn;
    private int groupNameColumn;
    /**
     * Set only when picId was given; getThumbnail prefers it to a URI rebuilt from mediaId.
     */
    private Uri uri;
    /**
     * Group id of the current row in grouping mode; getNext compares each row's group with it to
     * skip further rows of the same group.
     */
    private long lastGroupId;
    /**
     * _ID of the current row; in grouping mode it is the first row met for the returned group.
     * getThumbnail looks thumbnails up by it.
     */
    private long mediaId;

    private boolean groupByAlbum; // Enumerate groups instead of files

    private int libraryType;
    /**
     * Cleared by getFirst; in grouping mode it keeps a group present in both the image and the
     * video cursor from being returned twice.
     */
    private List<Integer> seenIds; // Group ids already returned

    /**
     * Type codes 1 to 6 choose the audio, image, video, all-files, image plus video, or
     * caller-given content URI; other codes return null. picId selects one item by id, folder
     * selects one album or bucket, and with both empty the whole library is listed, grouped by
     * album or bucket unless noSubfolders is set. Null is returned when no cursor opens or any
     * exception is thrown.
     */
    @Keep
    static public ContentFileStat createContentLibrary(int type, String folder, String picId, boolean noSubfolders, String id)
    {
        Cursor cursor1 = null;
        Cursor cursor2 = null;
        Uri uri1 = null;
        Uri uri2 = null;
        switch (type)
        {
            case 1: //operationCreateAudioLibrary
                uri1 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2: //operationCreateImageLibrary
                uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case 3: //operationCreateVideoLibrary
                uri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 4: //operationCreateDocumentLibrary
                uri1 = MediaStore.Files.getContentUri("external");
                break;
            case 5: //operationCreateMediaLibrary
                uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 6: //operationCreateContentLibrary
                uri1 = Uri.parse(id);
                break;
            default:
                return null;
        }

        String groupColumn;
        boolean groupByAlbum = false;

        // Audio groups by album; every other type groups by bucket.
        if (type == 1) // operationCreateAudioLibrary
        {
            groupColumn = MediaStore.Audio.Media.ALBUM_ID;
        }
        else
        {
            groupColumn = MediaStore.Images.Media.BUCKET_ID;
        }

        try
        {
            String[] selectColumns = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    type == 1 ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Images.Media.BUCKET_ID,
                    type == 1 ? MediaStore.Audio.Media.ALBUM : MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE
            };

            // For type 6 the item is addressed by appending picId to the id URI, and only id, name
            // and size are asked for. Type 4 with an empty picId lists rows whose MIME type is
            // non-empty and neither image nor video, newest first, without using folder.
            if (type == 6) // operationCreateContentLibrary
            {
                selectColumns = new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE};
                Uri itemUri = Uri.parse(Uri.withAppendedPath(uri1, picId).toString());
                cursor1 = App.sActivity.getContentResolver().query(itemUri, selectColumns, null, null, null);
            }
            else if (type == 4 && picId.isEmpty())
                cursor1 = App.sActivity.getContentResolver().query(uri1, selectColumns, MediaStore.Files.FileColumns.MIME_TYPE + "<>'' AND NOT " + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'image/%' AND NOT " + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'video/%'", null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            else
            {
                // Without a filter, grouping sorts by group id so that rows of one group are
                // adjacent, which getNext relies on when it skips rows equal to lastGroupId.
                if (folder.isEmpty() && picId.isEmpty())
                {
                    String sortOrder = null;
                    if (!noSubfolders)
                    {
                        sortOrder = groupColumn + " ASC";
                        groupByAlbum = true;
                    }
                    cursor1 = App.sActivity.getContentResolver().query(uri1, selectColumns, null, null, sortOrder);
                    if (uri2 != null)
                        cursor2 = App.sActivity.getContentResolver().query(uri2, selectColumns, null, null, sortOrder);
                }
                else if (!picId.isEmpty())
                {
                    // picId is bound as a query argument; for type 5 both cursors run the same
                    // lookup, so the id may match in either one.
                    String query = MediaStore.Files.FileColumns._ID + "=?";
                    cursor1 = App.sActivity.getContentResolver().query(uri1, selectColumns, query, new String[]{picId}, null);
                    if (uri2 != null)
                        cursor2 = App.sActivity.getContentResolver().query(uri2, selectColumns, query, new String[]{picId}, null);
                }
                else
                {
                    // folder is matched against the album or bucket id column, so it must hold an
                    // id, not a name.
                    String query = groupColumn + "=?";
                    cursor1 = App.sActivity.getContentResolver().query(uri1, selectColumns, query, new String[]{folder}, null);
                    if (uri2 != null)
                        cursor2 = App.sActivity.getContentResolver().query(uri2, selectColumns, query, new String[]{folder}, null);
                }
            }
            if (cursor1 != null || cursor2 != null)
            {
                // Moves a lone second cursor into slot 0, so column indexes are read from a
                // non-null cursor and getFirst starts there.
                if (cursor1 == null)
                {
                    cursor1 = cursor2;
                    cursor2 = null;
                }
                ContentFileStat result = new ContentFileStat();
                result.groupByAlbum = groupByAlbum;
                result.libraryType = type;

                result.cursors = new Cursor[2];
                result.cursors[0] = cursor1;
                result.cursors[1] = cursor2;
                result.seenIds = new ArrayList<>();

                if (type != 6) // operationCreateContentLibrary
                {
                    result.idColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    result.createdColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                    result.modifiedColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                    result.mimeColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                    result.sizeColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    result.groupIdColumn = cursor1.getColumnIndex(type == 1 ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Images.Media.BUCKET_ID);
                    result.groupNameColumn = cursor1.getColumnIndex(type == 1 ? MediaStore.Audio.Media.ALBUM : MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    // In grouping mode getData returns the group name, because nameColumn points
                    // at it and dataColumn is -1.
                    if (!result.groupByAlbum)
                    {
                        result.nameColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        result.dataColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    }
                    else
                    {
                        result.nameColumn = result.groupNameColumn;
                        result.dataColumn = -1;
                    }
                }
                else // operationCreateContentLibrary
                {
                    // Type 6 rows have only id, name and size; the -1 indexes make the date and
                    // MIME getters return 0 or null.
                    result.idColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    result.createdColumn = -1;
                    result.modifiedColumn = -1;
                    result.mimeColumn = -1;
                    result.sizeColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    result.groupIdColumn = -1;
                    result.groupNameColumn = -1;
                    result.nameColumn = cursor1.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    result.dataColumn = -1;
                }
                if (!picId.isEmpty())
                    result.uri = Uri.withAppendedPath(uri1, picId);
                return result;
            }
        }
        catch (Exception e)
        {
            // The library can not be opened
        }
        return null;
    }

    /**
     * Puts cursor on its first row, records mediaId and, when grouping, lastGroupId, and returns
     * the group id or media id as text; a null or empty cursor gives null.
     */
    private String readIdString(Cursor cursor)
    {
        if (cursor == null)
            return null;
        if (cursor.getCount() == 0)
            return null;
        if (!cursor.moveToFirst())
            return null;
        if (idColumn != -1)
        {
            mediaId = cursor.getLong(idColumn);
            if (groupByAlbum)
                lastGroupId = cursor.getLong(groupIdColumn);
            return Long.toString(groupByAlbum ? lastGroupId : mediaId);
        }
        return null;
    }

    /**
     * Decodes the image at data to fit a size by size square. A bounds-only pass reads the
     * dimensions, then the stream is reopened because the first pass consumed it. With size 320, a
     * 4000 by 3000 image gives min(12, 9) = 9, rounded down to 8, so it decodes at 500 by 375 and
     * is scaled by 0.64 to 320 by 240. A 600 by 400 image gives 1, rounded to 0, so it is decoded
     * whole and scaled to 320 by 213. Any failure, a size of 0 included, returns null.
     */
    private Bitmap decodeScaledBitmap(ContentResolver resolver, Uri data, int size)
    {
        InputStream is = null;
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            // Read the image dimensions only
            is = resolver.openInputStream(data);
            BitmapFactory.decodeStream(is, null, options);
            assert is != null;
            is.close();
            is = null;

            {
                is = resolver.openInputStream(data);

                int sampleSize = 1;
                if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1)
                {
                    sampleSize = Math.min(options.outWidth / size, options.outHeight / size);
                    // Rounds down to an even factor; a result below 2 falls back to a plain
                    // full-size decode.
                    sampleSize = (sampleSize / 2) * 2;
                }
                if (sampleSize >= 2) {
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                } else {
                    bitmap = BitmapFactory.decodeStream(is);
                }
                assert is != null;
                is.close();
                is = null;

                if (bitmap != null)
                {
                    // The final scale keeps the aspect ratio and also enlarges images smaller than
                    // size.
                    float scale = Math.min(((float) size / bitmap.getWidth()), ((float) size / bitmap.getHeight()));
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                }
            }
        }
        catch (Throwable ignored)
        {
            bitmap = null;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                    is = null;
                }
                catch (IOException e)
                {
                }
            }
        }
        return bitmap;
    }

    @Keep
    public void close()
    {
        // Each slot is set to null after closing, so later calls to close, getNext or the getters
        // find null cursors.
        for (int i = 0; i < cursors.length; ++i)
        {
            if (cursors[i] != null)
            {
                cursors[i].close();
                cursors[i] = null;
            }
        }
    }

    @Keep
    public String getFirst()
    {
        String result;
        // A new walk forgets the groups returned before.
        seenIds.clear();
        if (libraryType == 6) // operationCreateContentLibrary
            return cursors[0].moveToFirst() ? "0" : null;

        // Tries slot 0, then slot 1, stopping at the first cursor that has a row.
        for (int i = 0; i < cursors.length; ++i)
        {
            if ((result = readIdString(cursors[i])) != null)
            {
                cursorIndex = i;

                // For type 5 the first group id is recorded so the second cursor does not return
                // it again.
                if (libraryType == 5) // operationCreateMediaLibrary
                {
                    // Remember the group id already returned
                    seenIds.add((int) lastGroupId);
                }
                return result;
            }
        }
        close();
        return null;
    }

    @Keep
    public String getNext()
    {
        Cursor cursor;
        int groupId;

        // Null after close, or after getFirst found no rows.
        if ((cursor = cursors[cursorIndex]) == null)
            return null;

        if (idColumn == -1)
            return null;

        // A cursor that is still before its first row means getFirst was never called, so getNext
        // starts the walk itself.
        if (cursor.getPosition() < 0) // Cursor is not positioned yet
            return getFirst();

        // Type 6 has one row, which getFirst already returned.
        if (libraryType == 6) // operationCreateContentLibrary
            return null;

        while (true)
        {
            String result = null;
            if (groupByAlbum)
            {
                // Rows with the current group id are skipped, and a new group is returned only if
                // it was not returned earlier. Example: image groups 7, 7, 9 and video groups 7,
                // 12 give "7" from getFirst, then "9"; after the switch to the video cursor 7 is
                // skipped and "12" is returned.
                while (this.cursors[cursorIndex].moveToNext())
                {
                    groupId = this.cursors[cursorIndex].getInt(groupIdColumn);
                    if (lastGroupId != groupId)
                    {
                        lastGroupId = groupId;
                        if (!this.seenIds.contains(groupId))
                        {
                            this.seenIds.add(groupId);
                            mediaId = this.cursors[cursorIndex].getLong(idColumn);
                            return Long.toString(lastGroupId);
                        }
                    }
                }
            }
            else
            {
                if (this.cursors[cursorIndex].moveToNext())
                {
                    mediaId = this.cursors[this.cursorIndex].getLong(idColumn);
                    return Long.toString(groupByAlbum ? lastGroupId : mediaId);
                }
            }

            // Move to the next cursor that has data
            do
            {
                // Once the current cursor runs out, readIdString opens the next one at its first
                // row; passing the last slot ends the walk with null.
                cursorIndex++;
                if (cursorIndex == cursors.length)
                    return null;
            } while ((result = readIdString(cursors[cursorIndex])) == null);

            if (groupByAlbum)
            {
                // A group already returned from the earlier cursor is skipped by going round the
                // outer loop again, which goes on with moveToNext on this cursor.
                groupId = (int) lastGroupId;
                // Skip group ids that were already returned
                if (!this.seenIds.contains(groupId))
                {
                    this.seenIds.add(groupId);
                    return result;
                }
            } else
                return result;
        }
    }

    @Keep
    public long getSize()
    {
        // With no current cursor the getters return 0 or null instead of reading a row.
        return cursors[cursorIndex] != null ? cursors[cursorIndex].getLong(sizeColumn) : 0;
    }

    @Keep
    public long getCreatedDate()
    {
        return cursors[cursorIndex] != null && createdColumn != -1 ? cursors[cursorIndex].getLong(createdColumn) : 0;
    }

    @Keep
    public long getModifiedDate()
    {
        return cursors[cursorIndex] != null && modifiedColumn != -1 ? cursors[cursorIndex].getLong(modifiedColumn) : 0;
    }

    @Keep
    public String getData()
    {
        // Prefers the file path column, then the display name, which is the group name in grouping
        // mode; null when neither column exists.
        return cursors[cursorIndex] == null ? null :dataColumn != -1 ? cursors[cursorIndex].getString(dataColumn) : nameColumn != -1 ? cursors[cursorIndex].getString(nameColumn) : null;
    }

    @Keep
    public String getMime()
    {
        return cursors[cursorIndex] != null && mimeColumn != -1 ? cursors[cursorIndex].getString(mimeColumn) : null;
    }

    /**
     * Looks up by the mediaId of the current row. Videos fall back to a thumbnail made from the
     * row's file, images to decoding the row's item at 320 pixels. All errors are swallowed, and null is
     * returned when every source fails.
     */
    @Keep
    public Bitmap getThumbnail()
    {
        Bitmap bitmap = null;
        ContentResolver resolver = App.sActivity.getContentResolver();
        String mime = getMime();
        if (mime != null && mime.startsWith("video/"))
        {
            try
            {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            catch (Throwable ignored)
            {
            }
            try
            {
                // Reads the DATA column by name instead of through dataColumn, which is -1 in
                // grouping mode.
                if (bitmap == null)
                    bitmap = ThumbnailUtils.createVideoThumbnail(cursors[cursorIndex].getString(cursors[cursorIndex].getColumnIndex(MediaStore.Files.FileColumns.DATA)), MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (Throwable ignored) { }
        } else
        {
            try
            {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            catch (Throwable ignored)
            {
            }

            if (bitmap == null)
            {
                // Type 6 rows have no MIME column, so they always take this image path.
                bitmap = this.decodeScaledBitmap(resolver, uri != null ? uri : Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(mediaId)), 320);
			}
        }
        return bitmap;
    }
}
