/*
 * Runs LocationBackgroundService under Robolectric with its Play services connection and fused
 * location client replaced by in-test fakes, so each test decides when the connection comes up and
 * sees every location call the service makes. create() builds the service through onCreate and
 * then injects the fakes by reflection. command() delivers an intent and drains the main looper,
 * and settings() writes the interval and priority that the service reads. The tests then check the
 * recorded calls, the captured LocationRequests, the connect and disconnect counts and whether the
 * service stopped itself.
 */
package se.zalvanix.unified.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationBackgroundServiceTest {
    private static final String START = "ACTION.STARTFOREGROUND_ACTION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayServices playServices = new PlayServices();
    /**
     * Holds the name of each method invoked on the fake fused client, in order; the restart test
     * compares it as an exact list.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<LocationRequest> requests = new ArrayList<>();
    private ServiceController<LocationBackgroundService> controller;

    /** Play services' connection, as connected or not as the test says. */
    static final class PlayServices extends GoogleApiClient {
        /**
         * Only tests set this flag. connect() leaves it false, so the service sees no connection
         * until a test flips it and calls onConnected itself.
         */
        boolean connected;
        int connects;
        int disconnects;

        public void connect() { connects++; }
        public void disconnect() { disconnects++; connected = false; }
        public boolean isConnected() { return connected; }
        public boolean isConnecting() { return false; }
        /**
         * Calls the tests do not expect throw, so any use of them errors the test instead of
         * passing silently.
         */
        public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
        public ConnectionResult blockingConnect(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }
        public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
        public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        public void reconnect() { }
        public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        public void stopAutoManage(FragmentActivity activity) { }
        public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        public boolean hasConnectedApi(Api<?> api) { return connected; }
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return true; }
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return true; }
    }

    @Before
    public void reset() throws Exception {
        // locationUpdatesActive is static, so without this reset a value left true by one test
        // would carry into the next; passing null to set() is how reflection writes a static
        // field.
        Field active = LocationBackgroundService.class.getDeclaredField("locationUpdatesActive");
        active.setAccessible(true);
        active.set(null, false);
    }

    /**
     * Both values are stored as strings: minute counts such as "2" or "10", and priority words
     * "high", "low" or "none".
     */
    private void settings(String interval, String priority) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.geofence_android_interval", interval)
                .putString("flutter.geofence_android_priority", priority).commit();
    }

    /** Creates the service as Android does, then hands it Play services' answers. */
    private LocationBackgroundService create() throws Exception {
        // create() runs onCreate with the service's own clients, and the fakes replace them only
        // afterwards, so anything onCreate did with those clients is not recorded.
        controller = Robolectric.buildService(LocationBackgroundService.class).create();
        LocationBackgroundService service = controller.get();
        set(service, "googleApiClient", playServices);
        // Each method of the proxy records its name and returns an already completed Task with a
        // null result. Proxy also routes hashCode, equals and toString through this handler, so
        // such calls would show up in calls too.
        FusedLocationProviderClient fused = (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("requestLocationUpdates")) requests.add((LocationRequest) args[0]);
                    return Tasks.forResult(null);
                });
        set(service, "fusedLocationClient", fused);
        return service;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private void command(String action) {
        // Every command uses flags 0 and start id 1. Idling the main looper afterwards runs
        // whatever the service posted, so the assertions see its effects.
        controller.withIntent(new Intent(app, LocationBackgroundService.class).setAction(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRequestsUpdatesOnceConnectedRestartRenewsAndStopRemoves() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        settings("2", "high");
        LocationBackgroundService service = create();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("geofenceChannelId21324354", notification.getChannelId());
        assertEquals("Location", notification.extras.getString(Notification.EXTRA_TITLE));

        command(START);
        // START asks for a connection, but while connected is still false no request may be made
        // yet.
        assertEquals(1, playServices.connects);
        assertTrue(requests.isEmpty());
        // Simulates the connection arriving. onConnected is called by hand because the fake never
        // calls back, and the looper is drained for any posted work.
        playServices.connected = true;
        service.onConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        LocationRequest request = requests.get(0);
        // Interval "2" is read as minutes: 2 × 60,000 = 120,000 ms, with the fastest interval at
        // half of that, 60,000 ms.
        assertEquals(120_000L, request.getInterval());
        assertEquals(60_000L, request.getFastestInterval());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.getPriority());
        assertTrue(LocationBackgroundService.isLocationActive());

        settings("10", "low");
        command("ACTION.RESTART_ACTION");
        // Restart must remove the old request before making a new one from the re-read settings:
        // "10" gives 10 × 60,000 = 600,000 ms and "low" gives PRIORITY_LOW_POWER.
        assertEquals(List.of("requestLocationUpdates", "removeLocationUpdates", "requestLocationUpdates"), calls);
        assertEquals(600_000L, requests.get(1).getInterval());
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, requests.get(1).getPriority());

        command("ACTION.STOPFOREGROUND_ACTION");
        assertEquals("removeLocationUpdates", calls.get(calls.size() - 1));
        assertFalse(LocationBackgroundService.Companion.isActive());
        assertEquals(1, playServices.disconnects);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stickyRestartWithoutAnIntentConnectsAgain() throws Exception {
        LocationBackgroundService service = create();
        // Calls onStartCommand directly with no intent, as on a restart of a sticky service; it
        // must return START_STICKY and still ask for a connection once.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertEquals(1, playServices.connects);
    }

    @Test
    public void noPowerPriorityRequestsNothingAndMissingPermissionStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Priority "none" means no location request at all, even though the client is connected,
        // and the service keeps running.
        settings("10", "none");
        LocationBackgroundService service = create();
        playServices.connected = true;
        command(START);
        assertTrue(calls.isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // With background location denied and a usable priority, the connection callback must
        // neither request updates nor keep the connection: it disconnects once and stops the
        // service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        settings("10", "high");
        service.onConnected(null);
        assertTrue(calls.isEmpty());
        assertEquals(1, playServices.disconnects);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
