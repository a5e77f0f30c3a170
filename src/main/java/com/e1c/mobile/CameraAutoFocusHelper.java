/*
 * Keeps a Camera refocusing while a focus request is pending. Each autofocus callback schedules a
 * background task that sleeps and then calls startAutoFocus again, whose callback schedules the
 * next task. The pending flag and the retry task are shared under the helper's monitor, and
 * cancelAutoFocus clears them to end the cycle.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

final class CameraAutoFocusHelper implements Camera.AutoFocusCallback
{
	private static final Collection<String> FOCUS_MODES_NEEDING_AUTO_FOCUS;

	static {
		FOCUS_MODES_NEEDING_AUTO_FOCUS = new ArrayList<>(4);
		FOCUS_MODES_NEEDING_AUTO_FOCUS.add(Camera.Parameters.FOCUS_MODE_AUTO);
		FOCUS_MODES_NEEDING_AUTO_FOCUS.add(Camera.Parameters.FOCUS_MODE_MACRO);
	}

	private final Camera camera;
	private final boolean focusSupported;
	private boolean focusPending;
	private AutoFocusRetryTask retryTask;
	private long retryDelayMs = 1000L;

	CameraAutoFocusHelper(Camera camera)
	{
		this.camera = camera;
		String currentFocusMode = camera.getParameters().getFocusMode();
		// Only auto and macro modes need explicit autoFocus calls; with any other mode the helper
		// never focuses or schedules.
		focusSupported = FOCUS_MODES_NEEDING_AUTO_FOCUS.contains(currentFocusMode);
		focusPending = focusSupported;
		// Starts the cycle with a first delayed attempt.
		onAutoFocus(false, camera);
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera camera) {
		if (focusPending){
			retryTask = new AutoFocusRetryTask();

			// the executor is looked up by reflection
			try {
				Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR").get(AsyncTask.class);
				retryTask.executeOnExecutor(executor, (Object[])null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	synchronized void startAutoFocus()
	{
		if (focusSupported){

			focusPending = true;

			try{
				camera.autoFocus(this);
			}
			catch (RuntimeException re){
				re.printStackTrace();
			}
		}
	}

	synchronized void cancelAutoFocus(){
		if (focusSupported) {
			try {
				camera.cancelAutoFocus();
			}
			catch (RuntimeException re){
				re.printStackTrace();
			}
		}

		if (retryTask != null){
			retryTask.cancel(true);
			retryTask = null;
		}

		focusPending = false;
	}

	@SuppressLint("StaticFieldLeak")
	private final class AutoFocusRetryTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object[] params){

			try {
				// Delays grow through 1, 2, 3 and 4 s, then stay at 4 s, since the step stops once
				// the delay reaches 4000.
				Thread.sleep(retryDelayMs);

				if  (retryDelayMs < 4000L)
				{
					retryDelayMs += 1000L;
				}
			}
			catch (InterruptedException e){}

			synchronized  (CameraAutoFocusHelper.this)
			{
				// Rechecked under the lock so that a cancel during the sleep stops the cycle.
				if (focusPending){
					startAutoFocus();
				}
			}

			return null;
		}

	}
}
