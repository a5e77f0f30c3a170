/*
 * Bridges the platform LocationManager to native code. Native code starts and stops per-provider
 * LocationChangeHandlers and a provider status listener, and results come back through the two
 * native callbacks. Handlers started in foreground mode are counted: the first one binds
 * LocationForegroundService and the last stopProvider unbinds it. As a lifecycle listener, the
 * class shows a location notification on pause while such handlers exist and removes it on resume.
 * On destroy it removes the notification, unbinds the service and clears the count. The static
 * nativeHandle is shared by every handler and listener, and each new instance overwrites it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;

import java.util.List;

class LocationTools implements App.LifecycleListener {

    /**
     * This value is sent as the second argument of NativeOnLocationChanged and as the first
     * argument of NativeOnProviderStatusChanged. Because it is static, the most recently
     * constructed LocationTools decides it for all callbacks.
     */
    static long nativeHandle = 0;

    private final LocationManager locationManager;
    private ProviderStatusListener providerStatusListener;
    /**
     * Number of running foreground handlers. It is incremented only when
     * App.canUseForegroundService() allows a foreground start. stopProvider decrements it but
     * never below zero, and onDestroy resets it.
     */
    private int foregroundUsers;

    /**
     * Stays null until binding connects asynchronously. Until then onPause posts no notification
     * and onResume has no service to stop.
     */
    private LocationForegroundService foregroundService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because the IBinder comes from LocationForegroundService.onBind,
            // which always returns a LocationBinder.
            LocationForegroundService.LocationBinder binder = (LocationForegroundService.LocationBinder) service;
            foregroundService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            foregroundService = null;
        }
    };

    /**
     * Filters platform fixes by minimum elapsed time and minimum distance, both measured from the
     * last fix it forwarded. Fixes that pass go to native code together with both handles.
     */
    static class LocationChangeHandler implements LocationListener {

        private final long nativeHandle;
        private float minDistance;
        private long minTime;
        private Location lastLocation;
        /**
         * Cleared by stop, so fixes that are already queued after removeUpdates are ignored.
         */
        private boolean active;

        /**
         * Read by stopProvider to decide whether stopping this handler releases a foreground user.
         */
        boolean foreground;

        @Keep
        public LocationChangeHandler(long nativeHandle, boolean foreground) {
            this.nativeHandle = nativeHandle;
            this.foreground = foreground;
        }

        /**
         * lastLocation is seeded with the provider's last known fix, which may be null. If it is
         * not null, even the first live fix must clear both thresholds against it.
         */
        public void start(float minDistance, long minTime, Location lastLocation) {
            this.minDistance = minDistance;
            this.minTime = minTime;
            this.lastLocation = lastLocation;

            active = true;
        }

        public void stop() {
            lastLocation = null;

            active = false;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active)
                return;

            // A fix must pass both tests. For example, with minTime 5000 ms and minDistance 10 m:
            // a fix 3 s after the last one is dropped, and a fix 6 s later but only 8 m away is
            // also dropped. With no previous fix, the first one always passes.
            if (lastLocation != null) {
                long timeChange = location.getTime() - lastLocation.getTime();
                if (timeChange < minTime
                        || location.distanceTo(lastLocation) < minDistance)
                    return;
            }

            // lastLocation advances only on forwarded fixes, so the thresholds are measured from
            // the last reported position, not the last one received.
            lastLocation = location;

            NativeOnLocationChanged(nativeHandle, LocationTools.nativeHandle, location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }
    }

    @Keep
    public LocationTools(long nativeHandle) {
        // Requires App.sActivity to exist. Registering as a lifecycle listener is what drives the
        // notification handling in onPause, onResume and onDestroy.
        LocationTools.nativeHandle = nativeHandle;
        locationManager = (LocationManager) App.sActivity
                .getSystemService(Context.LOCATION_SERVICE);
        App.sActivity.addLifecycleListener(this);
    }

    /**
     * Channels exist only on Android O and later. Creating the channel again with the same id does
     * not add a second channel, so calling this before every notification is harmless.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "1c_mobile_location_channel";
            NotificationChannel channel =
                    new NotificationChannel(channelId, "1C Location Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(Context context, String text) {
        createNotificationChannel(context);
        // The channel id set below must match the id used in createNotificationChannel, or the
        // notification will not post on O and later.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(Utils.getAppLabel(context))
                .setContentText(text);

        PushNotificationService.applyIcons(context, builder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("1c_mobile_location_channel");
        }
        return builder.build();
    }

    private void cancelNotification(Context context) {
        // This id must match the one passed to startForeground and notify in onPause, or cancel
        // would leave that notification showing.
        final int notificationId = 1879048193;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Keep
    public Object[] getProviders(boolean enabledOnly) {
        List<String> providerNames = locationManager.getProviders(enabledOnly);
        // Names are resolved one by one into LocationProvider objects, keeping the platform's
        // order. The array is returned as Object[] for the native caller.
        LocationProvider[] providers = new LocationProvider[providerNames.size()];
        for (int i = 0; i < providerNames.size(); i++) {
            providers[i] = locationManager
                    .getProvider(providerNames.get(i));
        }

        return providers;
    }

    @Keep
    public boolean getProviderEnabled(String name) {
        return locationManager.isProviderEnabled(name);
    }

    @Keep
    public boolean getEnabled() {
        // Only the GPS and network providers count; the passive provider and any others are
        // ignored.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Keep
    @SuppressLint({"MissingPermission", "getLastKnownLocation"})
    public LocationChangeHandler startProvider(long handlerNative, String providerName, double minDistance, double minTime, boolean foreground) {

        // The foreground flag is stored on the handler either way. Only when
        // App.canUseForegroundService() allows it is a user counted and the service bound, and
        // binding happens only while foregroundService is still null.
        if (foreground) {
            if (App.canUseForegroundService()) {
                foregroundUsers++;
                if (foregroundService == null) {
                    Context context = App.sActivity.getApplicationContext();
                    Intent serviceIntent = new Intent(context, LocationForegroundService.class);
                    context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        LocationChangeHandler handler = new LocationChangeHandler(handlerNative, foreground);

        // Seconds to ms, fractions kept: 2.5 becomes 2500 ms, as in the request below.
        handler.start((float) minDistance, (long) (minTime * 1000), locationManager
                .getLastKnownLocation(providerName));

        // The platform is asked for updates no more often than every 1000 ms, with no distance
        // filter. The handler applies the caller's finer limits itself. For example, minTime 0.2
        // filters at 200 ms, but fixes arrive about once a second.
        locationManager.requestLocationUpdates(providerName,
                (long) Math.max(1000, minTime * 1000), 0F, handler);

        return handler;
    }

    @Keep
    public void stopProvider(LocationChangeHandler handler) {
        // A null handler is accepted as a no-op.
        if (handler == null) {
            return;
        }

        // Updates are removed before stop clears the handler's state, so the platform stops
        // delivering before the handler goes inactive.
        locationManager.removeUpdates(handler);

        handler.stop();

        if (handler.foreground) {
            // The guard keeps the count from going negative after onDestroy has already reset it
            // to zero.
            if (foregroundUsers > 0) {
                foregroundUsers--;
                if (foregroundUsers == 0) {
                    // Unbound even when the service has not connected yet, so a pending connection
                    // is dropped.
                    Context context = App.sActivity.getApplicationContext();
                    context.unbindService(serviceConnection);
                    foregroundService = null;
                }
            }
        }
    }

    @Keep
    public void startProviderStatusListener() {
        // The listener is created lazily and reused. Its provider list is captured at creation, so
        // providers that appear later are not watched.
        if (providerStatusListener == null) {
            providerStatusListener = new ProviderStatusListener();
        }

        providerStatusListener.startUpdates();
    }

    @Keep
    public void stopProviderStatusListener() {
        // startProviderStatusListener must have run first; otherwise providerStatusListener is
        // null and this throws NullPointerException.
        providerStatusListener.stopUpdates();
    }

    @SuppressLint("MissingPermission")
    @Keep
    public Location getLastLocation(String providerName) {
        return locationManager.getLastKnownLocation(providerName);
    }

    @Keep
    public String getMostAcurateProvider(boolean enabled) {
        // Only fine accuracy is requested. getBestProvider returns null when no provider matches,
        // and with enabled true only enabled providers are considered.
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        return locationManager.getBestProvider(criteria, enabled);
    }

    @Keep
    public String getMostPowerSavingProvider(boolean enabled) {
        Criteria criteria = new Criteria();

        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return locationManager.getBestProvider(criteria, enabled);
    }

    static native void NativeOnProviderStatusChanged(long nativeHandle, String providerName, boolean enabled);

    static native void NativeOnLocationChanged(long handlerNative, long nativeHandle, Location location);

    /**
     * Registers on every provider known when it was created, enabled or not, so it receives enable
     * and disable callbacks. Fixes are ignored; the long interval and distance keep them rare.
     */
    class ProviderStatusListener implements LocationListener {

        List<String> providers;

        public ProviderStatusListener() {
            providers = locationManager.getProviders(false);
        }

        @SuppressLint("MissingPermission")
        public void startUpdates() {
            for (int i = 0; i < providers.size(); ++i) {
                // The interval is 60 * 60 * 1000 = 3,600,000 ms, which is one hour, and the
                // minimum distance is 1000 m.
                locationManager.requestLocationUpdates(providers.get(i),
                        60 * 60 * 1000, 1000, this);
            }
        }

        public void stopUpdates() {
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, false);
        }

        @Override
        public void onProviderEnabled(String provider) {
            NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, true);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

    }

    @Override
    public void onResume() {
        // When the app returns to the foreground, the notice is no longer needed. On P and later,
        // stopForeground(true) drops both foreground status and its notification; earlier versions
        // cancel the plain notification posted in onPause.
        if (foregroundUsers > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (foregroundService != null) {
                    foregroundService.stopForeground(true);
                }
            } else {
                cancelNotification(App.sActivity);
            }
        }
    }

    @Override
    public void onPause() {
        // A notification is shown only when foreground users exist and the service has connected.
        // On Q and later it is declared a location-type foreground service; on P it is started
        // without a type. Before P, the service is not promoted and a plain notification is posted
        // under the same id.
        if (foregroundUsers > 0) {
            if (foregroundService != null) {
                String textNotification = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");
                Notification notification = buildNotification(App.sActivity, textNotification);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    foregroundService.startForeground(1879048193, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    foregroundService.startForeground(1879048193, notification);
                } else {
                    NotificationManager notificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1879048193, notification);
                }
            }
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        // Runs only when foreground users exist. After clearing the notification it unbinds if
        // connected, then zeroes the count so that later stopProvider calls neither decrement nor
        // unbind again.
        if (foregroundUsers > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (foregroundService != null) {
                    foregroundService.stopForeground(true);
                }
            } else {
                cancelNotification(App.sActivity);
            }

            if (foregroundService != null) {
                Context context = App.sActivity.getApplicationContext();
                context.unbindService(serviceConnection);
                foregroundService = null;
            }
            foregroundUsers = 0;
        }
    }

    @Override
    public void onRotate() {
    }
}
