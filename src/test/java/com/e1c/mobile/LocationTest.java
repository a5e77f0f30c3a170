/*
 * Drives LocationTools against Robolectric's shadow LocationManager and checks what reaches native
 * by reading the calls NativeCore records. Before each test, start() turns location on and enables
 * the GPS and network providers. Helpers feed fixes with a steadily advancing receipt clock and
 * flatten the location callbacks, so a whole run compares in one assertion. The foreground tests
 * first hand LocationForegroundService's binder to the shadow application. They do this before any
 * request, because that is what lets LocationTools' bind succeed.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppRun {

    /**
     * Shadow of this app's LocationManager, fetched again in start() for every test.
     */
    private ShadowLocationManager lm;
    /**
     * Receipt clock in nanoseconds, shared by every fix in a test whatever its provider, so the
     * third fix of a test gets 30_000_000_000.
     */
    private long elapsed;

    @Before
    public void start() {
        startApp(null);
        lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A fix the device reports; its receipt time moves 10 s each, so the platform passes it on. */
    private void fix(String provider, double lat, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(37.6);
        // The fix's own time is what the interval filter must use for the expected results to
        // hold, since the receipt clock already moves 10 s between any two fixes.
        l.setTime(time);
        l.setElapsedRealtimeNanos(elapsed += 10_000_000_000L);
        lm.simulateLocation(l);
        // Delivery to listeners is posted to the main looper, so idling here makes each fix arrive
        // before the next is simulated.
        idle();
    }

    /**
     * Flattens each NativeOnLocationChanged call into handler id, the LocationTools constructor
     * value, latitude and fix time, for example [1001, 77, 55.0, 0].
     */
    private List<Object> fixes() {
        List<Object> r = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls("LocationTools.NativeOnLocationChanged"))
            r.add(Arrays.asList(c.arg(0), c.arg(1), ((Location) c.arg(2)).getLatitude(), ((Location) c.arg(2)).getTime()));
        return r;
    }

    @Test
    public void providerQueriesAnswerFromTheDevice() {
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(55.75);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        LocationTools lt = new LocationTools(77);

        List<String> names = new ArrayList<>();
        for (Object p : lt.getProviders(false))
            names.add(((LocationProvider) p).getName());
        // containsAll rather than equality, because the passive provider is listed too although
        // start() never enables it.
        assertTrue(names.containsAll(Arrays.asList("gps", "network", "passive")));
        assertTrue(lt.getProviderEnabled("gps"));
        assertFalse(lt.getProviderEnabled("nosuch"));
        assertEquals(55.75, lt.getLastLocation("gps").getLatitude(), 0);
        assertNull(lt.getLastLocation("nosuch"));
        // With both providers on, gps is expected as the most accurate and network as the most
        // power-saving.
        assertEquals("gps", lt.getMostAcurateProvider(true));
        assertEquals("network", lt.getMostPowerSavingProvider(true));
        assertTrue(lt.getEnabled());

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // One enabled provider is enough for getEnabled to stay true.
        assertTrue(lt.getEnabled());
        // getProviders(true) counts only enabled providers, so switching gps off leaves one fewer
        // than the full list.
        assertEquals(names.size() - 1, lt.getProviders(true).length);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(lt.getEnabled());
    }

    @Test
    public void updatesPassTheHandlersOwnTimeAndDistanceFilter() {
        LocationTools lt = new LocationTools(77);
        // Handler 1001 on gps needs 10.0 of movement and 2.0 s between fixes, without the
        // foreground service.
        LocationTools.LocationChangeHandler gps = lt.startProvider(1001, "gps", 10.0, 2.0, false);
        // Trace: 0 passes, 1000 is under 2 s after it, 3000 sits at the last passed latitude, and
        // 6000 is 6 s and 0.2 degrees on, so it passes.
        fix("gps", 55.0, 0);
        fix("gps", 55.1, 1000);     // too soon
        fix("gps", 55.0, 3000);     // not moved
        fix("gps", 55.2, 6000);
        // 2.5 s: the platform is asked for 2500 ms and the handler filters with the same
        LocationTools.LocationChangeHandler net = lt.startProvider(1002, "network", 0.0, 2.5, false);
        // The shadow keeps each request, so the first network request shows the interval handed to
        // the platform.
        assertEquals(2500, lm.getLocationRequests("network").get(0).getIntervalMillis());
        // With a 2.5 s interval, 2200 ms is dropped and 2600 ms passes; distance 0.0 filters
        // nothing.
        fix("network", 10.0, 0);
        fix("network", 10.1, 2200);
        fix("network", 10.2, 2600);

        lt.stopProvider(gps);
        // A null handler must be ignored without throwing.
        lt.stopProvider(null);
        // Sent after gps was stopped, this fix must not appear among the expected calls.
        fix("gps", 56.0, 20000);
        lt.stopProvider(net);

        assertEquals(Arrays.asList(Arrays.asList(1001L, 77L, 55.0, 0L), Arrays.asList(1001L, 77L, 55.2, 6000L),
                Arrays.asList(1002L, 77L, 10.0, 0L), Arrays.asList(1002L, 77L, 10.2, 2600L)), fixes());
        // Once both handlers are stopped, no listener may stay registered with the platform.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void providerSwitchesAreReported() {
        LocationTools lt = new LocationTools(77);
        lt.startProviderStatusListener();
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Status changes are posted, so the queue is drained before stopping; the three switches
        // arrive as 77, provider name and new state.
        idle();
        lt.stopProviderStatusListener();
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Draining again proves the network re-enable after the stop is never reported, not merely
        // still queued.
        idle();

        List<Object> seen = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls("LocationTools.NativeOnProviderStatusChanged"))
            seen.add(Arrays.asList(c.args));
        assertEquals(Arrays.asList(Arrays.asList(77L, "network", false), Arrays.asList(77L, "gps", false),
                Arrays.asList(77L, "gps", true)), seen);
    }

    /** Plays the system's part in binding: the service is created and its binder handed over. */
    private LocationForegroundService bindable() {
        LocationForegroundService service = Robolectric.buildService(LocationForegroundService.class).create().get();
        // Every later bindService for this component connects to this binder; it must be
        // registered before LocationTools binds.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationForegroundService.class), service.onBind(new Intent()));
        return service;
    }

    @Test
    public void foregroundRequestsKeepTheServiceInTheForegroundWhilePaused() {
        ShadowService service = shadowOf(bindable());
        LocationTools lt = new LocationTools(77);
        // The default app setup allows the foreground service, so the foreground flag below takes
        // effect.
        assertTrue(App.canUseForegroundService());
        LocationTools.LocationChangeHandler one = lt.startProvider(1001, "gps", 0.0, 1.0, true);
        idle();
        LocationTools.LocationChangeHandler two = lt.startProvider(1002, "network", 0.0, 1.0, true);
        idle();
        // Two foreground requests share one binding.
        assertEquals(1, shadowOf(app.getApplication()).getBoundServiceConnections().size());

        // Pausing the activity is what puts the bound service into the foreground with its
        // notification.
        controller.pause();
        assertEquals(1879048193, service.getLastForegroundNotificationId());
        Notification n = service.getLastForegroundNotification();
        assertEquals("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS", n.extras.getString(Notification.EXTRA_TEXT));
        controller.resume();
        assertTrue(service.isForegroundStopped());

        lt.stopProvider(one);
        // Stopping the first of two foreground handlers keeps the binding; only the last one
        // unbinds.
        assertTrue(shadowOf(app.getApplication()).getUnboundServiceConnections().isEmpty());
        lt.stopProvider(two);
        assertEquals(1, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutForegroundServicePermissionNothingIsBound() {
        // With the requested permissions set to this list, canUseForegroundService reports false;
        // the finally block restores null so later tests see the default.
        ReflectionHelpers.setStaticField(Utils.class, "requestedPermissions",
                Arrays.asList("android.permission.FOREGROUND_SERVICE"));
        try {
            bindable();
            LocationTools lt = new LocationTools(77);
            assertFalse(App.canUseForegroundService());
            // A foreground request is started and stopped at once; with the service not usable, no
            // connection is expected.
            lt.stopProvider(lt.startProvider(1001, "gps", 0.0, 1.0, true));
            assertTrue(shadowOf(app.getApplication()).getBoundServiceConnections().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Utils.class, "requestedPermissions", null);
        }
    }
}
