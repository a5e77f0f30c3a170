/*
 * Tests ContentFileStat library queries and FilePicker against StubMediaProvider, registered under
 * the "media" authority, with real PNG files written to app storage. Rows are inserted through the
 * app's ContentResolver, and a library is then created by a numeric kind. It is walked with
 * getFirst and getNext, while getData and the other getters read the current row. Picker tests
 * register an activity that answers the picker's intent and call FilePicker.show. They then feed
 * the result back through the shadow activity and compare the FilePicker native calls in order.
 * The static callbackId is reset after every test, so a pending pick never carries into the next.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;
import providers.StubMediaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 18: the media library and the file picker, as native and Android call them, over the stand-in media provider.
 * Native graphics, so that thumbnails are decoded from the files (ImageDecoder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerTest extends AppRun {

    @Before
    public void start() {
        startApp(null);
        Robolectric.setupContentProvider(StubMediaProvider.class, "media");
    }

    @After
    public void forgetPicker() {
        // FilePicker keeps the pending callback id in a static; zeroing it keeps one test's open
        // pick from affecting the next.
        ReflectionHelpers.setStaticField(FilePicker.class, "callbackId", 0L);
    }

    /** A PNG file of the given size in the app's files. */
    private File png(String name, int width, int height) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Native graphics mode encodes real pixels, so the width and height can be read back
            // from thumbnails later.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Adds a row to .../<kind>/media (or external/file); group is the bucket, or the album for audio. Returns its id. */
    private String media(String kind, String name, String mime, int group, String groupName, String data) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("mime_type", mime);
        // Audio rows group by album id and name; every other kind groups by bucket id and bucket
        // name.
        v.put(kind.equals("audio") ? "album_id" : "bucket_id", group);
        v.put(kind.equals("audio") ? "album" : "bucket_display_name", groupName);
        v.put("_data", data);
        // Size and dates are derived from the name length so rows differ: "A.png" gives size 500,
        // added 1005 and modified 2005.
        v.put("_size", name.length() * 100);
        v.put("date_added", 1000 + name.length());
        v.put("date_modified", 2000 + name.length());
        Uri uri = Uri.parse("content://media/external/" + (kind.equals("file") ? "file" : kind + "/media"));
        // The last segment of the returned row URI is the new row's id.
        return app.getContentResolver().insert(uri, v).getLastPathSegment();
    }

    /** The ids and getData values of every entry, in order. */
    private static List<String> entries(ContentFileStat library) {
        List<String> entries = new ArrayList<>();
        // getFirst starts the walk, getNext moves on, and both return null at the end; getData
        // reads whichever row is current.
        for (String id = library.getFirst(); id != null; id = library.getNext())
            entries.add(id + " " + library.getData());
        return entries;
    }

    @Test
    public void libraryListsFilesAndAlbums() {
        String a = media("images", "A.png", "image/png", 10, "Camera", "/sdcard/DCIM/A.png");
        String b = media("images", "Bb.jpg", "image/jpeg", 10, "Camera", "/sdcard/DCIM/Bb.jpg");
        media("images", "C.png", "image/png", 20, "Shots", "/sdcard/Shots/C.png");
        media("video", "V.mp4", "video/mp4", 20, "Shots", "/sdcard/Shots/V.mp4");
        media("video", "W.mp4", "video/mp4", 30, "Films", "/sdcard/Films/W.mp4");
        media("audio", "S.mp3", "audio/mpeg", 7, "Album", "/sdcard/Music/S.mp3");
        media("file", "Doc.pdf", "application/pdf", 40, "Docs", "/sdcard/Docs/Doc.pdf");
        // Kind 5 lists image and video buckets once each by id, named by data; bucket 20 holds an
        // image and a video yet appears once, and audio and file rows are left out.
        assertEquals(Arrays.asList("10 Camera", "20 Shots", "30 Films"), entries(ContentFileStat.createContentLibrary(5, "", "", false, "")));
        // Kind 1 lists audio albums by album id.
        assertEquals(Arrays.asList("7 Album"), entries(ContentFileStat.createContentLibrary(1, "", "", false, "")));
        // Kind 2 with a bucket id lists the items of that bucket only.
        ContentFileStat camera = ContentFileStat.createContentLibrary(2, "10", "", false, "");
        assertEquals(a, camera.getFirst());
        // A.png is five letters, so size 500 and dates 1005 and 2005.
        assertEquals("/sdcard/DCIM/A.png image/png 500 1005 2005", camera.getData() + " " + camera.getMime() + " "
                + camera.getSize() + " " + camera.getCreatedDate() + " " + camera.getModifiedDate());
        // Bb.jpg is six letters, so size 600.
        assertEquals(b + " /sdcard/DCIM/Bb.jpg image/jpeg 600", camera.getNext() + " " + camera.getData() + " " + camera.getMime() + " " + camera.getSize());
        assertNull(camera.getNext());
        // Documents are whatever is neither image nor video, newest first.
        assertEquals(Arrays.asList("7 /sdcard/Docs/Doc.pdf", "6 /sdcard/Music/S.mp3"), entries(ContentFileStat.createContentLibrary(4, "", "", false, "")));
        // Kind 6 with an item id and its table URI yields just that row, reported under id 0.
        ContentFileStat item = ContentFileStat.createContentLibrary(6, "", b, false, "content://media/external/images/media");
        assertEquals("0 Bb.jpg 600", item.getFirst() + " " + item.getData() + " " + item.getSize());
        assertNull(item.getNext());
        // An unknown kind yields no library at all.
        assertNull(ContentFileStat.createContentLibrary(9, "", "", false, ""));
    }

    @Test
    public void eachAlbumHasItsOwnRowsThumbnail() throws Exception {
        media("images", "wide.png", "image/png", 10, "Camera", png("wide.png", 40, 20).getPath());
        media("images", "tall.png", "image/png", 20, "Shots", png("tall.png", 20, 40).getPath());
        ContentFileStat albums = ContentFileStat.createContentLibrary(2, "", "", false, "");
        albums.getFirst();
        Bitmap first = albums.getThumbnail();
        albums.getNext();
        Bitmap second = albums.getThumbnail();
        // Each album's thumbnail comes from its own row: 40x20 for bucket 10 and 20x40 for bucket
        // 20, so the shape follows the current row.
        assertEquals("40x20 20x40", first.getWidth() + "x" + first.getHeight() + " " + second.getWidth() + "x" + second.getHeight());
    }

    @Test
    public void thumbnailsFallBackToTheRowsOwnFile() throws Exception {
        // The stand-in makes no thumbnail for a video, nor for an image row without a type.
        media("images", "wide.png", null, 10, "Camera", png("wide.png", 40, 20).getPath());
        String video = media("video", "V.mp4", "video/mp4", 30, "Films", "/sdcard/Films/V.mp4");
        // The metadata gives the video as 32x16 lasting 2000 ms, and the frame is registered at
        // 1,000,000 microseconds, which is 1 s in.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Films/V.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Films/V.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Films/V.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame("/sdcard/Films/V.mp4", 1000000, Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888));
        ContentFileStat albums = ContentFileStat.createContentLibrary(5, "", "", false, "");
        ContentFileStat item = ContentFileStat.createContentLibrary(3, "", video, false, "");
        List<String> sizes = new ArrayList<>();
        // getNext is called on fresh libraries without getFirst and must return the first entry;
        // the albums library is walked twice to reach the video bucket.
        for (ContentFileStat library : new ContentFileStat[] {albums, albums, item}) {
            Bitmap b = library.getNext() == null ? null : library.getThumbnail();
            sizes.add(b == null ? "none" : b.getWidth() + "x" + b.getHeight());
        }
        // The image row's own file gives 320x160, the same 2:1 shape as its 40x20 PNG; both video
        // cases give the 32x16 frame.
        assertEquals(Arrays.asList("320x160", "32x16", "32x16"), sizes);
    }

    /**
     * Keeps every FilePicker native call in order, with the "FilePicker.Native" prefix cut off,
     * for example "OnResult(9, 1)".
     */
    private static List<String> picked() {
        List<String> calls = new ArrayList<>();
        for (NativeCore.Call call : NativeCore.calls())
            if (call.name.startsWith("FilePicker."))
                calls.add(call.toString().substring("FilePicker.Native".length()));
        return calls;
    }

    private void pickerFor(String action) throws Exception {
        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Picker");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_GET_CONTENT)) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addDataType("*/*");
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** Shows the picker as native does and answers it as the picking app would, through App.onActivityResult. */
    private ShadowActivity.IntentForResult pick(long callbackId, String mimes, int operation, int resultCode, Intent data) {
        // Arguments are callback id, ';'-separated mime types, whether several files may be
        // picked, and the operation: 0 picks files and 1 picks a directory in these tests.
        FilePicker.show(callbackId, mimes, true, operation);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // The result is delivered against the intent that was actually started, so it reaches
        // App.onActivityResult with that request code.
        shadowOf(app).receiveResult(started.intent, resultCode, data);
        return started;
    }

    @Test
    public void pickedFilesAndDirectoryReachNative() throws Exception {
        pickerFor(Intent.ACTION_GET_CONTENT);
        pickerFor(Intent.ACTION_OPEN_DOCUMENT_TREE);
        String shot = media("images", "shot.png", "image/png", 10, "Camera", png("shot.png", 2, 2).getPath());
        Intent two = new Intent();
        two.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(Uri.parse("content://a/1"))));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("content://b/docs/2")));
        // Two files come back through ClipData rather than setData.
        ShadowActivity.IntentForResult files = pick(6, "image/*;application/pdf", 0, Activity.RESULT_OK, two);
        pick(7, "", 0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + shot)));
        ShadowActivity.IntentForResult tree = pick(8, "", 1, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/tree/primary%3ADownload")));
        pick(9, "", 0, Activity.RESULT_CANCELED, null);
        // The types string is split at ';' into EXTRA_MIME_TYPES; the file pick starts with
        // request code 7000 and the directory pick with 8000.
        assertEquals("7000 [image/*, application/pdf] true 8000", files.requestCode + " "
                + Arrays.toString(files.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)) + " "
                + files.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) + " " + tree.requestCode);
        String external = "\"content://com.e1c.mobile.fileprovider/external/";
        // A directory URI is passed through unchanged; OnResult reports 0 for RESULT_OK and 1 for
        // a cancel.
        assertEquals(Arrays.asList("AddPickedFile(6, " + external + "1?o=content%3A%2F%2Fa%2F1\")",
                "AddPickedFile(6, " + external + "2?o=content%3A%2F%2Fb%2Fdocs%2F2\")", "OnResult(6, 0)",
                "AddPickedFile(7, " + external + shot + "?o=content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F" + shot + "\")",
                "OnResult(7, 0)", "SetPickedDirectory(8, \"content://docs/tree/primary%3ADownload\")", "OnResult(8, 0)",
                "OnResult(9, 1)"), picked());
        // Native reads a picked file through the app's provider, which forwards to the picked URI.
        String path = (String) NativeCore.calls("FilePicker.NativeAddPickedFile").get(2).arg(1);
        try (Cursor c = app.getContentResolver().query(Uri.parse(path), new String[] {"_display_name"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("shot.png", c.getString(0));
        }
    }

    @Test
    public void pickerReportsFailureAtOnce() throws Exception {
        // No activity answers get-content yet, so the pick fails at once with OnResult(5, 1).
        FilePicker.show(5, "", false, 0);
        pickerFor(Intent.ACTION_GET_CONTENT);
        // Even with a picker present, operation 7 fails at once, and no activity is started for
        // either call.
        FilePicker.show(10, "", false, 7);
        assertEquals(Arrays.asList("OnResult(5, 1)", "OnResult(10, 1)"), picked());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
