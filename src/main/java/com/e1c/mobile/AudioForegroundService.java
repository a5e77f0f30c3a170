/*
 * A bound service that does no work of its own: binding returns a binder whose getService gives
 * the caller this service instance.
 */
package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;


@Keep
public class  AudioForegroundService extends Service {
	
	private final IBinder mBinder = new ForegroundBinder();
	
	public class ForegroundBinder extends Binder 
	{
		final AudioForegroundService service;
		public ForegroundBinder() 
		{
			service = AudioForegroundService.this;
		}
		
		AudioForegroundService getService()
		{
			return service;
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
