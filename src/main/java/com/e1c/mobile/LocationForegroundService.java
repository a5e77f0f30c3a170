/*
 * Provides a bound service that LocationTools can promote to the foreground while location updates
 * run with the app in the background. onBind always returns the same LocationBinder, whose
 * getService hands back this instance to the binding side. Because onStartCommand returns
 * START_NOT_STICKY, the system does not recreate the service after killing it.
 */
package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;

@Keep
public class LocationForegroundService extends Service {
    private final IBinder mBinder = new LocationBinder();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class LocationBinder extends Binder {
        LocationForegroundService getService() {
            return LocationForegroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
