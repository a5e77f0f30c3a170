package com.e1c.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExFileProvider extends FileProvider {
    /**
     * Filled lazily by getAuthority and shared by every caller.
     */
    private static String authority = null;

    /**
     * Columns reported when a query passes a null projection.
     */
    private static final String[] defaultProjection = {
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE
    };
    /**
     * Lookups match only a Uri equal to the one built by getUriForPath. Synchronized: other apps
     * read it through the provider on binder threads while the app adds to it.
     */
    private static Map<Uri, File> uriToFile = Collections.synchronizedMap(new HashMap<>());

    public ExFileProvider() {
        super();
    }

    public static Uri toExternalUri(Context context, Uri localUri) {
        String auth = getAuthority(context);

        String[] parts = localUri.getPath().split("/");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(auth);
        builder.appendPath("external");
        builder.appendPath(parts[parts.length - 1]);
        builder.appendQueryParameter("o", localUri.toString());
        return builder.build();
    }

    public static Uri getUriForPath(Context context, String fileName) {
        Uri uri = Uri.parse(fileName);
        String uriScheme = "";
        if (uri.isAbsolute()) {
            uriScheme = uri.getScheme().toLowerCase(Locale.ROOT);
            if (!uriScheme.equals(uri.getScheme())) {
                uri = uri.buildUpon().scheme(uriScheme).build();
            }
        }

        // Only file Uris and bare absolute paths are mapped; other schemes come back as parsed,
        // with the scheme lowercased.
        if ("file".compareToIgnoreCase(uriScheme) == 0 || fileName.startsWith("/")) {
            String path = fileName.startsWith("/") ? fileName : uri.getPath();
            String auth = getAuthority(context);
            try {
                String internalPath = context.getFilesDir().getCanonicalPath();
                String cachePath = context.getCacheDir().getCanonicalPath();
                String exchangePath = Utils.getExchangeDirectory();
                File file = new File(path);

                // The canonical form resolves ".." and symlinks before the prefix checks, so the
                // root is judged by where the file really lies.
                String canonicalPath = file.getCanonicalPath();
                String encodedPath = null;
                // Example: with files dir /data/user/0/pkg/files, the path
                // /data/user/0/pkg/files/a/b.txt encodes as "files/a/b.txt".
                if (canonicalPath.startsWith(internalPath)) {
                    encodedPath = "files" + canonicalPath.substring(internalPath.length());
                } else if (canonicalPath.startsWith(cachePath)) {
                    encodedPath = "cache" + canonicalPath.substring(cachePath.length());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && exchangePath != null &&
                        canonicalPath.startsWith(exchangePath)) {
                    encodedPath = "docs" + canonicalPath.substring(exchangePath.length());
                }
                if (encodedPath != null) {
                    uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(auth)
                            .path(encodedPath).build();
                    // Lookups use Uri equality, so only this exact Uri finds the file later.
                    uriToFile.put(uri, file);
                } else if (file.isFile() || file.isDirectory()) {
                    // A file outside the three roots is passed to FileProvider, but only if it
                    // exists as a file or directory.
                    return FileProvider.getUriForFile(context, auth, file);
                }
            } catch (IOException e) {
                // An IOException from resolving any canonical path is rethrown as
                // IllegalArgumentException naming the input path.
                throw new IllegalArgumentException("Failed to resolve canonical path for " + path);
            }
        }
        // Non-file input, or a nonexistent file outside the roots, returns the Uri unchanged.
        return uri;
    }

    private File getFileForUri(Uri uri) {
        return uriToFile.get(uri);
    }

    private static String getAuthority(Context context) {
        if (authority == null) {
            // The value is cached after the first call. It must match the provider authority
            // declared in the manifest for getUriForFile to work.
            authority = context.getPackageName() + ".fileprovider";
        }
        return authority;
    }

    /**
     * Returns null unless the Uri has this provider's authority and "external" as its first
     * segment; otherwise it returns the parsed "o" parameter.
     */
    private Uri unwrapExternalUri(Uri uri) {
        String auth = uri.getAuthority();
        if (!auth.equals(getAuthority(getContext()))) {
            return null;
        }

        List<String> paths = uri.getPathSegments();
        String path = paths.get(0);
        if (!path.equals("external")) {
            return null;
        }

        return Uri.parse(uri.getQueryParameter("o"));
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "" and a name with
     * no dot gives null.
     */
    static String getFileExtension(File file) {
        if (file != null) {
            int idx = file.getName().lastIndexOf('.');
            if (idx >= 0) {
                return file.getName().substring(idx + 1);
            }
        }
        return null;
    }

    /**
     * Same rule applied to the whole Uri path rather than to a file name.
     */
    static String getUriExtension(Uri uri) {
        String path = uri.getPath();
        int idx = path.lastIndexOf('.');
        if (idx >= 0) {
            return path.substring(idx + 1);
        }
        return null;
    }

    /**
     * Truncates to newLength, which must not exceed the original length.
     */
    private static String[] copyOf(String[] original, int newLength) {
        String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0,
                newLength);
        return result;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0,
                newLength);
        return result;
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The base class is attached first. The checks then reject a manifest declaration that
        // exports this provider or omits grantUriPermissions, failing when the provider is
        // attached.
        super.attachInfo(context, info);

        // Sanity check our security
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Wrapped Uris are answered by whichever provider owns the original.
        Uri redirectUri = unwrapExternalUri(uri);
        if (redirectUri != null) {
            return getContext().getContentResolver().query(redirectUri, projection, selection, selectionArgs, sortOrder);
        }

        File file = getFileForUri(uri);
        if (file == null) {
            // Uris not in the map, such as those made by getUriForFile, are resolved by
            // FileProvider.
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        if (projection == null) {
            projection = defaultProjection;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Only the two known columns are kept and i counts them. Example: {_display_name, foo,
        // _size} yields two columns and the arrays are trimmed to 2.
        for (String col : projection) {
            if (MediaStore.MediaColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = MediaStore.MediaColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (MediaStore.MediaColumns.SIZE.equals(col)) {
                cols[i] = MediaStore.MediaColumns.SIZE;
                values[i++] = file.length();
            }
        }

        cols = copyOf(cols, i);
        values = copyOf(values, i);

        // A single row describes the mapped file.
        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Uri redirectUri = unwrapExternalUri(uri);
        if (redirectUri != null) {
            // Wrapped Uris are never deleted here; 0 rows are reported.
            return 0;
        }

        File file = getFileForUri(uri);
        if (file == null) {
            return super.delete(uri, selection, selectionArgs);
        }

        // Returns 1 when the file was removed and 0 otherwise.
        return file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        Uri redirectUri = unwrapExternalUri(uri);
        if (redirectUri != null) {
            // The owner of the original Uri reports its type.
            return getContext().getContentResolver().getType(redirectUri);
        }

        File file = getFileForUri(uri);
        String extension = null;
        if (file != null) {
            extension = getFileExtension(file);
        } else {
            // Without a mapped file, the extension comes from the Uri path, e.g. ".../report.pdf"
            // gives "pdf" and so application/pdf.
            extension = getUriExtension(uri);
        }

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }

        // Otherwise return a default for unknown files
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Uri redirectUri = unwrapExternalUri(uri);
        if (redirectUri != null) {
            // Opening is delegated to the original Uri's provider with the same mode string.
            return getContext().getContentResolver().openFileDescriptor(redirectUri, mode);
        }

        File file = getFileForUri(uri);
        if (file == null) {
            return super.openFile(uri, mode);
        }

        final int fileMode;
        // Translates ContentResolver mode strings into ParcelFileDescriptor flags. Every write
        // mode creates a missing file, and any mode outside the six accepted ones throws.
        if ("r".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }

        // Opens the mapped file directly, bypassing FileProvider's root checks.
        return ParcelFileDescriptor.open(file, fileMode);
    }
}
