/*
 * Empty bound service that exists to be promoted to foreground by CallService during a call.
 * START_NOT_STICKY tells the system not to recreate it after the process is killed.
 */
package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;

@Keep
public class ECSVideoCallForegroundService extends Service {

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {

		/**
		 * Callers in the same process get the service object directly, without any IPC.
		 */
		ECSVideoCallForegroundService getService() {
			return ECSVideoCallForegroundService.this;
		}
	}

}
