/*
 * Gathers static helpers that the rest of the program calls for assets, storage paths, bitmaps,
 * screen metrics, device facts, content URIs and intents. Nearly every method reaches the current
 * activity through App.sActivity, so that field must be set before they run, and only a few of
 * them check it for null. Screen metrics are computed lazily into static fields that hold -1 until
 * first filled. initNavigationBarMetrics fills the three navigation bar fields together, and the
 * first call to mapRotationToOrientation fixes the natural orientation. Small settings such as the
 * device ID and marker keys live in the private "prefs.dat" preferences file.
 */
package com.e1c.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public class Utils {

	/**
	 * Exact, case-sensitive match of the brand. When true, getScreenDpi averages the physical DPI
	 * and isTablet measures the diagonal, instead of using the reported density and size class.
	 */
	private static boolean isAllwinnerDevice = ("Allwinner".compareTo(Build.BRAND) == 0);
	private static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Scratch objects reused by buildRoundRectPath, so the next call overwrites the Path it
	 * returns.
	 */
	private static Path roundRectPath = new Path();
	private static RectF tempRectF = new RectF();
	/**
	 * getWorkArea returns this object itself, so callers see it change on the next call.
	 */
	private static Rect workAreaRect = new Rect();
	/**
	 * -1 means not yet read. getStatusBarHeight leaves it at -1 if the activity is absent or the
	 * resource is missing, and tries again on the next call.
	 */
	private static int statusBarHeight = -1;
	/**
	 * One-element pid array that getUsedMemory reuses instead of allocating on each call.
	 */
	private static int[] memoryPids = new int[] { 0 };
	private static boolean hasNavigationBar = false;
	/**
	 * The three navigation bar values use -1 for "not computed". initNavigationBarMetrics sets the
	 * landscape height and the width to 0 before measuring, so only those two always lose the
	 * sentinel when it runs.
	 */
	private static int navigationBarHeight = -1; // Portrait
	private static int navigationBarHeightLandscape = -1;
	private static int navigationBarWidth = -1;
	private static String cacheDirectory;
	/**
	 * MediaStore content URIs for images, video and audio, stored as strings and kept from removal
	 * by the shrinker.
	 */
	@Keep static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
	@Keep static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
	@Keep static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
	private static String deviceId;
	/**
	 * mapRotationToOrientation sets orientationResolved and portraitMode once, from the first
	 * rotation it sees.
	 */
	private static boolean orientationResolved;
	private static boolean portraitMode = true;
	/**
	 * Zero means unset for both fields; printTime fills them.
	 */
	private static long startTime;
	private static long previousPrintTime;
	/**
	 * Cached list of permissions requested in the manifest. It stays null until hasPermissions
	 * reads a non-empty list.
	 */
	private static List<String> requestedPermissions;

	/**
	 * Implemented in native code, so the native library that defines it has to be loaded before
	 * the first call.
	 */
	public static native String NativeLoadString(String id);

	/**
	 * Returns the byte count that the freshly opened stream reports as available, not a checked
	 * full length. A missing asset makes open throw IOException, which SneakyThrows lets escape
	 * unchecked instead of returning a sentinel.
	 */
	@Keep
	@SneakyThrows
	public static int findAsset(String name) {
		Activity activity = App.sActivity;
		InputStream input = activity.getAssets().open(name);
		int len = input.available();
		input.close();
		return len;
	}

	/**
	 * Sizes the buffer from available() and fills it with one read call. Any failure, such as a
	 * missing asset, yields null, and the stream is closed in every case.
	 */
	@Keep
	public static byte[] loadAsset(String name) {
		InputStream input = null;
		byte[] result = null;
		try {
			Activity activity = App.sActivity;
			input = activity.getAssets().open(name);
			result = new byte[input.available()];
			//noinspection ResultOfMethodCallIgnored
			input.read(result);
		} catch (Exception ignored) {
			result = null;
		} finally {
			closeQuietly(input);
		}
		return result;
	}

	/**
	 * The first entry of SUPPORTED_ABIS is the device's preferred ABI; older releases expose only
	 * the single CPU_ABI field.
	 */
	public static String getPrimaryAbi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return Build.SUPPORTED_ABIS[0];
		} else {
			return Build.CPU_ABI;
		}
	}

	/**
	 * The asset is opened as path + name and written to directory + name by plain string joining,
	 * so path and directory must both end with a slash. Backslashes become slashes and each "//"
	 * pair collapses, so "data\files\" becomes "data/files/". Returns false if the directory
	 * cannot be made or any step of the copy fails.
	 */
	@Keep
	public static boolean copyAssetToFile(String name, String path, String directory) {
		path = path.replace('\\', '/').replaceAll("//", "/");
		directory = directory.replace('\\', '/').replaceAll("//", "/");
		File dir = new File(directory);
		//noinspection ResultOfMethodCallIgnored
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		boolean result = false;
		InputStream input = null;
		FileOutputStream output = null;
		try {
			Activity activity = App.sActivity;
			input = activity.getAssets().open(path + name);
			output = new FileOutputStream(directory + name);
			copyStream(input, output, 1024);
			result = true;
		} catch (Exception e) {
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
		return result;
	}

	/**
	 * Reads the native library straight out of the ABI split APK that sits beside the base APK. On
	 * an arm64-v8a device it opens split_config.arm64_v8a.apk, looks for the entry
	 * lib/arm64-v8a/<name> and writes it to directory + name, so directory must end with a slash.
	 * Returns false when the split is absent or the entry is not found.
	 */
	@Keep
	public static boolean copyNativeLibFromApk(String name, String directory) {
		directory = directory.replace('\\', '/').replaceAll("//", "/");
		boolean result = false;
		Activity activity = App.sActivity;
		File apkDirectory = new File(activity.getApplicationInfo().sourceDir).getParentFile();
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(new File(apkDirectory,
					"split_config." + getPrimaryAbi().replace('-', '_') + ".apk")));
			while (true) {
				ZipEntry e = zip.getNextEntry();
				if (e == null) {
					break;
				}
				if (e.isDirectory()) {
					continue;
				}
				String fileName = "lib/" + getPrimaryAbi() + "/" + name;
				if (fileName.equals(e.getName())) {
					try (OutputStream output = new FileOutputStream(directory + name)) {
						// copyStream closes the zip stream along with the output, which is why the
						// loop must stop right after the first match.
						copyStream(zip, output, 1024);
						result = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeQuietly(zip);
		}
		return result;
	}

	/**
	 * True only if open returned a stream; input stays null when open throws.
	 */
	static boolean hasDeveloperAsset(Context context) {
		InputStream input = null;
		try {
			input = context.getAssets().open("developer");
		} catch (Exception ignored) {
		} finally {
			closeQuietly(input);
		}
		return input != null;
	}

	/**
	 * An IOException yields an empty array rather than null, so callers such as chooseSplash can
	 * loop over the result directly.
	 */
	@Keep
	public static String[] getAssetList(String path) {
		Activity activity = App.sActivity;
		String[] fileList;
		try {
			AssetManager assets = activity.getAssets();
			fileList = assets.list(path);
		} catch (IOException e) {
			fileList = new String[0];
		}
		return fileList;
	}

	@Keep
	@SuppressWarnings("unused")
	public static void clearJavaCache() {
		Activity activity = App.sActivity;
		// This deletes the same code_cache directory that loadJavaLibrary uses (and makes again)
		// for optimized dex output.
		deleteRecursively(new File(activity.getFilesDir().getParentFile(), "code_cache"));
	}

	/**
	 * The dex path is name + path. Optimized output goes to code_cache under the app directory,
	 * which is made here if absent and removed by clearJavaCache. name is also passed as the
	 * native library search path, and classes resolve against the system class loader rather than
	 * the app's.
	 */
	@Keep
	@SuppressWarnings("unused")
	public static DexClassLoader loadJavaLibrary(String name, String path) {
		Activity activity = App.sActivity;
		File dir = new File(activity.getFilesDir().getParentFile(), "code_cache");
		if (!dir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
		}
		return new DexClassLoader(name + path, dir.getAbsolutePath(), name, ClassLoader.getSystemClassLoader());
	}

	/**
	 * BitmapFactory returns null when the stream holds no decodable image.
	 */
	@Keep
	public static Bitmap createBitmap(InputStream input) {
		return BitmapFactory.decodeStream(input);
	}

	@Keep
	public static Bitmap createBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * On failure a warning goes through logWarning and null is returned; the stream is closed
	 * either way.
	 */
	static Bitmap loadAssetBitmap(Context context, String name) {
		Bitmap bitmap = null;
		InputStream input = null;
		try {
			input = context.getAssets().open(name);
			bitmap = BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			logWarning("loadBitmap(), cannot load bitmap: '" + name + "'");
		} finally {
			closeQuietly(input);
		}
		return bitmap;
	}

	/**
	 * Bytes 6 and 8 are written, so the buffer must hold at least 9 bytes. In the usual 16-byte
	 * layout the high nibble of byte 6 carries the version and the top two bits of byte 8 carry
	 * the variant.
	 */
	@Keep
	public static void generateGUID(byte[] buffer) {
		secureRandom.nextBytes(buffer);
		// Version 4 (random)
		buffer[6] &= 0x0f; // Clear version
		buffer[6] |= 0x40; // Set to version 4
		buffer[8] &= 0x3f; // Clear variant
		buffer[8] |= 0x80; // Set to IETF variant
	}

	/**
	 * Parent of the files directory, which is the app's private data root.
	 */
	@Keep
	static public String getAppDirectory() {
		Activity activity = App.sActivity;
		return activity.getFilesDir().getParentFile().getAbsolutePath();
	}

	/**
	 * Cached after the first call, so a later change of App.sActivity does not change the result.
	 */
	@Keep
	static public String getCacheDirectory() {
		if (cacheDirectory == null) {
			Activity activity = App.sActivity;
			cacheDirectory = activity.getCacheDir().getAbsolutePath();
		}
		return cacheDirectory;
	}

	@Keep
	static public String getDataDirectory() {
		return App.sActivity.getFilesDir().getAbsolutePath();
	}

	@Keep
	static public String getLibraryPath() {
		// Ends with "/" so callers can append a library file name directly.
		String result = App.sActivity.getApplicationInfo().nativeLibraryDir + "/";
		logDebug("getLibraryPath() = " + result);
		return result;
	}

	/**
	 * Prefers the app-specific external files directory and falls back to internal storage when it
	 * is unavailable. Returns null only when no context is given.
	 */
	private static String getFilesDirectoryPath(Context context) {
		if (context != null) {
			File file = context.getExternalFilesDir(null);
			if (file == null) {
				file = context.getFilesDir();
			}
			return file.getAbsolutePath();
		}
		return null;
	}

	@Keep
	static public String getExchangeDirectory() {
		return getFilesDirectoryPath(App.sActivity);
	}

	/**
	 * Creates the public Downloads folder when it is missing, and returns null if it is absent and
	 * cannot be made.
	 */
	@Keep
	static public String getDownloadsDirectory() {
		File externalDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (externalDirectory != null) {
			if (externalDirectory.exists() || externalDirectory.mkdirs()) {
				return externalDirectory.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Same steps as getDownloadsDirectory for the Documents folder, but failure gives "" rather
	 * than null.
	 */
	@Keep
	static public String getDocumentsDirectory() {
		String path;
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		if (file != null) {
			if (file.exists() || file.mkdirs()) {
				path = file.getAbsolutePath();
			} else {
				path = "";
			}
		} else {
			path = "";
		}
		return path;
	}

	/**
	 * Primary storage that is not removable is reported as internal. When it is removable this
	 * returns null and getExternalStorageDirectory reports it instead.
	 */
	@Keep
	static public String getInternalStorageDirectory() {
		if (!Environment.isExternalStorageRemovable()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	/**
	 * When primary storage is built in, the removable card path comes from the SECONDARY_STORAGE
	 * environment variable, which may be unset. Any path that does not exist on disk becomes null.
	 */
	@Keep
	static public String getExternalStorageDirectory() {
		String path;
		if (Environment.isExternalStorageRemovable()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = System.getenv("SECONDARY_STORAGE");
		}
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				path = null;
			}
		}
		return path;
	}

	/**
	 * Before Android 10 this is always true. From then on it checks, through hasPermissions, only
	 * that the manifest requests MANAGE_EXTERNAL_STORAGE, not that the user granted it;
	 * isExternalStorageManager reports the grant.
	 */
	@Keep
	static boolean canUseExternalStorage() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermissions(new String[] { Manifest.permission.MANAGE_EXTERNAL_STORAGE });
	}

	@Keep
	static boolean isExternalStorageManager() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
	}

	/**
	 * Opens the per-app all-files access screen; if launching it throws, it opens the general list
	 * of apps instead. Does nothing below Android 11 or when there is no activity.
	 */
	@Keep
	static void askForManageExternalStoragePermission() {
		final Activity activity = App.sActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity != null) {
			try {
				Uri uri = Uri.parse("package:" + activity.getPackageName());
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
				activity.startActivity(intent);
			} catch (Exception ex) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * MediaStore content URI covering all files on the external volume, as a string.
	 */
	@Keep
	public static String getRecentDirectory() {
		return MediaStore.Files.getContentUri("external").toString();
	}

	@Keep
	public static String getGalleryDirectory() {
		return "content://gallery";
	}

	/**
	 * Deletes a single file or a whole folder under the cache directory.
	 */
	static void deleteCacheFile(String name) {
		File file = new File(getCacheDirectory() + "/" + name);
		Utils.deleteRecursively(file);
	}

	/**
	 * Builds a yyyyMMdd_HHmmss string in the local time zone. %02d pads the month, day and time
	 * parts to two digits and leaves the four-digit year as is. Calendar months start at 0, hence
	 * the +1.
	 */
	static String getTimestampString() {
		Calendar calendar = Calendar.getInstance();
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(Locale.US, "%02d", calendar.get(Calendar.YEAR)));
		builder.append(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1));
		builder.append(String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
		builder.append("_");
		builder.append(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)));
		builder.append(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)));
		builder.append(String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND)));
		return builder.toString();
	}

	/**
	 * Reuses an existing file instead of failing, and returns null when a new file cannot be
	 * created. The false owner-only flag opens read, write and execute to all users.
	 */
	@SuppressLint({ "SetWorldReadable", "SetWorldWritable" })
	static File createWorldAccessibleFile(File path, String name) throws IOException {
		File file = new File(path, name);
		if (!file.exists() && !file.createNewFile()) {
			return null;
		}
		file.setReadable(true, false);
		file.setExecutable(true, false);
		file.setWritable(true, false);
		return file;
	}

	/**
	 * Names have one-second resolution, so two calls in the same second with the same type and
	 * suffix return the same existing file. The type folder is made world-accessible too, so other
	 * apps can reach the file through it. Returns null if the folder or file cannot be created.
	 */
	@SuppressLint({ "SetWorldReadable", "SetWorldWritable" })
	static File createTimestampedCacheFile(String type, String suffix) {
		try {
			File file = new File(getCacheDirectory() + "/" + type);
			if (!file.exists()) {
				//noinspection ResultOfMethodCallIgnored
				if (!file.mkdirs()) {
					return null;
				}
			}
			file.setReadable(true, false);
			file.setExecutable(true, false);
			file.setWritable(true, false);
			return createWorldAccessibleFile(file, getTimestampString() + suffix);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates the cache folder that holds the timestamped capture files, open to other apps like
	 * the folders made by createTimestampedCacheFile.
	 */
	@SuppressLint({ "SetWorldReadable", "SetWorldWritable" })
	static void prepareDirectory(String name) {
		File file = new File(getCacheDirectory() + "/" + name);
		if (!file.exists()) {
			//noinspection ResultOfMethodCallIgnored
			file.mkdirs();
		}
		file.setReadable(true, false);
		file.setExecutable(true, false);
		file.setWritable(true, false);
	}

	/**
	 * Path form of createTimestampedCacheFile, null on the same failures.
	 */
	static String getCacheFilePath(String type, String suffix) {
		File file = createTimestampedCacheFile(type, suffix);
		return file != null ? file.getAbsolutePath() : null;
	}

	public static void logDebug(String text) {
	}

	public static void logWarning(String text) {
	}

	/**
	 * Raw Surface rotation constant of the default display; getCurrentOrientation maps it to an
	 * orientation.
	 */
	static int getDisplayRotation() {
		WindowManager windowManager = App.sActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}

	@Keep
	public static String getDefaultLocale() {
		String result = Locale.getDefault().toString();
		if (result.compareTo("in_ID") == 0) { // Report Indonesian as "id_ID" instead of "in_ID"
			return "id_ID";
		}
		return result;
	}

	/**
	 * Splits on "_" or "-". "pt-BR" gives language pt and country BR, and "sr_RS_Latn" adds a
	 * variant. A single field, or four or more fields, passes the whole string as the language.
	 */
	static Locale parseLocale(String locale) {
		String[] localeFields = locale.split("[_-]");
		switch (localeFields.length) {
		case 3:
			return new Locale(localeFields[0], localeFields[1], localeFields[2]);
		case 2:
			return new Locale(localeFields[0], localeFields[1]);
		default:
			return new Locale(locale);
		}
	}

	/**
	 * Rounds dp times density: 16 dp at density 2.625 gives 42 px.
	 */
	static int dpToPx(Context context, int dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return Math.round(dp * metrics.density);
	}

	/**
	 * On Allwinner devices the cast binds to the sum before the division, so xdpi 160.5 and ydpi
	 * 159.7 give 320 / 2 = 160.
	 */
	@Keep
	public static int getScreenDpi() {
		Resources resources = App.sActivity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return isAllwinnerDevice ? (int) (metrics.xdpi + metrics.ydpi) / 2 : metrics.densityDpi;
	}

	/**
	 * The path runs counter-clockwise from the top edge, and each corner sweeps -90 degrees.
	 * tempRectF keeps its left/right or top/bottom from the previous corner, so only the changed
	 * pair is set. radius should be at most half the width and height.
	 */
	static Path buildRoundRectPath(float left, float top, float right, float bottom, float radius) {
		float diameter = 2 * radius;
		// The shared roundRectPath is reset here and returned, so callers must draw or copy it
		// before calling again.
		roundRectPath.reset();
		roundRectPath.moveTo(left + radius, top);
		tempRectF.set(left, top, left + diameter, top + diameter);
		roundRectPath.arcTo(tempRectF, 270, -90);
		roundRectPath.lineTo(left, bottom - radius);
		tempRectF.top = bottom - diameter;
		tempRectF.bottom = bottom;
		roundRectPath.arcTo(tempRectF, 180, -90);
		roundRectPath.lineTo(right - radius, bottom);
		tempRectF.left = right - diameter;
		tempRectF.right = right;
		roundRectPath.arcTo(tempRectF, 90, -90);
		roundRectPath.lineTo(right, top + radius);
		tempRectF.top = top;
		tempRectF.bottom = top + diameter;
		roundRectPath.arcTo(tempRectF, 0, -90);
		roundRectPath.close();
		return roundRectPath;
	}

	/**
	 * Total PSS comes in kilobytes and is scaled to bytes; the pid array is the shared memoryPids
	 * field.
	 */
	@Keep
	static public long getUsedMemory() {
		Activity activity = App.sActivity;
		ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		memoryPids[0] = android.os.Process.myPid();
		assert(manager != null);
		Debug.MemoryInfo[] info = manager.getProcessMemoryInfo(memoryPids);
		return (long)info[0].getTotalPss() * 1024;
	}

	/**
	 * Reads the first line of /proc/meminfo, for example "MemTotal:  3809012 kB". Cutting at " kB"
	 * and taking the last space-separated token leaves 3809012, and times 1024 that gives bytes.
	 * If the file cannot be read the result stays at 128,000,000 bytes.
	 */
	@Keep
	static public long getTotalMemory() {
		long result = 128_000_000;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String[] mem = reader.readLine().split(" kB")[0].split(" ");
			result = Long.parseLong(mem[mem.length - 1]);
			result *= 1024;
			reader.close();
		} catch (IOException ignored) {
		}
		return result;
	}

	@Keep
	static public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Label of this app from the package manager, or "" if the package lookup fails.
	 */
	@Keep
	static public String getAppNameFromPkgName() {
		try {
			Activity activity = App.sActivity;
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(App.sActivity.getPackageName(), PackageManager.GET_META_DATA);
			return (String)pm.getApplicationLabel(info);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Uses the system ANDROID_ID when present. Otherwise it hex-encodes a random UUID one byte at
	 * a time, low byte first within each half, so a most-significant half ending in 0x2A starts
	 * the string with "2a". The (byte) cast with %02x keeps every byte at two hex digits, 32 in
	 * all. The random fallback differs on each call, which is why getDeviceID persists the first
	 * one.
	 */
	static String getDeviceIdentifier(Activity activity) {
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null) {
			return id;
		}
		StringBuilder idBuilder = new StringBuilder();
		UUID uuid = UUID.randomUUID();
		long bits;
		int idx;
		for (bits = uuid.getMostSignificantBits(), idx = 0; idx < 8; idx += 1) {
			@SuppressLint("DefaultLocale")
			String digits = String.format("%02x", (byte) (bits & 0xFF));
			idBuilder.append(digits);
			bits >>= 8;
		}
		for (bits = uuid.getLeastSignificantBits(); idx < 16; idx += 1) {
			@SuppressLint("DefaultLocale")
			String digits = String.format("%02x", (byte) (bits & 0xFF));
			idBuilder.append(digits);
			bits >>= 8;
		}
		return idBuilder.toString();
	}

	/**
	 * Cached in memory and in "prefs.dat" under deviceID, so it is built only once per
	 * installation. The value is the model with spaces turned to underscores, an underscore, then
	 * getDeviceIdentifier; model "AB 12" gives "AB_12_<id>". commit writes synchronously, so the
	 * value is stored before this returns.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	static public String getDeviceID() {
		if (deviceId == null) {
			Activity activity = App.sActivity;
			SharedPreferences settings = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
			deviceId = settings.getString("deviceID", null);
			if (deviceId == null) {
				deviceId = Build.MODEL.replace(" ", "_") + "_" + getDeviceIdentifier(activity);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("deviceID", deviceId);
				editor.commit();
			}
		}
		return deviceId;
	}

	/**
	 * Offsets are in milliseconds. The raw offset excludes daylight saving, while
	 * getTimeZoneCurrentOffset includes it for the current instant.
	 */
	@Keep
	static int getTimeZoneRawOffset() {
		return TimeZone.getDefault().getRawOffset();
	}

	@Keep
	static int getTimeZoneCurrentOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	@Keep
	static int getTimeZoneDSTSavings() {
		return TimeZone.getDefault().getDSTSavings();
	}

	@Keep
	static boolean isDaylightTime() {
		return TimeZone.getDefault().inDaylightTime(new Date());
	}

	@Keep
	static public String getDefaultTimeZoneID() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Quality is 95 on Android 8.0 through 9 and 100 elsewhere. PNG is lossless, so quality only
	 * affects JPEG.
	 */
	@Keep
	static public boolean compressBitmap(Bitmap src, boolean jpg, OutputStream dst) {
		int quality;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			quality = 95;
		} else {
			quality = 100;
		}
		return src.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, dst);
	}

	@Keep
	static public Bitmap createBitmap(int[] pixels, int width, int height) {
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Physical size comes from pixel counts over per-axis DPI: 1080×1920 px at 480 dpi gives 2.25
	 * and 4 inches, a diagonal of about 4.59.
	 */
	@SuppressWarnings("deprecation")
	private static double getScreenDiagonalInches() {
		Activity activity = App.sActivity;
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float width = (float) metrics.widthPixels / metrics.xdpi;
		float height = (float) metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
	}

	/**
	 * The result takes its width and config from top. bottom is drawn directly below it, scaled
	 * into a rectangle as wide as top and as tall as bottom itself.
	 */
	@Keep
	static public Bitmap concatBitmap(Bitmap top, Bitmap bottom) {
		Bitmap result = Bitmap.createBitmap(top.getWidth(), top.getHeight() + bottom.getHeight(), top.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(top, new Matrix(), null);
		canvas.drawBitmap(bottom, null, new Rect(0, top.getHeight(), top.getWidth(), top.getHeight() + bottom.getHeight()), null);
		return result;
	}

	/**
	 * Allwinner devices count as tablets at a diagonal of 7 inches or more; other devices when
	 * their size class is large or extra-large.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	@Keep
	static public boolean isTablet() {
		if (isAllwinnerDevice) {
			return getScreenDiagonalInches() >= 7;
		}
		Activity activity = App.sActivity;
		return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@SuppressWarnings("deprecation")
	public static int getMinScreenDimension() {
		Point screenSize = getScreenSize();
		return Math.min(screenSize.x, screenSize.y);
	}

	/**
	 * Converts the shorter side to dp against the 160-dpi baseline: 1080 px at 480 dpi gives 360
	 * dp.
	 */
	private static int getSmallestWidthDp() {
		return (getMinScreenDimension() * DisplayMetrics.DENSITY_DEFAULT) / getScreenDpi();
	}

	/**
	 * Asks for the real size, including system bars, through reflection. On API 17 and later a
	 * failed call leaves the point at 0×0, while older releases fall back to the window-sized
	 * getWidth and getHeight. Without an activity the result is 0×0.
	 */
	@SuppressWarnings("deprecation")
	@Keep
	static public Point getScreenSize() {
		Point screenSize = new Point();
		Activity activity = App.sActivity;
		if (activity != null) {
			WindowManager windowManager = activity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
					mGetRealSize.invoke(display, screenSize);
				} catch (Throwable ignored) {
				}
			} else {
				try {
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					mGetRawW.setAccessible(true);
					mGetRawH.setAccessible(true);
					screenSize.x = (Integer)mGetRawW.invoke(display);
					screenSize.y = (Integer)mGetRawH.invoke(display);
				} catch (Throwable ignored) {
					screenSize.x = display.getWidth();
					screenSize.y = display.getHeight();
				}
			}
		}
		return screenSize;
	}

	/**
	 * Runs the navigation bar detection first if it has not run yet. The status bar value is
	 * cached once found; until then each call retries.
	 */
	@Keep
	static public int getStatusBarHeight() {
		if (statusBarHeight == -1) {
			Activity activity = App.sActivity;
			if (activity != null) {
				if (navigationBarHeight == -1) {
					initNavigationBarMetrics();
				}
				Resources resources = activity.getResources();
				int id = resources.getIdentifier("status_bar_height", "dimen", "android");
				if (id > 0) {
					try {
						statusBarHeight = resources.getDimensionPixelSize(id);
					} catch (Resources.NotFoundException ignored) {
					}
				}
			}
		}
		return statusBarHeight;
	}

	/**
	 * Starts from the config_showNavigationBar resource, then lets the qemu.hw.mainkeys system
	 * property override it. "1" means hardware keys and no bar, and "0" sets the bar when the real
	 * height differs from the window height. With no override on API 19 to 24, a bar is assumed
	 * when real and window sizes differ. Heights are read only when a bar is found, so without one
	 * navigationBarHeight stays -1 and the getters run this again on later calls.
	 */
	private static void initNavigationBarMetrics() {
		Activity activity = App.sActivity;
		if (activity != null) {
			Resources resources = activity.getResources();
			int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
			if (id > 0) {
				try {
					hasNavigationBar = resources.getBoolean(id);
				} catch (Resources.NotFoundException ignored) {
				}
			}
			try {
				@SuppressLint("PrivateApi")
				Class c = Class.forName("android.os.SystemProperties");
				//noinspection JavaReflectionMemberAccess
				Method m = c.getMethod("get", String.class);
				String navBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
				if ("1".equals(navBarOverride)) {
					hasNavigationBar = false;
				} else if ("0".equals(navBarOverride)) {
					if (getScreenSize().y != activity.getWindowManager().getDefaultDisplay().getHeight()) {
						hasNavigationBar = true;
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
					Point screenSize = getScreenSize();
					Display display = activity.getWindowManager().getDefaultDisplay();
					hasNavigationBar = screenSize.x != display.getWidth() || screenSize.y != display.getHeight();
				}
			} catch (Exception ignored) {
			}
			navigationBarHeightLandscape = 0;
			navigationBarWidth = 0;
			if (hasNavigationBar) {
				id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
				if (id > 0) {
					try {
						navigationBarHeight = resources.getDimensionPixelSize(id);
					} catch (Resources.NotFoundException ignored) {
					}
				}
				// A smallest width of 570 dp or more leads to reading the landscape bar height;
				// narrower screens read the side bar width instead. A 360 dp phone takes the width
				// branch.
				boolean barAtBottomInLandscape = getSmallestWidthDp() >= 570;
				if (!barAtBottomInLandscape) {
					id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
					if (id > 0) {
						try {
							navigationBarWidth = resources.getDimensionPixelSize(id);
						} catch (Resources.NotFoundException ignored) {
						}
					}
				} else {
					id = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
					if (id > 0) {
						try {
							navigationBarHeightLandscape = resources.getDimensionPixelSize(id);
						} catch (Resources.NotFoundException ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 whenever no bar was detected, even while the field still holds -1.
	 */
	@Keep
	static public int getNavigationBarHeight() {
		if (navigationBarHeight == -1) {
			initNavigationBarMetrics();
		}
		return hasNavigationBar ? navigationBarHeight : 0;
	}

	@Keep
	static public int getNavigationBarHeightLandscape() {
		if (navigationBarHeightLandscape == -1) {
			initNavigationBarMetrics();
		}
		return hasNavigationBar ? navigationBarHeightLandscape : 0;
	}

	@Keep
	static public int getNavigationBarWidth() {
		if (navigationBarWidth == -1) {
			initNavigationBarMetrics();
		}
		return hasNavigationBar ? navigationBarWidth : 0;
	}

	/**
	 * Subtracts the system bars from the screen size. In portrait, 1080×1920 with a 63 px status
	 * bar and a 126 px bar gives right 1080 and bottom 1731. In landscape the bar width comes off
	 * the right edge and the landscape bar height off the bottom. Returns the shared workAreaRect,
	 * or null without an activity.
	 */
	@Keep
	static public Rect getWorkArea() {
		if (App.sActivity != null) {
			Point screenSize = getScreenSize();
			boolean portrait = false;
			int orientation = getCurrentOrientation();
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				portrait = true;
			}
			int navigationBarHeight = portrait ? getNavigationBarHeight() : getNavigationBarHeightLandscape();
			int navigationBarWidth = portrait ? 0 : getNavigationBarWidth();
			workAreaRect.left = 0;
			workAreaRect.top = 0;
			workAreaRect.right = screenSize.x - navigationBarWidth;
			workAreaRect.bottom = screenSize.y - getStatusBarHeight() - navigationBarHeight;
			return workAreaRect;
		}
		return null;
	}

	static boolean isPortraitMode() {
		return portraitMode;
	}

	/**
	 * A device is natural-portrait when rotation 0 or 180 shows a tall or square screen, or
	 * rotation 90 or 270 shows a wide or square one. For natural-landscape devices the mapping
	 * shifts by a quarter turn, so rotation 90 becomes reverse portrait. Unknown rotations give
	 * UNSPECIFIED.
	 */
	static int mapRotationToOrientation(int rotation) {
		// The natural orientation of the device is detected once, from the first rotation and the screen size
		if (!orientationResolved) {
			Point screenSize = getScreenSize();
			portraitMode =
					((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (screenSize.x <= screenSize.y) ||
							((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (screenSize.x >= screenSize.y);
			orientationResolved = true;
		}
		if (portraitMode) {
			switch(rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
		}
		else {
			switch(rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			}
		}
	}

	static int getCurrentOrientation() {
		Activity activity = App.sActivity;
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		return mapRotationToOrientation(rotation);
	}

	/**
	 * Picks among assets named logo_<width>x<height>.png in the logo folder; names that do not
	 * parse get size 0 and are skipped. Each logo is scaled to cover the screen and scored as the
	 * larger of half the horizontal overflow and the vertical overflow, times |ratio − 1| + 1. The
	 * lowest score wins, the earlier logo on ties. On a 1080×1920 screen, logo_1080x1920 scores 0,
	 * while logo_1000x1000 scales by 1.92, overflows 420 px sideways and scores 806.4. Returns
	 * null when no logo qualifies.
	 */
	@Keep
	static public String chooseSplash(double screenWidth, double screenHeight) {
		String[] resources = getAssetList("logo");
		int count = resources.length;
		if (count > 0) {
			String logo;
			int[] logoWidth = new int[resources.length];
			int[] logoHeight = new int[resources.length];
			for (int i = 0; i < count; i += 1) {
				logo = resources[i];
				if (logo.startsWith("logo_") && logo.endsWith(".png")) {
					String[] size = logo.substring(5, logo.length() - 4).split("x");
					try {
						logoWidth[i] = Integer.parseInt(size[0]);
						logoHeight[i] = Integer.parseInt(size[1]);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
						logoWidth[i] = logoHeight[i] = 0;
					}
				}
			}
			int bestIdx = -1;
			double bestValue = screenWidth;
			for (int i = 0; i < count; i += 1) {
				if (logoWidth[i] > 0 && logoHeight[i] > 0) {
					double ratio = Math.max(screenWidth / logoWidth[i], screenHeight / logoHeight[i]);
					double value = Math.max((logoWidth[i] * ratio - screenWidth) / 2, (logoHeight[i] * ratio - screenHeight));
					value *= Math.abs(ratio - 1) + 1;
					if (bestIdx == -1 || value < bestValue) {
						bestValue = value;
						bestIdx = i;
					}
				}
			}
			if (bestIdx >= 0)
				return "logo/" + resources[bestIdx];
		}
		return null;
	}

	/**
	 * The first call logs the start time; later calls log the gap since the previous call and
	 * since the first.
	 */
	@Keep
	static public void printTime() {
		long currentTime = System.currentTimeMillis();
		if (startTime == 0) {
			startTime = currentTime;
		}
		if (previousPrintTime == 0) {
			logWarning("Start time: " + currentTime);
		} else {
			logWarning("Current time: " + currentTime + ", from prev = " + (currentTime - previousPrintTime) + ", from start = " + (currentTime - startTime));
		}
		previousPrintTime = currentTime;
	}

	@Keep
	static int getAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The sysfs value for CPU 0 is in kHz, so 2000000 becomes 2000 MHz. Any failure gives 0.
	 */
	@Keep
	static int getDeviceCpuMhzFrequency() {
		int maxFreq = 0;
		String file = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
		try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
			String content = reader.readLine();
			maxFreq = Integer.parseInt(content) / 1000;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return maxFreq;
	}

	/**
	 * Accepts null and drops any IOException thrown by close.
	 */
	public static void closeQuietly(@Nullable Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Both streams are closed when copying ends or fails, so callers must not reuse either one.
	 * length is the buffer size, and IOException escapes unchecked through SneakyThrows.
	 */
	@SneakyThrows
	static void copyStream(InputStream in, OutputStream out, int length) {
		byte[] buffer = new byte[length];
		int count;
		try {
			while ((count = in.read(buffer, 0, length)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Also closes in, through copyStream.
	 */
	static byte[] readAllBytes(InputStream in) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		copyStream(in, result, 1024);
		return result.toByteArray();
	}

	/**
	 * Runs ps for this process and parses the second output line, the value under the %CPU header,
	 * so "%CPU\n 3.5\n" gives 3.5. Any failure, or output with fewer than two lines, gives 0.
	 */
	@Keep
	static float appCpuTotalUsage() {
		float result = 0;
		int myPid = android.os.Process.myPid();
		String processCmd = "ps -p " + myPid + " -o %cpu";
		try {
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(processCmd);
			InputStream inputStream = process.getInputStream();
			String output = new String(readAllBytes(inputStream));
			if (!output.isEmpty()) {
				String[] values = output.split("\n");
				if (values.length >= 2) {
					result = Float.parseFloat(values[1]);
				}
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Builds an Address in the default locale, with street as thoroughfare and house number as
	 * sub-thoroughfare.
	 */
	@Keep
	static public Address createAddressData(String locality, String region, String postalCode,
											String country, String street, String houseNumber) {
		Address address = new Address(Locale.getDefault());
		address.setLocality(locality);
		address.setAdminArea(region);
		address.setPostalCode(postalCode);
		address.setCountryName(country);
		address.setThoroughfare(street);
		address.setSubThoroughfare(houseNumber);
		return address;
	}

	/**
	 * The provider name is fixed to "passive"; every other field comes from the arguments.
	 */
	@Keep
	static public Location createLocation(long timestamp, double latitude, double longitude, double altitude,
										  float bearing, float speed, float accuracy) {
		Location location = new Location("passive");
		location.setTime(timestamp);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAltitude(altitude);
		location.setBearing(bearing);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		return location;
	}

	/**
	 * ExFileProvider.getUriForPath does the conversion, as it does in createIntent and
	 * createUriArrayList.
	 */
	@Keep
	static public Uri createUri(String path) {
		Activity activity = App.sActivity;
		return ExFileProvider.getUriForPath(activity, path);
	}

	@Keep
	static boolean isDeviceSlow() {
		Activity activity = App.sActivity;
		int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout >= Runtime.getRuntime().availableProcessors() * 2;
	}

	/**
	 * Children are removed before their folder, since a directory can only be deleted when it is
	 * empty. Failed deletes are ignored.
	 */
	private static void deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File child : files) {
						deleteRecursively(child);
					}
				}
			}
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		}
	}

	/**
	 * Adds the zone offset, daylight saving included, to the UTC epoch value, so an offset of +3
	 * hours adds 10,800,000 ms. The result is a local wall-clock value, not a true instant.
	 */
	@Keep
	static long getLocalTimeMillis() {
		long currentTime = System.currentTimeMillis();
		TimeZone timeZone = TimeZone.getDefault();
		return currentTime + timeZone.getOffset(currentTime);
	}

	/**
	 * For media-provider document URIs the document ID looks like "image:42". The part after the
	 * colon is looked up as an _ID in the external images table, and that row's DATA column is
	 * returned. If this branch finds nothing it returns null without a fallback; only an exception
	 * or another authority leads to queryDataColumn.
	 */
	@SuppressLint("NewApi")
	private static String getPathFromUri(final Context context, final Uri uri) {
		try {
			String authority = uri.getHost();
			if (authority != null && authority.contains("com.android.providers.media")) {
				String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String id = split[1];
				final String[] projection = {MediaStore.Images.Media.DATA};
				final String selection = MediaStore.Images.Media._ID + "=?";
				final String[] selectionArgs = new String[] {
						id
				};
				final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				try (Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null)) {
					String result = null;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int columnIdx = cursor.getColumnIndex(projection[0]);
							if (columnIdx != -1) {
								result = cursor.getString(columnIdx);
							}
						}
					}
					return result;
				}
			}
		} catch (Exception ignored) {
		}
		return queryDataColumn(context, uri);
	}

	/**
	 * Asks the URI's own provider for its DATA column. Returns null when the provider has no such
	 * column or the query fails.
	 */
	private static String queryDataColumn(final Context context, final Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			String result = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (columnIdx != -1) {
						result = cursor.getString(columnIdx);
					}
				}
			}
			return result;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Always null from Android 10 on; on earlier releases it resolves through getPathFromUri.
	 */
	@Keep
	public static String getContentPath(String uriString) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return null;
		}
		Uri uri = Uri.parse(uriString);
		return getPathFromUri(App.sActivity, uri);
	}

	/**
	 * Returns null, after printing the stack trace, when the resolver cannot open the URI.
	 */
	@Keep
	static public InputStream openFileInputStream(String uriString) {
		Uri uri = Uri.parse(uriString);
		InputStream ins = null;
		try {
			Activity activity = App.sActivity;
			ins = activity.getContentResolver().openInputStream(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ins;
	}

	/**
	 * Deletes the file behind the URI and then its provider row, and is true only when both
	 * succeed. Because getContentPath gives null from Android 10 on, there this returns false
	 * without touching anything.
	 */
	@Keep
	static public boolean removeContent(String uriString) {
		Uri uri = Uri.parse(uriString);
		boolean result = false;
		String filePath = getContentPath(uriString);
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				//noinspection ResultOfMethodCallIgnored
				if (file.delete()) {
					Activity activity = App.sActivity;
					ContentResolver resolver = activity.getContentResolver();
					if (resolver.delete(uri, null, null) > 0) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Starts a scan with no MIME type and no completion callback.
	 */
	@Keep
	static public void scanContent(String filePath) {
		MediaScannerConnection.scanFile(App.sActivity, new String[] { filePath }, null, null);
	}

	/**
	 * Content URIs ask their provider for the type; anything else is mapped by its lowercased
	 * extension, and an unknown or absent extension gives null.
	 */
	@Keep
	static public String getMimeType(String filePath) {
		Uri uri = Uri.parse(filePath);
		String type;
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			ContentResolver cr = App.sActivity.getContentResolver();
			type = cr.getType(uri);
		} else {
			String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		return type;
	}

	/**
	 * The rotation comes from the provider's ORIENTATION column. Only if that query throws or
	 * returns no cursor does it read EXIF from a separate stream, on Android 7 and later. A cursor
	 * with no rows leaves the rotation at 0, and any exception returns null.
	 */
	@Keep
	static public Bitmap loadBitmapWithRotation(String filename) {
		InputStream stream = null;
		try {
			Uri uri = Uri.parse(filename);
			int rotation = 0;
			ContentResolver cr = App.sActivity.getContentResolver();
			Cursor cursor = null;
			try {
				cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			} catch (Exception ignored) {
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					rotation = cursor.getInt(0);
				}
				cursor.close();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					stream = cr.openInputStream(uri);
					ExifInterface exif = new ExifInterface(stream);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					stream.close();
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
				}
			}
			// Cleared so that the finally block closes only the decode stream; the EXIF stream has
			// already been closed.
			stream = null;
			Bitmap bitmap = BitmapFactory.decodeStream(stream = cr.openInputStream(uri));
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
			return bitmap;
		} catch (Exception ignored) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getAppNameFromPkgName, takes the context as an argument and reads the label from that
	 * context's own ApplicationInfo.
	 */
	static String getAppLabel(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(pm).toString();
	}

	/**
	 * Checks only that the manifest requests every given permission, not that they are granted.
	 * The list is read once and cached, and a null or empty argument gives false.
	 */
	static boolean hasPermissions(String[] permissions) {
		Activity activity = App.sActivity;
		if (activity != null && requestedPermissions == null) {
			try {
				PackageManager pm = activity.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(App.sActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
				if (packageInfo != null) {
					String[] requested = packageInfo.requestedPermissions;
					if (requested != null && requested.length > 0) {
						requestedPermissions = Arrays.asList(requested);
					}
				}
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}
		return permissions != null && permissions.length > 0 && requestedPermissions != null &&
				requestedPermissions.containsAll(Arrays.asList(permissions));
	}

	/**
	 * True only when every key is present and at least one key was given, so an empty array gives
	 * false.
	 */
	static boolean arePreferenceKeysSaved(@NonNull String[] keys) {
		Activity activity = App.sActivity;
		SharedPreferences sharedPref = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		for (String key : keys) {
			if (!sharedPref.contains(key)) {
				return false;
			}
		}
		return keys.length > 0;
	}

	/**
	 * Each key is stored with itself as the value, as a presence marker that
	 * arePreferenceKeysSaved reads. commit writes synchronously.
	 */
	@SuppressLint("ApplySharedPref")
	static void savePreferenceKeys(@NonNull String[] keys) {
		Activity activity = App.sActivity;
		SharedPreferences sharedPref = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		for (String key : keys) {
			editor.putString(key, key);
		}
		editor.commit();
	}

	@SuppressLint("ApplySharedPref")
	static void removePreferenceKeys(@NonNull String[] keys) {
		Activity activity = App.sActivity;
		SharedPreferences sharedPref = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Returns the full stack trace text, as printStackTrace would print it.
	 */
	static String getStackTraceString(Exception ex) {
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * Parses each string as a URI as it stands, whereas createUriArrayList converts through
	 * ExFileProvider. Null input gives null.
	 */
	@Keep
	static public Uri[] createUriArray(String[] filepath) {
		Uri[] uriArray = null;
		if (filepath != null) {
			uriArray = new Uri[filepath.length];
			for (int i = 0; i < filepath.length; i++) {
				uriArray[i] = Uri.parse(filepath[i]);
			}
		}
		return uriArray;
	}

	@Keep
	static public ArrayList<Uri> createUriArrayList(String[] filepath) {
		ArrayList<Uri> uriList = null;
		if (filepath != null) {
			uriList = new ArrayList<>(filepath.length);
			for (String s : filepath) {
				uriList.add(ExFileProvider.getUriForPath(App.sActivity, s));
			}
		}
		return uriList;
	}

	@Keep
	static public ArrayList<String> createStringArrayList(String[] strArray) {
		ArrayList<String> strList = null;
		if (strArray != null) {
			strList = new ArrayList<>(Arrays.asList(strArray));
		}
		return strList;
	}

	@Keep
	static public ArrayList<Parcelable> createParcelableArrayList(Parcelable[] intentArray) {
		ArrayList<Parcelable> intentList = null;
		if (intentArray != null) {
			intentList = new ArrayList<>(Arrays.asList(intentArray));
		}
		return intentList;
	}

	/**
	 * action, packageName and activityName must not be null, since isEmpty is called on them. An
	 * empty activityName targets only the package. Data and type go in together through
	 * setDataAndType because setData and setType each clear the other. Data strings pass through
	 * ExFileProvider.getUriForPath, and empty extras are skipped.
	 */
	@Keep
	static public Intent createIntent(String action, String data, String packageName, String activityName,
		String[] categories, String type, Bundle extras, Intent selector, ClipData clipData) {
		Intent result = new Intent();
		if (!action.isEmpty()) {
			result.setAction(action);
		}
		if (!packageName.isEmpty()) {
			if (activityName.isEmpty()) {
				result.setPackage(packageName);
			} else {
				result.setClassName(packageName, activityName);
			}
		}
		if (categories != null) {
			for (String category : categories) {
				result.addCategory(category);
			}
		}
		boolean hasType = type != null && !type.isEmpty();
		boolean hasData = data != null && !data.isEmpty();
		if (hasType && hasData) {
			result.setDataAndType(ExFileProvider.getUriForPath(App.sActivity, data), type);
		} else if (hasType) {
			result.setType(type);
		} else if (hasData) {
			result.setData(ExFileProvider.getUriForPath(App.sActivity, data));
		}
		if (clipData != null) {
			result.setClipData(clipData);
		}
		if (selector != null) {
			result.setSelector(selector);
		}
		if (extras != null && extras.size() > 0) {
			result.putExtras(extras);
		}
		return result;
	}
}
