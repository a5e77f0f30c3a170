/*
 * Hosts the native runtime in one Android activity and carries calls and events between the two.
 * The first instance shows a splash view, loads the native libraries on a background thread and
 * then runs native initialization on the UI thread; a later instance adopts the previous one's
 * splash, root and content views and its lifecycle listeners, then finishes it. sActivity points
 * at the current instance, which the static methods called from native code use. Activity and
 * permission results are routed to native callbacks by request code, and blocking calls wait on an
 * ActivityLock released from those result handlers.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Main activity.
 *
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "SuspiciousNameCombination"})
public class App extends Activity implements Runnable
{
    /**
     * Current activity.
     *
     */
	@SuppressLint("StaticFieldLeak")
	@Keep
	public static App sActivity;
	
	// Statistics object created by class name in onCreate and then started; it stays null when the
	// class is missing or cannot be constructed, and each later onCreate then tries again.
	@Keep
	public static Object sStatisticsAppMetricaObject;

    /**
     * Locale for activity with view.
     *
     */
	Locale locale;

    /**
     * Lifecycle listeners of the activity.
     *
     */
	ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * Nfc tag handler.
     *
     */
	NfcTagHandler nfcTagHandler;

    /**
     * Interface orientation state.
     *
     */
	int orientation;

    /**
     * Device orientation.
     *
     */
	private static int sDeviceOrientation = -1;

    /**
     * Pending permission requests.
     *
     */
	static ArrayList<PermissionRequest> sPermissionListeners = new ArrayList<>();

    /**
     * Device orientation listener.
     *
     */
	AutoRotationListener mOrientationListener;

    /**
     * If false, the interface orientation is changed automatically based on accelerometer data.
     *
     */
	boolean mRotationLocked;

    /**
     * Checks device orientation supported.
     *
     * @param newOrientation device orientation code.
     * @return true if device orientation supported.
     */
	@Keep
	public static boolean isInterfaceOrientationSupported(int newOrientation)
	{
		// Returns true whenever an activity exists; setInterfaceOrientation relies on this check
		// so it never dereferences a null sActivity.
		if (sActivity != null)
		{
			return true;
		}
		
		return false;
	}

    /**
     * Sets device orientation.
     *
     * @param newOrientation device orientation code.
     */
	@Keep
	public static void setInterfaceOrientation(int newOrientation)
	{
		if (isInterfaceOrientationSupported(newOrientation))
		{
			// The code goes straight to setRequestedOrientation, so it must be one of the
			// ActivityInfo screen orientation constants; AutoRotationListener passes values from
			// Utils.mapRotationToOrientation here.
			sActivity.setRequestedOrientation(newOrientation);
		}
	}

    /**
     * Returns device orientation.
     *
     * @return Device orientation code.
     */
	@Keep
	public static int getDeviceOrientation()
	{
		// -1 means not read yet: the first call queries Utils.getCurrentOrientation and caches the
		// result, and afterwards only AutoRotationListener changes sDeviceOrientation.
		if (sDeviceOrientation == -1)
		{
			sDeviceOrientation = Utils.getCurrentOrientation();
		}
		return sDeviceOrientation;
	}

    /**
     * OAuth2 login result code.
     *
     */
	public final static int sOAuth2LoginActivityCode = 5000;

    /**
     * True while the activity is started.
     *
     */
	boolean active;

    /**
     * Returns is activity bound to app.
     *
     */
	@Keep
	public boolean isActive()
	{
		// Set in onStart and cleared in onStop, so it is true only between those two callbacks.
		return this.active;
	}

    /**
     * Splash view.
     *
     */
	View splashView;
	
    /**
     * Root view of activity.
     *
     */
	UIView rootView;

    /**
     * Content view of activity.
     *
     */
	ViewGroup contentView;

    /**
     * Android activity lock. Used to wait some actions with activity in UI-thread.
     *
     */
    public static class ActivityLock
    {
    	/**
    	 * Lock state.
    	 *
    	 */
        boolean armed;

    	/**
    	 * Locks the lock.
    	 *
    	 */
        public synchronized void arm()
        {
            // Must be called before the action whose completion calls release is started; arming
            // afterwards could lose a release that had already happened and leave await waiting
            // forever.
            this.armed = true;
        }

    	/**
    	 * Unlocks the lock.
    	 *
    	 */
        public synchronized void release()
        {
            // A release while not armed does nothing, so the extra releases that onActivityResult
            // makes for many request codes are harmless.
            if (this.armed)
            {
                this.armed = false;
                super.notify();
            }
        }

    	/**
    	 * Waits until the lock is unlocked.
    	 *
    	 */
        public synchronized void await()
        {
            // If release already ran, armed is false and await returns at once instead of waiting
            // for a notify that will not come. An interrupt also ends the wait, and in every case
            // armed is cleared so the lock can be armed again.
            if (this.armed)
            {
                try
                {
                    super.wait();
                }
                catch (InterruptedException e) {}

                this.armed = false;
            }
        }
    }

    /**
     * Current pending intent.
     *
     */
    private static Intent sPendingIntent;

    /**
     * Request code of pending intent.
     *
     */
    private static int sPendingRequestCode;

    /**
     * Activity lock for call activity internal actions.
     *
     */
    final static ActivityLock sALock = new ActivityLock();

    /**
     * Start activity fail flag.
     *
     */
    private static boolean sStartActivityFail;

	// Native entry points bound from the libraries that run() loads; calling any of them before
	// those libraries are loaded throws UnsatisfiedLinkError.
	static native void NativeOnKeyEvent(int action, int keyCode, int metaState, int unicodeChar);
	static native boolean NativeLoadLibs();
	static native void NativeUnLoadLibs();
	static native void NativeAppInit(String aCmdLine);
	
	static native void NativeAppTerm();
	static native void NativeOnOrientationChanged(int newOrientation);
	static native void NativeOnBack();
	public static native void NativeOnDesktopVisibleAreaChanged(int width, int height, int bottomPadding);
	static native void NativeOnLowMemory();
	static native void NativeOnLocaleChanged();

	// Result of the last RESULT_EXTERNAL_ACTIVITY request, stored by onActivityResult for other
	// code to read; nothing in this class resets them between requests.
	public static Intent extraResultIntent;
	public static int extraResultCode;

	// Watches the system auto-rotate setting, registered by the AutoRotationListener constructor,
	// and keeps mRotationLocked in step: a setting of 0 means auto-rotate is off, which locks
	// rotation and disables the orientation listener.
	ContentObserver rotationObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			Activity activity = App.this;

			if (mOrientationListener != null)
			{
				boolean rotationLocked = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
				// Acts only when the setting really changed, so repeated notifications with the
				// same value do not toggle the listener again.
				if (App.this.mRotationLocked != rotationLocked)
				{
					App.this.mRotationLocked = rotationLocked;

					if (rotationLocked)
					{
						mOrientationListener.disable();
					}
					else
					{
						mOrientationListener.enable();
					}
				}
			}
		}
	};

	// Loads an optional library: a missing one is only logged, unlike the required libraries that
	// run() loads directly and whose failure shows the error dialog.
	private void loadNativeLibrary(String libName) {
		try
		{
			System.loadLibrary(libName);
		}
		catch (UnsatisfiedLinkError e)
		{
			Utils.logDebug("Exception loading library " + libName + ": " + e);
		}
	}
	
	@SuppressLint("SetTextI18n")
	static View createSplashView(Activity activity)
	{
		// The splash is sized to the work area and Utils.chooseSplash picks an asset for that
		// size; with no match a black view with white text is used instead.
		Rect workArea = Utils.getWorkArea();
		assert workArea != null;
		int w = workArea.width();
		int h = workArea.height();
		String name = Utils.chooseSplash(w,h);
		View view;
		if (name != null)
		{
			Bitmap bitmap = Utils.loadAssetBitmap(activity, name);
			view = (UIView)UIView.create(0);
			((UIView)view).setContentImage(bitmap);
			((UIView)view).modeFlags = 13;
			// Laid out by hand because the view is shown before any layout pass places it, and
			// showContent later reuses its width and height for the first content view.
			view.layout(0,0,w,h);
		}
		else
		{
			view = new TextView(activity);
			((TextView)view).setText("There is no logo image.");
			view.setBackgroundColor(0xff000000);
			((TextView)view).setTextColor(0xffffffff);
			view.layout(0,0,w,h);
		}
		return view;
	}

    /**
     * Finishes application.
     *
     */
	@Keep
	public static void exit()
	{
		// Does nothing without an activity. On the UI thread native termination runs first, while
		// the native libraries are still loaded, then the UI executor, the libraries and graphics
		// resources are released, and only then is the activity finished.
		if (sActivity != null) 
		{
			sActivity.runOnUiThread(new Runnable() {
					public void run()
					{
						NativeAppTerm();
						UIThread.shutdownExecutor();
						NativeUnLoadLibs();
						GraphicsImpl.releaseResources();
						sActivity.finish();
						UIEdit.layoutInflater = null;
					}
				});
		}
	}

	// Listeners are called in insertion order from the lifecycle callbacks, and onCreate of a
	// later instance moves all of them to the new activity.
	public void addLifecycleListener(LifecycleListener listener) { this.lifecycleListeners.add(listener); }

	public void removeLifecycleListener(LifecycleListener listener) { this.lifecycleListeners.remove(listener); }

	// Only one handler is kept; a new one replaces the old, and onNewIntent passes discovered tags
	// on only while a handler is set.
	@Keep
	public void setNfcTagHandler(NfcTagHandler handler)
	{
		this.nfcTagHandler = handler;
	}

	@Keep
	public void removeNfcTagHandler()
	{
		this.nfcTagHandler = null;
	}

	// State of the floating action mode: its overlay window, the view it belongs to, the pre-draw
	// listener that keeps it positioned and the mode itself; startViewActionMode sets them,
	// clearActionMode and finishActionMode reset them.
	private ActionModeOverlay actionModeOverlay;
	private View actionModeTarget;
	private ViewTreeObserver.OnPreDrawListener preDrawListener;
	private ActionModeImpl actionModeImpl;
	// Remembers whether the last key down was consumed by the view hierarchy so dispatchKeyEvent
	// can also swallow the matching key up.
	boolean keyDownConsumed;

	@Keep
	public static void show(IView view)
	{
		// Called from native code; the IView must be a ViewGroup, otherwise the cast throws
		// ClassCastException.
		sActivity.showContent((ViewGroup) view);
	}

	void showContent(ViewGroup view)
	{
		// Any animation still running on the previous content is cancelled before that content is
		// replaced.
		if (contentView != null)
		{
			Animation anim =  contentView.getAnimation();
			if (anim != null)
			{
				anim.cancel();
			}
		}
		// The root view is created once and reused for every later content view; only its single
		// child changes.
		if(rootView == null)
		{
			rootView = (UIView)UIView.create(0);
			rootView.setScrollContainer(true);
			rootView.enabled = true;
			rootView.modeFlags = 4096;
			rootView.setClipChildren(true);
		}
		rootView.removeAllViews();
		rootView.addView(view);
		// First content only: the root replaces the splash as the activity content, the new view
		// takes the splash's size and the splash becomes a child of the new view at its own size,
		// after which the activity drops its reference. splashView must still be set here.
		if (contentView == null)
		{
			setContentView(rootView);
			view.layout(0,0,splashView.getWidth(),splashView.getHeight());
			view.addView(splashView);
			splashView.layout(0,0,splashView.getWidth(),splashView.getHeight());
			splashView = null;
		}
		contentView = view;
		if (view != null)
		{
			// Reports the current active state whenever content is shown, because onStart and
			// onStop tell native code about state changes only once content exists.
			NativeApplicationStateChanged(this.active);
		}
	}

    public void showLibraryErrorDialog()
    {
        // Posted to the UI thread because it is called from the loader thread in run().
        runOnUiThread(new ShowLibraryErrorDialog(this));
    }

    // Runs on the thread started by the first onCreate and ends once native initialization on the
    // UI thread has finished.
    public void run()
    {
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException ignored)
		{
		}
		try
		{
			System.loadLibrary("c++_shared");
			System.loadLibrary("starter");
			// NativeLoadLibs is bound only after the two libraries above are loaded; a false
			// result skips all further loading and shows the error dialog.
			if (NativeLoadLibs())
			{
				System.loadLibrary("1cem");
				loadNativeLibrary("mmui");
				loadNativeLibrary("stts");
				loadNativeLibrary("ads");
				loadNativeLibrary("inappbilling");
				loadNativeLibrary("uitest");
				loadNativeLibrary("nfc");
				loadNativeLibrary("recogn");
				loadNativeLibrary("speechtotext");

				// The background thread blocks on lock until the UI-thread initialization below
				// sets initDone and calls notify, which may come before the wait begins.
				final Object lock = new Object();
				final boolean[] initDone = new boolean[1];
				runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Native initialization order on the UI thread: the executor is
							// ensured, the saved command line is passed in and then cleared, the
							// launching intent's notification is stored and pending launches are
							// started.
							UIThread.ensureExecutor();
							NativeAppInit(Starter.cmdLine);
							Starter.cmdLine = null;
							PushNotificationService.storeIntentNotification(getIntent());
							Starter.launchPending(true);
							boolean adsInitialized = false;
							// Two advertising manager classes are tried by name, the second only
							// when the first is missing or returns false; any Throwable just means
							// not initialized.
							try
							{
								Class<?> cls = Class.forName("com.e1c.mobile.ads.google.AdvertisingManagerImpl");
								Method method = cls.getDeclaredMethod("initialize", Activity.class);
								adsInitialized = (Boolean)method.invoke(cls, sActivity);
							}
							catch (Throwable ignored)
							{
							}
							if (!adsInitialized)
							{
								try
								{
									Class<?> cls = Class.forName("com.e1c.mobile.ads.huawei.AdvertisingManagerImpl");
									Method method = cls.getDeclaredMethod("initialize", Activity.class);
									adsInitialized = (Boolean)method.invoke(cls, sActivity);
								}
								catch (Throwable ignored)
								{
								}
							}
							if (adsInitialized)
							{
								Utils.logDebug("AdvertisingManagerImpl has been initialized.");
							}
							synchronized (lock)
							{
								initDone[0] = true;
								lock.notify();
							}
						}
					});
				synchronized (lock)
				{
					try
					{
						// An interrupt ends the wait early and the loader thread then simply
						// finishes.
						while (!initDone[0])
							lock.wait();
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}
			else
			{
				showLibraryErrorDialog();
			}
		}
		catch (Throwable t)
		{
			// Any Throwable, including UnsatisfiedLinkError from a required library, ends in the
			// same error dialog.
			showLibraryErrorDialog();
		}
    }

	private static native void NativeDownloadTaskComplete(long callbackId);

	static void notifyDownloadTaskComplete(long callbackId)
	{
		NativeDownloadTaskComplete(callbackId);
	}

	static native void NativeOnProximityStateChanged(boolean state);

	// Shared by makeProximitySensorActive: set together when the sensor is enabled and cleared
	// together when it is disabled.
	private static PowerManager.WakeLock proximityWakeLock = null;
	private static Sensor proximitySensor = null;
	private static SensorEventListener proximityListener = null;

	@SuppressLint("WakelockTimeout")
	@Keep
	public static void makeProximitySensorActive(boolean active)
	{
		// Enabling only logs when the device has no proximity sensor; a later disable is then a
		// no-op because proximitySensor stays null.
		if(active)
		{
			SensorManager sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			proximitySensor = sensor;
			if (proximitySensor == null)
			{
				Utils.logDebug("proximitySensor = null");
				return;
			}
			proximityListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
						// Only a reading of exactly 0 counts as near; any other distance is
						// reported as far.
						boolean nearState = (event.values[0] == 0.0f);
						NativeOnProximityStateChanged(nearState);
					}
				}
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}
			};
			sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			PowerManager pm = (PowerManager)sActivity.getSystemService(Activity.POWER_SERVICE);
			// A proximity screen-off wake lock turns the screen off while the sensor reports
			// something near, complementing the listener that reports the same state to native
			// code.
			proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
			if (!proximityWakeLock.isHeld())
			{
				proximityWakeLock.acquire();
			}
		}
		else
		{
			// Disabling undoes enabling: the listener is unregistered, the wake lock released if
			// still held, and all three fields reset.
			if (proximitySensor != null) {
				SensorManager sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.unregisterListener(proximityListener, proximitySensor);
				if(proximityWakeLock != null && proximityWakeLock.isHeld())
					proximityWakeLock.release();
				proximitySensor = null;
				proximityWakeLock = null;
				proximityListener = null;
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Keep
	public static boolean openURLWithType(String path, String type, long callbackHandle)
	{
		Utils.logDebug("FormImpl.openURLWithType( " + path + ", " + type + " )");
		if (App.sActivity != null)
		{
			// Builds a VIEW intent, or DIAL when type is "tel", with read and write URI grants so
			// the receiving app may open the URI that ExFileProvider.getUriForPath makes from
			// path.
			Intent intent = new Intent();
			String action = "android.intent.action.VIEW";
			if (type.equalsIgnoreCase("tel"))
			{
				action = "android.intent.action.DIAL";
			}
			intent.setAction(action);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			);
			Uri uri = ExFileProvider.getUriForPath(App.sActivity, path);
			// For files the MIME type comes from the text after the last dot: "report.PDF" looks
			// up "pdf". With no dot, or a dot only at index 0 as in ".profile", only the data is
			// set; an unknown extension gives a null type.
			if (type.equalsIgnoreCase("file"))
			{
				int dotIndex = path.lastIndexOf('.');
				if (dotIndex > 0)
				{
					String extension = path.substring(dotIndex + 1).toLowerCase();
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					intent.setDataAndType(uri, mime);
				}
				else
				{
					intent.setData(uri);
				}
			}
			else
			{
				intent.setData(uri);
			}
			try
			{
							// The callback goes into a ring of 100 slots and the slot is encoded
							// in the request code: slot 0 uses 1000, slot 99 uses 1099, then the
							// index wraps to 0. onActivityResult maps the code back to the
							// callback; a request still open after 100 later ones has lost its
							// slot.
							sActivity.resultCallbackIds[sActivity.resultIndex] = callbackHandle;
							sActivity.startActivityForResult(intent, RESULT_PROCESS + sActivity.resultIndex);
							sActivity.resultIndex = (sActivity.resultIndex + 1) % sActivity.resultCallbackIds.length;
			}
			catch (Throwable t)
			{
				System.out.println("Activity not found: " + sPendingIntent);
				System.out.println("error: " + t);
				return false;
			}
			return true;
		}
		return false;
	}

	@Keep
	public static String[] getElementsKeys(Bundle bundle)
	{
		// Copies the key set into an array for native code, in the order the Bundle's key set
		// yields.
		Set<String> keys = bundle.keySet();
		String[] result = new String[keys.size()];
		keys.toArray(result);
		return result;
	}

	@Keep
	public static Object getElementValue(Bundle bundle, String key)
	{
		return bundle.get(key);
	}

	/**
	 * Returns the type code of a bundle element value.
	 *
	 * @param value element value.
	 * @return type code, or -1 if the type is not supported.
	 */
	@Keep
	public static int getElementTypeCode(Object value)
	{
		// value must not be null, as getClass would throw NullPointerException. Classes are
		// compared exactly, so a subclass of a listed type gets -1; Uri is tested with instanceof
		// because Uri objects are always instances of its concrete subclasses.
		Class<?> cls = value.getClass();
		if (cls.equals(Byte.class))
		{
			return 0;
		}
		if (cls.equals(Character.class))
		{
			return 1;
		}
		if (cls.equals(Double.class))
		{
			return 2;
		}
		if (cls.equals(Float.class))
		{
			return 3;
		}
		if (cls.equals(Integer.class))
		{
			return 4;
		}
		if (cls.equals(Long.class))
		{
			return 5;
		}
		if (cls.equals(Short.class))
		{
			return 6;
		}
		if (cls.equals(Boolean.class))
		{
			return 7;
		}
		if (cls.equals(String.class))
		{
			return 8;
		}
		if (cls.equals(Bundle.class))
		{
			return 9;
		}
		if (value instanceof Uri)
		{
			return 10;
		}
		if (cls.equals(Bitmap.class))
		{
			return 11;
		}
		if (cls.equals(Account.class))
		{
			return 12;
		}
		if (cls.equals(Address.class))
		{
			return 13;
		}
		if (cls.equals(Location.class))
		{
			return 14;
		}
		// Primitive and String arrays take codes 20 to 28 in the same order as the boxed codes 0
		// to 8, for example Integer 4 and int[] 24.
		if (cls.equals(byte[].class))
		{
			return 20;
		}
		if (cls.equals(char[].class))
		{
			return 21;
		}
		if (cls.equals(double[].class))
		{
			return 22;
		}
		if (cls.equals(float[].class))
		{
			return 23;
		}
		if (cls.equals(int[].class))
		{
			return 24;
		}
		if (cls.equals(long[].class))
		{
			return 25;
		}
		if (cls.equals(short[].class))
		{
			return 26;
		}
		if (cls.equals(boolean[].class))
		{
			return 27;
		}
		if (cls.equals(String[].class))
		{
			return 28;
		}
		// A Parcelable array is classified by its first element, Uri 29 through Location 33,
		// matching the order of codes 10 to 14; an empty array or one starting with another type
		// falls through and ends as -1.
		if (cls.equals(Parcelable[].class))
		{
			Parcelable[] parcelables = (Parcelable[]) value;
			if (parcelables.length > 0)
			{
				Parcelable first = parcelables[0];
				if (first instanceof Uri)
				{
					return 29;
				}
				if (first instanceof Bitmap)
				{
					return 30;
				}
				if (first instanceof Account)
				{
					return 31;
				}
				if (first instanceof Address)
				{
					return 32;
				}
				if (first instanceof Location)
				{
					return 33;
				}
			}
		}
		if (cls.equals(InternalRecordNdef[].class))
		{
			return 34;
		}
		// Lists are classified by their first element only; an empty list falls through to -1.
		if (value instanceof ArrayList && !((ArrayList<?>) value).isEmpty())
		{
			Object first = ((ArrayList<?>) value).get(0);
			if (first instanceof String)
			{
				return 40;
			}
			if (first instanceof Uri)
			{
				return 41;
			}
			if (first instanceof Bitmap)
			{
				return 42;
			}
			if (first instanceof Account)
			{
				return 43;
			}
			if (first instanceof Address)
			{
				return 44;
			}
			if (first instanceof Location)
			{
				return 45;
			}
		}
		return -1;
	}

	@Keep
	public static Bundle getActivityResultExtrasData()
	{
		// resultExtras and resultData hold the last RESULT_ACTIVITY result; startDeviceApplication
		// clears both before each start, so null means nothing was returned.
		return resultExtras;
	}

	@Keep
	public static String getActivityResultData()
	{
		return resultData;
	}

    /**
     * Start intent against current activity.
     *
     * @param intent Intent to starts against current activity.
     * @param isPending true to start the activity for result and wait until the result is received.
     * @param requestCode request code used when the activity is started for result.
     * @return true if start activity is successful.
     */
    public static boolean startIntent(Intent intent, boolean isPending, int requestCode)
    {
    	// sStartActivityFail is reset on every call and is the only success signal this method
    	// returns.
    	sStartActivityFail = false;
        // A pending start posts startActivityForResult to the UI thread and blocks on sALock until
        // onActivityResult or the failure branch releases it. The caller must not be the UI
        // thread: runOnUiThread would run the start at once and await would then block the thread
        // that has to deliver onActivityResult.
        if (isPending)
        {
            // The intent and code reach the runnable through static fields, so only one pending
            // start can be in flight at a time.
            sPendingIntent = intent;
            sPendingRequestCode = requestCode;
			sALock.arm();
            sActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            sActivity.startActivityForResult(sPendingIntent, sPendingRequestCode);
                        }
                        catch (Throwable t)
                        {
                            System.out.println("Activity not found: " + sPendingIntent);
                            System.out.println("error: " + t);

                            // The flag is set before release so the waiting thread sees the
                            // failure as soon as await returns.
                            sStartActivityFail = true;
                            sALock.release();
                        }
			sPendingIntent = null;
                    }
                });

			sALock.await();
        }
        else // !isPending
        {
            try
            {
                sActivity.startActivity(intent);
				// A start without result counts as RESULT_FIRST_USER, which startDeviceApplication
				// returns as the result code.
				activityResultCode = Activity.RESULT_FIRST_USER;
            }
            catch (ActivityNotFoundException e)
            {
                System.out.println("Activity not found: " + intent);

                sStartActivityFail = true;
            }
        }

        return (!sStartActivityFail);
    }

	/**
	 * Removes focus from the view while keeping it out of the root view descendants.
	 *
	 * @param view view to clear focus of.
	 * @return true if the focus was cleared.
	 */
	static boolean clearViewFocus(View view)
	{
		// The root is made focusable and its descendants are blocked during clearFocus, so focus
		// can settle on the root itself; the previous descendant focusability is restored right
		// after. Without an activity or root view the focus is left untouched and false is
		// returned.
		if (sActivity != null && sActivity.rootView != null)
		{
			ViewGroup root = sActivity.rootView;
			root.setFocusableInTouchMode(true);
			root.setFocusable(true);
			int descendantFocusability = root.getDescendantFocusability();
			root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			view.clearFocus();
			root.setDescendantFocusability(descendantFocusability);
			return true;
		}
		return false;
	}

	@Keep
	public static Bitmap createSnapshot()
	{
		Bitmap bitmap = null;
		// Returns null when there is no content yet or it has no nonzero size; otherwise the
		// content view is drawn once into a new ARGB_8888 bitmap of its current size.
		if (sActivity != null && sActivity.contentView != null)
		{
			ViewGroup content = sActivity.contentView;
			Utils.logDebug("App.createSnapshot() content = " + content);
			if (content.getWidth() > 0 && content.getHeight() > 0)
			{
				bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
				content.draw(new Canvas(bitmap));
			}
		}
		return bitmap;
	}

	@Keep
	public static void hideContextMenu()
	{
		if (sActivity != null)
		{
			sActivity.finishActionMode();
		}
	}

	// Replaces any running action mode with a new floating one for view. The callback is wrapped
	// so window fitting and content-rectangle queries work, and the window's destroyed state is
	// read by reflection; if that lookup fails the window is treated as not destroyed.
	ActionMode startViewActionMode(View view, ActionMode.Callback callback)
	{
		ActionModeCallbackWrapper callbackWrapper = new ActionModeCallbackWrapper(callback);
		Window window = getWindow();
		boolean isDestroyed = false;

		try
		{
			Method isDestroyedMethod = Window.class.getMethod("isDestroyed");
			isDestroyed = (Boolean)isDestroyedMethod.invoke(window);
		}
		catch (Throwable ignored)
		{
		}

		// The old mode is finished and its overlay and pre-draw listener removed before the new
		// mode is built, so at most one overlay exists.
		if (actionModeImpl != null)
		{
			actionModeImpl.finish();
		}

		clearActionMode();

		ActionModeImpl result = new ActionModeImpl(this, callbackWrapper, view);
		final ActionModeImpl created = result;
		actionModeTarget = view;
		// Repositions the mode before each frame so it follows the view when it moves; returning
		// true lets the frame draw.
		preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw()
			{
				created.updatePosition();
				return true;
			}
		};

		// Only when the callback agrees to create the mode does it get an overlay, become current
		// and have its pre-draw listener registered; otherwise null is returned and nothing is
		// shown.
		if (callbackWrapper.onCreateActionMode(result, result.getMenu()))
		{
			actionModeImpl = result;
			actionModeOverlay = new ActionModeOverlay(this, window, rootView);
			actionModeImpl.setOverlay(actionModeOverlay);
			actionModeImpl.invalidate();

			//noinspection ConstantConditions
			actionModeTarget.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
		else
		{
			result = null;
		}

		// The window callback hears about the start only for a created mode on a window that is
		// not destroyed.
		if (result != null && window.getCallback() != null && !isDestroyed)
		{
			try
			{
				window.getCallback().onActionModeStarted(result);
			}
			catch (AbstractMethodError ignored)
			{
				// App does not implement onActionModeStarted
			}
		}

		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Forwards window focus changes to the floating mode while one is active.
		if (actionModeImpl != null)
		{
			actionModeImpl.onWindowFocusChanged(hasFocus);
		}
	}

	// Removes only the overlay and the pre-draw listener; the mode itself stays set until
	// finishActionMode or onDestroyActionMode clears actionModeImpl.
	void clearActionMode()
	{
		if (actionModeOverlay != null)
		{
			actionModeOverlay.dismiss();
			actionModeOverlay = null;
		}

		if (actionModeTarget != null)
		{
			if (preDrawListener != null)
			{
				actionModeTarget.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
				preDrawListener = null;
			}

			actionModeTarget = null;
		}
	}

	// The return value tells onBackPressed whether Back was used up by closing a mode.
	boolean finishActionMode()
	{
		if (actionModeImpl != null)
		{
			actionModeImpl.finish();
			actionModeImpl = null;
			return true;
		}

		return false;
	}

	@Override
	public void onDetachedFromWindow()
	{
		finishActionMode();

		super.onDetachedFromWindow();
	}

	// Modes that belong to a UIWeb view keep running; any other mode is finished.
	void finishActionModeUnlessWeb()
	{
		if (actionModeImpl != null && !(actionModeTarget instanceof UIWeb))
		{
			finishActionMode();
		}
	}

    // Extends the standard callback with onGetContentRect, implemented by
    // ActionModeCallbackWrapper below.
    interface IActionModeCallback2 extends ActionMode.Callback
    {
		@Keep
		public void onGetContentRect (ActionMode mode, View view, Rect outRect);
    }

    /**
     * Permission request waiting for its result.
     *
     */
    interface PermissionRequest
    {
		/**
		 * Holds the request code used to match the result, the native callback to notify and an
		 * optional consumer that also receives the granted flag; the consumer is null for
		 * asynchronous requests.
		 */
		int getRequestCode();

		long getCallbackHandle();

		Consumer<Boolean> getConsumer();
    }

    // messages is null when the intent carries no NDEF messages.
    interface NfcTagHandler
    {
		void handleTag(Tag tag, Parcelable[] messages);
    }

    // onRotate is called from onConfigurationChanged only when the orientation really changed, and
    // onDestroy only for the current sActivity; the others follow the activity callbacks of the
    // same name.
    interface LifecycleListener
    {
		void onPause();

		void onResume();

		void onStop();

		void onStart();

		void onDestroy();

		void onRotate();
    }

    // Forwards every call to the wrapped callback, adding window fitting around prepare and
    // destroy and clearing the activity's mode state on destroy.
    private class ActionModeCallbackWrapper implements IActionModeCallback2
    {
		private final ActionMode.Callback wrapped;
		private Method fitSystemWindows, onGetContentRectMethod;
		final App app;

		ActionModeCallbackWrapper(ActionMode.Callback callback)
		{
			this.app = App.this;
			wrapped = callback;

			// requestFitSystemWindows is looked up once; when it is missing both fitting steps are
			// skipped.
			try
			{
				fitSystemWindows = View.class.getMethod("requestFitSystemWindows");
			}
			catch (Throwable ignored)
			{
			}

			try
			{
				// Only a public onGetContentRect with exactly this signature on the wrapped
				// callback's class is found; otherwise the view bounds are used.
				Class<? extends ActionMode.Callback> klass = wrapped.getClass();
				onGetContentRectMethod = klass.getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class);
			}
			catch (Throwable ignored)
			{
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
		{
			return wrapped.onCreateActionMode(actionMode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
		{
			// Asks the decor view to reapply system-window insets before the wrapped callback
			// prepares the menu; a failure is only printed.
			if (fitSystemWindows != null)
			{
				try
				{
					View decor = app.getWindow().getDecorView();
					fitSystemWindows.invoke(decor);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}

			return wrapped.onPrepareActionMode(actionMode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
		{
			return wrapped.onActionItemClicked(actionMode, menuItem);
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode)
		{
			// The wrapped callback is told first, then the overlay and listener are removed and
			// the mode is cleared, so a later startViewActionMode finds no running mode.
			wrapped.onDestroyActionMode(actionMode);
			app.clearActionMode();
			app.actionModeImpl = null;

			Window window = app.getWindow();
			boolean isDestroyed = false;
			try
			{
				Method isDestroyedMethod = Window.class.getMethod("isDestroyed");
				isDestroyed = (Boolean)isDestroyedMethod.invoke(window);
			}
			catch (Throwable ignored)
			{
			}

			if (window.getCallback() != null && !isDestroyed)
			{
				try
				{
					window.getCallback().onActionModeFinished(actionMode);
				}
				catch (AbstractMethodError ignored)
				{
					// App does not implement onActionModeFinished
				}
			}

			if (fitSystemWindows != null)
			{
				try
				{
					fitSystemWindows.invoke(window.getDecorView());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect)
		{
			if (onGetContentRectMethod != null)
			{
				try
				{
					onGetContentRectMethod.invoke(wrapped, mode, view, outRect);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			else if (view != null)
			{
				// Without a delegate the whole view is the content rectangle, for example 0, 0,
				// 320, 48 for a 320 by 48 view; with no view it is empty.
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			}
			else
			{
				outRect.set(0, 0, 0, 0);
			}
		}
    }

    @Override
	@SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	
        Intent intent = getIntent();
        
		Utils.logDebug(this + ".onCreate() " + intent);
		
		// The launch intent is handed to Starter before any view exists.
		Starter.handleIntent(intent);
				
		// Orientation and locale are recorded so onConfigurationChanged can tell real changes from
		// other configuration updates.
		Configuration configuration = getResources().getConfiguration();
		orientation = configuration.orientation;
		locale = configuration.locale;

		App activity = App.sActivity;
		// First instance: it becomes sActivity, shows the splash and starts run() on a new thread
		// to load native code.
		if (activity == null)
		{
			App.sActivity = this;
			splashView = createSplashView(this);
			setContentView(splashView);           
			
			new Thread(this).start();
		}
		else
		{
			// Later instance: the old activity's content is replaced by an empty view to detach
			// the shared views from its window, since a view that still has a parent cannot be set
			// as content elsewhere.
			activity.setContentView(new View(activity));
			splashView = activity.splashView;
			rootView = activity.rootView;
			contentView = activity.contentView;

			App.sActivity = this;

			// With content already shown the root view is adopted and pending launches start at
			// once; otherwise the splash is shown while loading continues.
			if (rootView != null)
			{
				setContentView(rootView);

				PushNotificationService.storeIntentNotification(getIntent());

				Starter.launchPending(false);
			}
			else
			{	
				setContentView(splashView);
			}
			
			// Iterates over a copy because the loop removes from the old list while moving each
			// listener to this activity.
			for (LifecycleListener listener : new ArrayList<>(activity.lifecycleListeners))
			{
				activity.removeLifecycleListener(listener);
				addLifecycleListener(listener);
			}
			// The old instance is finished; its onDestroy sees that sActivity is no longer itself
			// and skips the global teardown and process exit.
			activity.finish();
		}
		
		// Created on every onCreate; its constructor also sets the requested orientation to the
		// current one and registers rotationObserver.
		mOrientationListener = new AutoRotationListener(this);

		ContentResolver contentResolver = getContentResolver();

		// Media store changes are observed for the lifetime of this instance and unregistered in
		// onDestroy.
		contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				true, mediaObserver);
		contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				true, mediaObserver);
		contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				true, audioObserver);

		// Reflection keeps the statistics module optional; any failure is ignored.
		if (sStatisticsAppMetricaObject == null)
		{
			Class<?> cls;
			try
			{
				cls = Class.forName("com.e1c.mobile.statistics.StatisticsAppMetrica");
				Constructor<?> ctor = cls.getDeclaredConstructor(Activity.class);
				sStatisticsAppMetricaObject = ctor.newInstance(this);
				Method method = cls.getMethod("start");
				method.invoke(sStatisticsAppMetricaObject);
			}
			catch (Throwable t)
			{
			}
		}
    }

	// Image and video store changes are reported as type 0 and audio changes as type 2, and only
	// after content is shown.
	ContentObserver mediaObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (contentView != null)
			{
				notifyMultimediaContentChanged(0);
			}
		}
	};
	ContentObserver audioObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (contentView != null)
			{
				notifyMultimediaContentChanged(2);
			}
		}
	};

	private static native void NativeOnMultimediaContentChanged(int type);

	static void notifyMultimediaContentChanged(int type)
	{
		NativeOnMultimediaContentChanged(type);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Utils.logDebug(this + ".onNewIntent() " + intent);

		// Calling a native method of PushNotificationService checks that native code is bound; if
		// it throws, for example UnsatisfiedLinkError, the intent is kept and started again as a
		// new task instead of being handled here.
		try {
			PushNotificationService.NativeFake();
		}
		catch (Throwable t)
		{
			setIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}

		super.onNewIntent(intent);

		PushNotificationService.processIntentNotification(intent);

		intent.getData();
		intent.getType();

		// Starter handles every new intent, but pending launches run at once only when content is
		// shown; before that run() starts them after native init.
		Starter.handleIntent(intent);
		
		if (contentView != null)
		{
			Starter.launchPending(false);
		}

		// NDEF, tech and plain tag discoveries are handled alike, and only while a handler is set.
		if (nfcTagHandler != null)
		{
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
			{
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				android.os.Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

				nfcTagHandler.handleTag(tag, messages);
			}
			else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
			{
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				android.os.Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

				nfcTagHandler.handleTag(tag, messages);
			}
			else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
			{
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				android.os.Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

				nfcTagHandler.handleTag(tag, messages);
			}
		}
	}

    @Override
	protected void onPause()
	{
		// Listeners pause before the activity and, in onResume, resume after it, so they see the
		// activity still resumed on pause and already resumed on resume.
		for (LifecycleListener listener : lifecycleListeners)
		{
			listener.onPause();
		}
		super.onPause();
	}

    @Override
	protected void onResume()
	{
		super.onResume();
		
		for (LifecycleListener listener : lifecycleListeners)
		{
			listener.onResume();
		}
	}

	@Override
	protected void onStop()
	{
		// Orientation sensing stops, listeners are notified, then active is cleared and native
		// code told, the last only once content exists.
		if (mOrientationListener != null)
		{
			mOrientationListener.disable();
		}
		
		for (LifecycleListener listener : lifecycleListeners)
		{
			listener.onStop();
		}
		
		active = false;

		if (contentView != null)
		{
			NativeApplicationStateChanged(false);
		}
		
		super.onStop();
	}

    private static DownloadManager downloadManager;

	@Override
	@SuppressLint("InlinedApi")
	protected void onStart()
	{        				
		// The reverse of onStop; orientation sensing resumes unless rotation is locked, see
		// AutoRotationListener.enable. The download manager is fetched on every start and
		// downloadFileWithUrl relies on it.
		super.onStart();
		for (LifecycleListener listener : lifecycleListeners)
		{
			listener.onStart();
		}
		if (mOrientationListener != null)
		{
			mOrientationListener.enable();
		}

		active = true;
		App.downloadManager = (DownloadManager) App.sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (contentView != null)
		{
			NativeApplicationStateChanged(true);
		}
	}

	private static native void NativeApplicationStateChanged(boolean active);

	@Override
	protected void onDestroy()
	{
	// Orientation sensing and all three content observers are released for every instance,
	// including one replaced by a later instance.
	if (mOrientationListener != null)
	{
		mOrientationListener.disable();
	}

	mOrientationListener = null;

		getContentResolver().unregisterContentObserver(rotationObserver);
		getContentResolver().unregisterContentObserver(mediaObserver);
		getContentResolver().unregisterContentObserver(audioObserver);

	// Global teardown runs only for the current instance: listeners are destroyed, native code is
	// told if content was shown, telephony, key store and SSL cache are cleared, the download
	// receiver is dropped while downloads are pending, and sActivity is cleared.
	if (App.sActivity == this)
	{
		for (LifecycleListener listener : lifecycleListeners)
		{
			listener.onDestroy();
		}
		
		if (contentView != null)
		{
			NativeApplicationDestroy();
		}
		TelephonyToolsImpl.unregisterAll();
		CryptoStore.clearKeyStore();
			HTTPConnectionImpl.clearSslCache();

			if (!pendingDownloadIds.isEmpty())
			{
				App.sActivity.unregisterReceiver(downloadCompleteReceiver);
			}

		App.sActivity = null;
	}
	super.onDestroy();
	// Destroying the current instance ends the process, which also resets every static field for
	// the next launch.
	if (App.sActivity == null)
	{
		try
		{
			System.exit(0);
		}
		catch (Throwable t)
		{
		}
	}
	}

	private static native void NativeApplicationDestroy();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Native code gets only keys the view hierarchy did not consume. Fallback events return as
		// they are without touching keyDownConsumed; a consumed down also consumes its up, and any
		// other action, such as ACTION_MULTIPLE, is consumed and never forwarded.
		int action = event.getAction();
		boolean consumed = super.dispatchKeyEvent(event);
		Utils.logDebug(this + ".dispatchKeyEvent(" + event + "), res = " + consumed);
		if ((event.getFlags() & KeyEvent.FLAG_FALLBACK) != 0)
		{
			return consumed;
		}
		
		if (action == KeyEvent.ACTION_DOWN)
		{
			keyDownConsumed = consumed;
		}
		else if (action == KeyEvent.ACTION_UP)
		{
			if(keyDownConsumed)
			{
				keyDownConsumed = false;
				consumed = true;
			}
		}
		else
		{
			consumed = true;
		}
		
		if (!consumed)
		{
			NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());
		}
		return consumed;
	}

	public void onBackPressed()
	{
		// Back first closes a floating action mode; only when none was open and content is shown
		// does it reach native code. super is not called, so Back does not finish the activity
		// here.
		if (!finishActionMode() && contentView != null)
		{
			NativeOnBack();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// While only the splash is shown it is rebuilt for the new screen size after each
		// configuration change.
		if (contentView == null)
		{
			splashView = createSplashView(this);
			setContentView(splashView);
		}
		if (orientation != newConfig.orientation)
		{
			for (LifecycleListener listener : lifecycleListeners)
			{
				listener.onRotate();
			}

			orientation = newConfig.orientation;
		}
		// A null starting locale means locale changes are never reported.
		if (locale != null && !locale.equals(newConfig.locale))
		{
			locale = newConfig.locale;
			NativeOnLocaleChanged();
		}
	}

	// Turns raw sensor angles into orientation codes and applies one only after it has stayed
	// unchanged for more than 555 ms, so brief tilts are ignored.
	private class AutoRotationListener extends OrientationEventListener
	{
		AutoRotationListener(Activity activity)
		{
			super(activity);
			// Starts from the current orientation and fixes the requested orientation to it, so
			// the system does not rotate on its own; when auto-rotate is off the listener is
			// disabled at once.
			sDeviceOrientation = Utils.getCurrentOrientation();
			candidateOrientation = sDeviceOrientation;
			activity.setRequestedOrientation(sDeviceOrientation);
			ContentResolver contentResolver = activity.getContentResolver();
			mRotationLocked = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
			contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
					true, rotationObserver);
			if (mRotationLocked)
			{
				disable();
			}
		}

		@Override
		public void onOrientationChanged(int orientation)
		{
			if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
			{
				// Maps angles into four 90 degree bands: 316 to 45 give 0, 46 to 135 give 3, 136
				// to 225 give 2 and 226 to 315 give 1. For example 100 gives (405 - 100) % 360 =
				// 305, and 305 / 90 = 3.
				orientation = (405 - orientation) % 360;
				orientation /= 90;

				orientation = Utils.mapRotationToOrientation(orientation);

				// A new candidate restarts the timer; the same candidate leaves it running.
				if (candidateOrientation != orientation)
				{
					lastOrientationChangeTime = System.currentTimeMillis();
					candidateOrientation = orientation;
				}
			}
			else if (candidateOrientation != sDeviceOrientation) // orientation == OrientationEventListener.ORIENTATION_UNKNOWN
			{
				lastOrientationChangeTime = System.currentTimeMillis();
				candidateOrientation = sDeviceOrientation;
			}

			// The time is checked only when a sensor event arrives, and 0 means nothing is
			// pending. Example: a candidate set at time t and still unchanged at an event after t
			// + 555 ms is applied and the timer reset.
			if (lastOrientationChangeTime != 0 && System.currentTimeMillis() - lastOrientationChangeTime > 555)
			{
				lastOrientationChangeTime = 0;
				orientation = candidateOrientation;
				if (sDeviceOrientation != orientation)
				{
					// With content shown native code decides how to rotate; before that the
					// activity's requested orientation is set directly.
					if (contentView != null)
					{
						sDeviceOrientation = orientation;
						NativeOnOrientationChanged(orientation);
					}
					else
					{
						sDeviceOrientation = orientation;
						setInterfaceOrientation(orientation);
					}
				}
			}
		}

		@Override
		public void enable()
		{

			// enable is ignored while auto-rotate is off, so onStart cannot turn sensing on
			// against the system setting.
			if (!mRotationLocked)
			{
				super.enable();
			}
		}
	}

	// Shared debounce state: when the current candidate appeared, 0 when none is pending, and the
	// candidate itself.
	static long lastOrientationChangeTime;
	static int candidateOrientation = -1;

    // Результат активити: код результата и интент
	private static int activityResultCode;
	private static String resultData;
	private static Bundle resultExtras;

	private static final int RESULT_ACTIVITY = 2000; // Request code. Handled in onActivityResult method
	private static final int RESULT_PERMISSION = 12344; // Base of permission request codes. Handled in onRequestPermissionsResult method
	public static final int RESULT_BLUETOOTH_CONNECTION = 3000; // Request code. Handled in onActivityResult method.
    public static final int RESULT_EXTERNAL_ACTIVITY = 9000; // Request code. Handled in onActivityResult method
	public static final int RESULT_PROCESS = 1000; // Request code. Handled in onActivityResult method
	public static final int RESULT_PERMISSION_ACTIVITY = 10000; // Request code. Handled in onActivityResult method
	public static final int RESULT_EXTERNAL_STORAGE = 9500; // Request code. Handled in onActivityResult method
	// These three codes follow the RESULT_PERMISSION base too: 12361 is RESULT_PERMISSION + 17, up
	// to 12363 at + 19, and onRequestPermissionsResult matches them like the others.
	public static final int RESULT_IMAGE_AND_VIDEO_LIB = 12361;
	public static final int RESULT_AUDIO_LIB = 12362;
	public static final int RESULT_POST_NOTIFICATIONS = 12363;
    // Rings of 100 callback slots: resultCallbackIds for openURLWithType with codes 1000 to 1099,
    // permissionCallbackIds for startDeviceApplicationAsync with codes 10000 to 10099; each index
    // is the next slot to overwrite.
    private final long resultCallbackIds[] = new long[100];
    private int resultIndex = 0;
    private final long permissionCallbackIds[] = new long[100];
    private int permissionIndex = 0;

    @Keep
    public static int startDeviceApplication(Intent aIntent, boolean aWithResult)
    {
		// The previous result is cleared first. With a result the call blocks in startIntent until
		// onActivityResult stores the code under RESULT_ACTIVITY; without one a successful start
		// returns RESULT_FIRST_USER. A failed start, or no activity, gives RESULT_CANCELED.
		activityResultCode = Activity.RESULT_CANCELED;
        resultData = null;
        resultExtras = null;

		if (sActivity != null)
		{
			aIntent.addFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			return startIntent(aIntent, aWithResult, RESULT_ACTIVITY) ? activityResultCode : Activity.RESULT_CANCELED;
		}
		return Activity.RESULT_CANCELED;
    }

    @Keep
    public static void startDeviceApplicationAsync(Intent aIntent, final long callbackHandle)
    {
		if (sActivity != null)
		{
			aIntent.addFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// The start runs on the UI thread and this method returns at once; onActivityResult
			// later reports with controlResult true, while a failed start reports RESULT_CANCELED
			// with controlResult false right away.
			sActivity.runOnUiThread(()-> {
				try
				{
					sActivity.permissionCallbackIds[sActivity.permissionIndex] = callbackHandle;
					sActivity.startActivityForResult(aIntent, RESULT_PERMISSION_ACTIVITY + sActivity.permissionIndex);
					sActivity.permissionIndex = (sActivity.permissionIndex + 1) % sActivity.permissionCallbackIds.length;
				}
				catch (Throwable t)
				{
					System.out.println("error: " + t);

					NativeOnActivityResult(callbackHandle, false, Activity.RESULT_CANCELED, null, null, null, null, null);
				}
			});
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Process and async-start codes are resolved by their ring slot and return early, so they
		// never release sALock or reach the purchase hook below. Example: code 1005 reports to
		// resultCallbackIds[5].
		if ((requestCode >= RESULT_PROCESS) && (requestCode < (RESULT_PROCESS + this.resultCallbackIds.length)))
        {
            NativeSetProcessResult(resultCallbackIds[requestCode - RESULT_PROCESS], resultCode);
            return;
        }
		else if ((requestCode >= RESULT_PERMISSION_ACTIVITY) && (requestCode < (RESULT_PERMISSION_ACTIVITY + this.permissionCallbackIds.length)))
        {
            // With data the native callback gets its data string, type, package, extras and clip
            // data; without data all of these are null.
            if (data != null)
            {
                String type = data.getType();
                String packageName = data.getPackage();
                Bundle extras = data.getExtras();
                String dataString = data.getDataString();
                NativeOnActivityResult(permissionCallbackIds[requestCode - RESULT_PERMISSION_ACTIVITY], true, resultCode, dataString, type, packageName, extras, data.getClipData());
            }
            else
            {
                NativeOnActivityResult(permissionCallbackIds[requestCode - RESULT_PERMISSION_ACTIVITY], true, resultCode, null, null, null, null, null);
            }
            return;
        }
		else if (requestCode == RESULT_EXTERNAL_STORAGE)
        {
            // Handled only from R. Every pending request with this code is answered from the
            // current all-files-access state and removed through the iterator, which allows
            // removal during iteration; the state is kept in externalStorageAllowed, so a refusal
            // here makes later requests answer false without a dialog.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            {
                for (Iterator<PermissionRequest> it = sPermissionListeners.iterator(); it.hasNext(); )
                {
                    PermissionRequest p = it.next();
                    if (requestCode == p.getRequestCode())
                    {
                        externalStorageAllowed = Environment.isExternalStorageManager();

                        NativeOnPermission(p.getCallbackHandle(), externalStorageAllowed);

                        it.remove();
                    }
                }
            }
        }
		else if (requestCode == RESULT_ACTIVITY)
        {
			// Stored for startDeviceApplication, which reads it after sALock is released at the
			// end of this method.
			activityResultCode = resultCode;
            if (data != null)
            {
                resultData = data.getDataString();
                resultExtras = data.getExtras();
            }
        }
		else if (requestCode == RESULT_BLUETOOTH_CONNECTION)
        {
            BluetoothConnection.initialize();
        }
        else if (requestCode == 6000)
        {
            Biometrics.onActivityResult(data, resultCode);
        }
        else if (requestCode == App.sOAuth2LoginActivityCode)
        {
            // The login handler is loaded by name and called statically; results without data are
            // ignored.
            if (data != null)
            {
                try
				{
					Class<?> cls = Class.forName("com.e1c.mobile.OAuth2LoginImpl");
					Method meth = cls.getMethod("onLoginResult", int.class, Intent.class);
					meth.invoke(null, resultCode, data);
				}
				catch (Throwable ignored)
                {
                }
            }
        }
		else if (requestCode == 7000 || requestCode == 8000)
		{
			FilePicker.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == App.RESULT_EXTERNAL_ACTIVITY)
		{
			App.extraResultCode = resultCode;
			App.extraResultIntent = data;
		}

		// Every result that reaches here is also offered to an in-app purchase manager loaded by
		// name; when it claims the result, sALock is not released.
		try
		{
			Class<?> cls = Class.forName("com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl");
			Method method = cls.getDeclaredMethod("onActivityResult", int.class, Intent.class);
			if ((boolean)method.invoke(cls, requestCode, data))
			{
				return;
			}
		}
		catch (Throwable ignored)
		{
		}

        // Wakes a thread blocked in startIntent; without a pending start the lock is not armed and
        // this does nothing.
        sALock.release();
    }

	static native void NativeOnActivityResult(
			long callbackHandle, boolean controlResult, int resultCode, String data, String type, String packageName, 
			Bundle extras, ClipData clipData);
	static native void NativeSetProcessResult(long callbackHandle, int resultCode);

	@Override
	public void onLowMemory()
	{
		NativeOnLowMemory();
		super.onLowMemory();
	}

	static native void NativeOnPermission(long callbackHandle, boolean state);
	// True until the user cancels the all-files-access dialog or returns from settings without
	// access; while false, requestExternalStoragePermission answers false at once.
	// backgroundGeolocationRequest marks a background location request waiting for the foreground
	// grant.
	private static boolean externalStorageAllowed = true;
	private static boolean backgroundGeolocationRequest;

	@SuppressLint("NewApi")
	private static boolean requestPermissionsWithCallback(final long callbackHandle, final String aPermissions[],
			final String aComment, final int aRequestCode, final boolean aPrivacyNotice, final Consumer<Boolean> consumer) {
		// Returns true when nothing has to be asked, either before M or when every permission is
		// already granted and no privacy notice is pending; false means the answer comes later
		// through NativeOnPermission and the consumer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			boolean allAllowed = true;
			boolean showRationale = false;

			// One missing permission is enough to ask for the whole set, and a rationale is shown
			// if the system wants one for any of them.
			for (String permission : aPermissions) {
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					allAllowed = false;

					if (sActivity.shouldShowRequestPermissionRationale(permission)) {
						showRationale = true;
					}
				}
			}

			// With a privacy notice, granted permissions whose preference keys were never saved
			// still get the allow or deny dialog once; Allow requests them again, which the system
			// answers as granted, and the result handler then saves the keys.
			if (aPrivacyNotice && allAllowed && !Utils.arePreferenceKeysSaved(aPermissions))
			{
				Utils.logDebug("App.requestPermission() granted && !Utils.checkSavedPermissions(aPermissions)");

				allAllowed = false;
				PermissionRequest params = new PermissionRequest()
				{
					@Override
					public int getRequestCode() { return aRequestCode; }

					@Override
					public long getCallbackHandle() { return callbackHandle; }

					@Override
					public Consumer<Boolean> getConsumer() { return consumer; }
				};
				// Queued before the dialog or request is shown so the result handler can find it
				// by request code.
				sPermissionListeners.add(params);
				sActivity.runOnUiThread(new PermissionRationaleDialog(aComment, aPermissions, aRequestCode, callbackHandle, params, consumer));
			}
			else if (!allAllowed) {
				PermissionRequest params = new PermissionRequest()
				{
					@Override
					public int getRequestCode() { return aRequestCode; }

					@Override
					public long getCallbackHandle() { return callbackHandle; }

					@Override
					public Consumer<Boolean> getConsumer() { return consumer; }
				};
				sPermissionListeners.add(params);

				if (showRationale) {
					Utils.logDebug("App.requestPermission() shouldShowRequestPermissionRationale = true");
					sActivity.runOnUiThread(() -> {
						Utils.logDebug("creating AlertDialog");

						// The rationale dialog has only an OK button and cannot be cancelled, so
						// the system request always follows it.
						new AlertDialog.Builder(sActivity)
								.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
								.setMessage(aComment)
								.setPositiveButton(Utils.NativeLoadString("IDS_OK"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sActivity.requestPermissions(aPermissions, aRequestCode);
									}
								})
								.setCancelable(false)
								.create().show();
					});
				}
				else {
					Utils.logDebug("App.requestPermission() shouldShowRequestPermissionRationale = false");
					sActivity.requestPermissions(aPermissions, aRequestCode);
				}
			}
			return allAllowed;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private static boolean requestPermissionsAsync(final long callbackHandle, final String aPermissions[],
    												  final String aComment, final int aRequestCode, final boolean aPrivacyNotice)
	{
		return requestPermissionsWithCallback(callbackHandle, aPermissions, aComment, aRequestCode, aPrivacyNotice, null);
	}

	@SuppressLint("NewApi")
	private static boolean requestPermissionsBlocking(final String aPermissions[],
			final String aComment, final int aRequestCode, final boolean aPrivacyNotice)
	{
		// Blocks the caller until the consumer gets the result, so it must not run on the UI
		// thread, which has to deliver that result. Native code receives the answer with callback
		// handle 0. If the result came before await, release has already cleared armed and await
		// returns at once.
		final boolean[] res = new boolean[1];
		res[0] = true;
		final ActivityLock LOCK = new ActivityLock();
		LOCK.arm();
		if (requestPermissionsWithCallback(0, aPermissions, aComment, aRequestCode, aPrivacyNotice,
			granted -> {
				res[0] = granted;
				LOCK.release();
			})
		)
		{
			return true; // дескать "не блокировали поток".
		}
		LOCK.await();
		return res[0];
    }

	static String getStringResource(String aName)
	{
		Resources resources = sActivity.getResources();
		// getIdentifier returns 0 for a missing name, giving null; callers then fall back to
		// native strings or to another request.
		int id = resources.getIdentifier(aName, "string", sActivity.getPackageName());
		if (id > 0)
		{
			return resources.getString(id);
		}
		return null;
	}

	static String getLocalizedString(String aName, String aDefaultName)
	{
		// An app string resource overrides the native string table entry named by aDefaultName.
		String s = getStringResource(aName);
		if (s == null)
		{
			s = Utils.NativeLoadString(aDefaultName);
		}
		return s;
	}

	@Keep
    static boolean requestCameraPermission(long callbackHandle)
    {
        // Each request type has its own code off RESULT_PERMISSION, here 12344 + 1 = 12345, which
        // onRequestPermissionsResult matches against the queued request.
        return requestPermissionsAsync(
				callbackHandle,
                new String[] { Manifest.permission.CAMERA },
                getLocalizedString("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA"),
                RESULT_PERMISSION + 1,
                false);
    }

	@Keep
    static boolean requestMicrophonePermission(long callbackHandle)
    {
        return requestPermissionsAsync(
				callbackHandle,
                new String[] { Manifest.permission.RECORD_AUDIO },
				getLocalizedString("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE"),
                RESULT_PERMISSION + 2,
                false);
    }

	@Keep
	public static boolean requestBluetoothPrintersPermission(long callbackHandle)
	{
		// These Bluetooth runtime permissions exist only from S, so earlier versions report
		// granted. This and requestBluetoothConnectPermission share RESULT_PERMISSION + 16.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
		{
			return requestPermissionsAsync(
					callbackHandle,
					new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },
					getLocalizedString("permission_request_bluetooth_printers", "IDS_PERMISSION_REQUEST_BLUETOOTH_PRINTERS"),
					RESULT_PERMISSION + 16,
					false);
		}
		return true;
	}

	public static boolean requestBluetoothConnectPermission()
	{
		// Blocking variant: it waits for the answer, so it must be called off the UI thread.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
		{
			return requestPermissionsBlocking(
					new String[] { Manifest.permission.BLUETOOTH_CONNECT },
					Utils.NativeLoadString("IDS_PERMISSION_REQUEST_BLUETOOTH_CONNECT"),
					RESULT_PERMISSION + 16,
					false);
		}
		return true;
	}

	@Keep
    static boolean requestCalendarPermission(long callbackHandle)
    {
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.GET_ACCOUNTS
                },
				getLocalizedString("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR"),
                RESULT_PERMISSION + 3,
                false);
    }

	@Keep
    static boolean requestContactsPermission(long callbackHandle)
    {
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS
                },
				getLocalizedString("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS"),
                RESULT_PERMISSION + 4,
                false);
    }

	@Keep
    static boolean requestGeolocationPermission(long callbackHandle)
    {
        // RESULT_PERMISSION + 5 is also the code onRequestPermissionsResult watches to chain a
        // background location request.
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"
                },
				getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION"),
                RESULT_PERMISSION + 5,
                false);
    }

	static boolean hasBackgroundLocationPermission()
	{
		// Before Q there is no separate background permission, so it counts as granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
				sActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	static boolean canUseForegroundService()
	{
		// Before P no permission is needed (LocationTools only posts a notification there). From P
		// the manifest must declare FOREGROUND_SERVICE, and from 34 also the location type that
		// LocationTools starts with. Like Utils.canUseExternalStorage, only the declaration is
		// checked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			return Utils.hasPermissions(new String[] { Manifest.permission.FOREGROUND_SERVICE });
		return Utils.hasPermissions(new String[] { Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION });
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private static boolean requestBackgroundLocationPermission(long callbackHandle)
	{
		// Asked on its own under RESULT_PERMISSION + 6, for which onRequestPermissionsResult
		// reports true to native code whatever the user chooses.
		return requestPermissionsAsync(
				callbackHandle,
                new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                },
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_BACKGROUND_GEOLOCATION"),
                RESULT_PERMISSION + 6,
                false);
	}

	@Keep
	static boolean requestBackgroundGeolocationPermission(long callbackHandle)
	{
		// On Q background and foreground location are requested together. From R they are asked
		// separately: with foreground already granted the background request starts now, otherwise
		// the flag makes onRequestPermissionsResult start it after a foreground grant. Below Q
		// only foreground is requested.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			return requestPermissionsAsync(
					callbackHandle,
					new String[]{
						Manifest.permission.ACCESS_BACKGROUND_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION,
					},
					getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION"),
					RESULT_PERMISSION + 5,
					false);
		} else {
			boolean foregroundGranted = requestGeolocationPermission(callbackHandle);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (foregroundGranted)
					return requestBackgroundLocationPermission(callbackHandle);
				else
					backgroundGeolocationRequest = true;
			}
			return foregroundGranted;
		}
	}

	static boolean requestSmsPermissionWithMessage(long callbackHandle, String aComment)
	{
		// All three SMS permissions under one code, RESULT_PERMISSION + 14, with the privacy
		// notice.
		return requestPermissionsAsync(
				callbackHandle,
				new String[] {
						Manifest.permission.SEND_SMS,
						Manifest.permission.RECEIVE_SMS,
						Manifest.permission.READ_SMS },
				aComment,
				RESULT_PERMISSION + 14,
				true);
	}

	@Keep
    static boolean requestSendSMSPermission(long callbackHandle)
	{
		// When the app defines an SMS rationale string, send, receive and read are asked together
		// with it; otherwise only SEND_SMS with the native text.
		String comment = getStringResource("permission_request_sms");
		if (comment != null)
		{
	        return requestSmsPermissionWithMessage(callbackHandle, comment);
		}
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
						Manifest.permission.SEND_SMS },
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS"),
                RESULT_PERMISSION + 11,
                true);
    }

	@Keep
    static boolean requestReceiveSMSPermission(long callbackHandle)
	{
		// Same choice as requestSendSMSPermission; without the app string only RECEIVE_SMS is
		// asked.
		String comment = getStringResource("permission_request_sms");
		if (comment != null)
		{
	        return requestSmsPermissionWithMessage(callbackHandle, comment);
		}
		return requestPermissionsAsync(
				callbackHandle,
				new String[] {
						Manifest.permission.RECEIVE_SMS },
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS"),
				RESULT_PERMISSION + 12,
				true);
	}

	@Keep
    static boolean requestReadSMSLogPermission(long callbackHandle)
	{
		// Same choice again; without the app string only READ_SMS is asked.
		String comment = getStringResource("permission_request_sms");
		if (comment != null)
		{
	        return requestSmsPermissionWithMessage(callbackHandle, comment);
		}
		return requestPermissionsAsync(
				callbackHandle,
				new String[] {
						Manifest.permission.READ_SMS },
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG"),
				RESULT_PERMISSION + 13,
				true);
	}

	static boolean requestCallLogPermissionWithMessage(long callbackHandle, String aComment)
	{
		// Used when the app defines a call-log rationale: the three call permissions under
		// RESULT_PERMISSION + 15.
		return requestPermissionsAsync(
				callbackHandle,
				new String[] {
						Manifest.permission.READ_CALL_LOG,
						Manifest.permission.PROCESS_OUTGOING_CALLS,
						Manifest.permission.READ_PHONE_STATE },
				aComment,
				RESULT_PERMISSION + 15,
				true);
	}

	@Keep
    static boolean requestDialNumberPermission(long callbackHandle)
	{
		// CALL_PHONE is always asked; the app string only replaces the message.
		String comment = getStringResource("permission_request_phone");
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
						Manifest.permission.CALL_PHONE },
				comment != null ? comment : Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE"),
                RESULT_PERMISSION + 8,
                true);
    }

	@Keep
    static boolean requestHandlePhoneCallsPermission(long callbackHandle)
	{
		String comment = getStringResource("permission_request_call_log");
		if (comment != null)
		{
	        return requestCallLogPermissionWithMessage(callbackHandle, comment);
		}
        // Same permissions as requestCallLogPermissionWithMessage, with the native text and
        // RESULT_PERMISSION + 9.
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_PHONE_STATE },
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS"),
                RESULT_PERMISSION + 9,
                true);
    }

	@Keep
    static boolean requestReadCallLogPermission(long callbackHandle)
	{
		String comment = getStringResource("permission_request_call_log");
		if (comment != null)
		{
	        return requestCallLogPermissionWithMessage(callbackHandle, comment);
		}
        return requestPermissionsAsync(
				callbackHandle,
                new String[] {
						Manifest.permission.READ_CALL_LOG },
				Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG"),
                RESULT_PERMISSION + 10,
                true);
    }

	@Keep
	static boolean requestImageAndVideoLibrariesPermission(long callbackHandle)
	{
		String comment = getStringResource("permission_request_image_video");
		if (comment == null)
		{
			comment = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_PHOTO_VIDEO_LIBRARY");
		}
		// From TIRAMISU the media-specific permissions replace READ_EXTERNAL_STORAGE; both
		// branches use the same request code.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
		{
			return requestPermissionsAsync(
					callbackHandle,
					new String[] {
							Manifest.permission.READ_MEDIA_IMAGES,
							Manifest.permission.READ_MEDIA_VIDEO },
					comment,
					RESULT_IMAGE_AND_VIDEO_LIB,
					false);
		}
		else
		{
			return requestPermissionsAsync(
					callbackHandle,
					new String[] {
							Manifest.permission.READ_EXTERNAL_STORAGE },
					comment,
					RESULT_IMAGE_AND_VIDEO_LIB,
					false);
		}
	}

	@Keep
	static boolean requestAudioLibraryPermission(long callbackHandle)
	{
		String comment = getStringResource("permission_request_audio");
		if (comment == null)
		{
			comment = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_MUSIC_LIBRARY");
		}
		// Same split as for images and video, with READ_MEDIA_AUDIO from TIRAMISU.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
		{
			return requestPermissionsAsync(
					callbackHandle,
					new String[] {
							Manifest.permission.READ_MEDIA_AUDIO },
					comment,
					RESULT_AUDIO_LIB,
					false);
		}
		else
		{
			return requestPermissionsAsync(
					callbackHandle,
					new String[] {
							Manifest.permission.READ_EXTERNAL_STORAGE },
					comment,
					RESULT_AUDIO_LIB,
					false);
		}
	}

    @Keep
    static boolean requestExternalStoragePermission(long callbackHandle)
    {
        // Before R the ordinary storage permissions are requested. From R all-files access is a
        // settings toggle: already granted reports true at once, an earlier refusal reports false
        // at once, and otherwise a dialog is shown and false returned while the answer is pending.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
        {
            return requestPermissionsAsync(
            		callbackHandle,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
					Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE"),
                    RESULT_PERMISSION + 7,
                    false);
        }
        else
        {
            if (Environment.isExternalStorageManager())
            {
                externalStorageAllowed = true;
                NativeOnPermission(callbackHandle, true);
                return true;
            }
            else
            {
                if (!externalStorageAllowed)
                {
                    NativeOnPermission(callbackHandle, false);
                    return true;
                }
                else
                {
					sActivity.runOnUiThread(()-> {
						String comment = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_EXTERNAL_STORAGE");
						new AlertDialog.Builder(sActivity)
								.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
								.setMessage(comment)
								.setPositiveButton(Utils.NativeLoadString("IDS_SETTINGS"), (dialog, which) -> {
										// Queued only when Settings is chosen, under
										// RESULT_EXTERNAL_STORAGE, for onActivityResult to answer
										// after the user returns.
										PermissionRequest params = new PermissionRequest()
										{
											@Override
											public int getRequestCode() { return RESULT_EXTERNAL_STORAGE; }

											@Override
											public long getCallbackHandle() { return callbackHandle; }

											@Override
											public Consumer<Boolean> getConsumer() { return null; }
										};
										sPermissionListeners.add(params);

										// The app-specific settings screen is tried first; if
										// starting it throws, the general all-files-access list is
										// opened instead.
										try
										{
											Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.setData(Uri.parse(String.format("package:%s", sActivity.getApplicationContext().getPackageName())));
											sActivity.startActivityForResult(intent, RESULT_EXTERNAL_STORAGE);
										}
										catch (Exception e)
										{
											Intent intent = new Intent();
											intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
											sActivity.startActivityForResult(intent, RESULT_EXTERNAL_STORAGE);
										}
								})
								.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), (dialog, which) -> {
									// Cancel remembers the refusal for later calls and reports
									// false.
									externalStorageAllowed = false;
									NativeOnPermission(callbackHandle, false);
								})
								.setCancelable(false)
								.create().show();
					});

                    return false;
                }
            }
        }
    }

	@Keep
	static boolean requestPostNotificationPermission(long callbackHandle)
	{
		// Notification permission exists only from TIRAMISU; earlier versions report granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			String comment = getStringResource("permission_post_notifications");
			if (comment == null) {
				comment = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_POST_NOTIFICATIONS");
			}
			return requestPermissionsAsync(
					callbackHandle,
					new String[] { Manifest.permission.POST_NOTIFICATIONS },
					comment,
					RESULT_POST_NOTIFICATIONS,
					false);
		}
		else {
			return true;
		}
	}

    @Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
	{
		// Resolves the first queued request with this code; another one with the same code waits
		// for a later result. granted needs at least one result and all of them granted, so an
		// empty result array counts as refused.
		for (PermissionRequest p : App.sPermissionListeners)
		{
			if (requestCode == p.getRequestCode())
			{
				long callbackHandle = p.getCallbackHandle();
				boolean granted = grantResults.length > 0;
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
				// Saved keys mark the permissions as confirmed, which stops the privacy-notice
				// dialog from reappearing; a refusal removes them.
				if (granted)
				{
					Utils.savePreferenceKeys(permissions);
				}
				else
				{
					Utils.removePreferenceKeys(permissions);
				}
				// A foreground grant with a background request waiting starts that request and
				// does not notify native code yet; the chained request's own result comes back
				// under RESULT_PERMISSION + 6.
				if (granted && backgroundGeolocationRequest && requestCode == App.RESULT_PERMISSION + 5)
				{
					requestBackgroundLocationPermission(callbackHandle);
				}
				else if (requestCode == App.RESULT_PERMISSION + 6)
				{
					NativeOnPermission(callbackHandle, true);
				}
				else
				{
			        NativeOnPermission(callbackHandle, granted);
				}
				// Removing inside the for-each loop works only because the method returns right
				// after; continuing the loop could throw ConcurrentModificationException.
				sPermissionListeners.remove(p);
				Consumer<Boolean> consumer = p.getConsumer();
				if (consumer != null) {
					consumer.accept(granted);
				}
				// The background flag is cleared after every matched result, including the chained
				// one.
				backgroundGeolocationRequest = false;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Keep
	public static void openSystemSetting(int aSetting)
	{
		// Only setting 0, the app notification settings screen, is handled; the package goes under
		// two extra names, plus the uid. Other values do nothing.
		if (aSetting == 0)
		{
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", sActivity.getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", sActivity.getPackageName());
			sActivity.startActivity(intent);
		}
	}

	@Keep
	public static String getLastScreenshotLocation()
	{
		// DCIM/Screenshots is searched first and Pictures/Screenshots only when that gives an
		// empty result.
		String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Screenshots";
		String result = getLatestFilePath(new File(directory));
		if (!result.isEmpty())
		{
			return result;
		}

		directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Screenshots";

		return getLatestFilePath(new File(directory));
	}

	private static String getLatestFilePath(File file)
	{
		// An empty result stands for a missing, empty or unlistable directory. Otherwise the entry
		// with the greatest modification time wins, file or subdirectory alike; on a tie the
		// earlier listed one is kept.
		if (!file.exists())
		{
			return "";
		}

		File [] files = file.listFiles();
		if (files == null || files.length == 0)
		{
			return "";
		}

		File lastModifiedFile = files[0];
		for (int i = 1; i < files.length; i++)
		{
			if (lastModifiedFile.lastModified() < files[i].lastModified())
			{
				lastModifiedFile = files[i];
			}
		}

		return lastModifiedFile.getAbsolutePath();
	}

	// Ids of running downloads, also used as the lock for enqueueing and completion. The
	// completion receiver is registered while this list is non-empty.
	private static final List<Long> pendingDownloadIds = new ArrayList<>();

	@Keep
	public static long downloadFileWithUrl(String serverPath, String localDirPath)
	{
		// Returns the DownloadManager id, or 0 when enqueueing throws, for example before the
		// first onStart while downloadManager is still null. Downloads use Wi-Fi or mobile data
		// but not roaming, go to the file named by localDirPath and notify when done.
		long result = 0;
		synchronized (pendingDownloadIds)
		{
			try
			{
				File targetFile = new File(localDirPath);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(serverPath))
						.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
						.setAllowedOverRoaming(false)
						.setVisibleInDownloadsUi(true)
						.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
						.setDestinationUri(Uri.fromFile(targetFile));

				result = downloadManager.enqueue(request);
				if (pendingDownloadIds.isEmpty())
				{
					// The first pending download registers the receiver; later ones reuse it.
					sActivity.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				pendingDownloadIds.add(result);
			}
			catch (Exception e)
			{
				Utils.logDebug("Error: " + e.getMessage());
			}
		}
		return result;
	}

	static BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context ctxt, Intent intent)
		{
			synchronized (pendingDownloadIds)
			{
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// downloadId is boxed to Long, so this calls remove(Object) and deletes the id
				// rather than an index.
				pendingDownloadIds.remove(downloadId);
				if (pendingDownloadIds.isEmpty())
				{
					App.sActivity.unregisterReceiver(this);
				}
				// Native code is notified for each completion broadcast received, after the list
				// is updated.
				notifyDownloadTaskComplete(downloadId);
			}
		}
	};

	@Keep
	public static boolean isHardKeyboardConnected()
	{
		int keyboard = sActivity.getResources().getConfiguration().keyboard;
		// Any keyboard type other than undefined or none counts as connected.
		return keyboard != Configuration.KEYBOARD_UNDEFINED && keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	@Keep
    public static boolean isLowBattery()
    {
    	// Do not check battery too often: once per 30 seconds.
    	long checkTime = System.currentTimeMillis();
    	if (sActivity != null && 
    		(sLastBatteryCheckTime == 0 || checkTime - sLastBatteryCheckTime >= 30_000))
    	{
	        // Registering a null receiver just returns the sticky battery intent. Only a reading
	        // with nonnegative level and scale is stored and restarts the interval; level 10 with
	        // scale 100 gives 0.1, which is at most 0.11 and so counts as low.
	        Intent batteryStatus = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        if (batteryStatus != null)
	        {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (level >= 0 && scale >= 0)
				{
					sLastBatteryFraction = (float)level / scale;
					sLastBatteryCheckTime = checkTime;
					Utils.logDebug("App.isLowBattery() sLastBatteryFraction = " + sLastBatteryFraction);
				}
	        }
    	}

        return (sLastBatteryFraction <= 0.11f);
    }

	// Cached between checks; the cached fraction is used while the interval has not passed or when
	// a read fails.
	static long sLastBatteryCheckTime;
	static float sLastBatteryFraction;
	
	@Keep
    public static void keepScreenOn(boolean keepScreenOn)
    {
        // The flag belongs to the current activity's window, so a later instance starts without
        // it.
        if (keepScreenOn)
        {
		    sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     	}
        else
        {
		    sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
