/*
 * Tests the geofence repository with a scripted Play services client, then the receivers and job
 * services that act on geofence transitions and on boot. A reminder is registered only with
 * location permission, a location and the third constructor argument; on success it is stored in
 * the preferences file, and on failure the status code becomes a message. Transition intents are
 * built the way Play services delivers them, with the geofence parceled into bytes. On entry the
 * reminder's label is posted to the PBX as a profile override, and on exit 0 is posted. Tests call
 * onHandleWork directly after checking that a job was scheduled.
 */
package se.zalvanix.unified.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.ApiHelper;
import app.api.PbxClientTest;
import app.geofence.Reminder;
import app.geofence.Repository;
import pbx.PbxServer;
import se.zalvanix.unified.AppApplication;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    private final Geofencing geofencing = new Geofencing();
    private final List<String> results = new ArrayList<>();
    private Repository repository;
    private PbxServer server;

    /** Play services' geofencing, answering as the test says: success, or the given failure. */
    static final class Geofencing implements GeofencingClient {
        /**
         * Requests and pending intents are recorded in the order addGeofences is called; removed
         * holds each id list passed to removeGeofences.
         */
        final List<GeofencingRequest> added = new ArrayList<>();
        final List<PendingIntent> intents = new ArrayList<>();
        final List<List<String>> removed = new ArrayList<>();
        /**
         * When null, every call succeeds; when set, every following call fails with this exception
         * until it is changed.
         */
        Exception failure;

        /**
         * The task is already complete, so the repository's listeners fire once the main looper
         * runs.
         */
        private Task<Void> answer() {
            return failure == null ? Tasks.forResult(null) : Tasks.forException(failure);
        }

        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            added.add(request);
            intents.add(intent);
            return answer();
        }

        public Task<Void> removeGeofences(PendingIntent intent) {
            return answer();
        }

        public Task<Void> removeGeofences(List<String> ids) {
            removed.add(ids);
            return answer();
        }

        public com.google.android.gms.common.api.internal.ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() {
            // Not used by the tests, so it returns null.
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        repository = ((AppApplication) app).getRepository();
        // The repository's private client field is replaced by reflection, so all its calls reach
        // the scripted client instead of Play services.
        Field client = Repository.class.getDeclaredField("geofencingClient");
        client.setAccessible(true);
        client.set(repository, geofencing);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
    }

    private void grantLocation() {
        // Both fine and background location are granted; the tests need both before anything is
        // registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void add(Reminder reminder) {
        // On success "added" is recorded, and on failure the message is recorded, so results lists
        // the outcomes in call order.
        repository.addGeofence(reminder, () -> { results.add("added"); return Unit.INSTANCE; },
                message -> { results.add(message); return Unit.INSTANCE; });
        // The task listeners run on the main looper, so results fill only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Reminder office() {
        // A reminder with id r1 and label "5", which the transition test posts as the profile id.
        return new Reminder("r1", new LatLng(59.33, 18.06), 150.0, "5", null, null);
    }

    @Test
    public void addedReminderIsRegisteredThenStoredAndFound() {
        grantLocation();
        add(office());
        assertEquals(List.of("added"), results);
        Geofence geofence = geofencing.added.get(0).getGeofences().get(0);
        assertEquals("r1", geofence.getRequestId());
        assertEquals(GeofenceBroadcastReceiver.class.getName(),
                shadowOf(geofencing.intents.get(0)).getSavedIntent().getComponent().getClassName());
        // The stored reminder list is JSON in the GEOFENCES preference.
        assertTrue(prefs.getString("GEOFENCES", "").contains("\"reminderId\":\"r1\""));
        assertEquals("5", repository.findReminder("r1").getLabel());
        assertNull(repository.findReminder("r2"));

        repository.removeGeofence(office(), () -> { results.add("removed"); return Unit.INSTANCE; }, m -> Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing asks the client to drop exactly the id r1 and empties the store.
        assertEquals(List.of("r1"), geofencing.removed.get(0));
        assertTrue(repository.getReminders().isEmpty());
    }

    @Test
    public void failuresGiveTheStatusMessageAndStoreNothing() {
        grantLocation();
        // Codes 1000, 1001 and 1002 have their own messages, while 17 falls back to the unknown
        // error.
        int[] codes = {1000, 1001, 1002, 17};
        for (int code : codes) {
            geofencing.failure = new ApiException(new Status(code));
            add(office());
        }
        geofencing.failure = new IllegalStateException("no service");
        // An exception that is not an ApiException, here on removal, also gives the unknown error.
        repository.removeGeofence(office(), () -> Unit.INSTANCE, message -> { results.add(message); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(app.getString(se.zalvanix.communicativ.R.string.geofence_not_available),
                app.getString(se.zalvanix.communicativ.R.string.geofence_too_many_geofences),
                app.getString(se.zalvanix.communicativ.R.string.geofence_too_many_pending_intents),
                app.getString(se.zalvanix.communicativ.R.string.geofence_unknown_error),
                app.getString(se.zalvanix.communicativ.R.string.geofence_unknown_error)), results);
        // No reminder is stored after any of these failures.
        assertTrue(repository.getReminders().isEmpty());
    }

    @Test
    public void noGeofenceWithoutPermissionOrLocation() {
        // Without permission nothing is registered and neither callback is called.
        add(office());
        grantLocation();
        add(new Reminder("r2", new LatLng(59.33, 18.06), null, "5", null, null));
        add(new Reminder("r3", null, 100.0, "5", null, null));
        // With permission, a reminder missing the third argument or the location is still not
        // registered, and again no callback fires.
        assertTrue(geofencing.added.isEmpty());
        assertTrue(results.isEmpty());
    }

    private static Intent transition(int transition, String requestId) {
        // Transition types 3 is enter (1) plus exit (2), and -1 is never-expire.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(59.33, 18.06, 150f)
                .setTransitionTypes(3).setExpirationDuration(-1L).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        // The geofence travels as a list of marshalled parcels under the geofence_list extra, with
        // the transition under its own extra.
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    private JobInfo pendingJob(Class<?> service) {
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Returns the pending job whose service is the given class, or null if none is
            // pending.
            if (job.getService().getClassName().equals(service.getName())) return job;
        }
        return null;
    }

    @Test
    public void transitionSetsOrClearsTheReminderProfile() throws Exception {
        server = new PbxServer();
        server.answer("POST", "/user/profile/5/override", 200, "application/json", "{}");
        server.answer("POST", "/user/profile/0/override", 200, "application/json", "{}");
        // The token is valid for another hour, so no refresh request gets in front of the profile
        // posts.
        prefs.edit().putString("flutter.auth_token_key", "t1")
                .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + 3_600_000L).commit();
        PbxClientTest.resetSingleton(ApiHelper.class);
        grantLocation();
        add(office());

        Intent enter = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "r1");
        new GeofenceBroadcastReceiver().onReceive(app, enter);
        // The receiver only schedules the job; the work itself does not run here.
        assertNotNull(pendingJob(GeofenceTransitionsJobIntentService.class));
        // The job scheduler hands the work to the service; the host here does not run jobs itself.
        GeofenceTransitionsJobIntentService job = Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get();
        job.onHandleWork(enter);
        // Entering r1 posts its label 5 as the profile override.
        assertEquals("/user/profile/5/override", server.takeRequest().getPath());

        job.onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "r1"));
        // Leaving r1 posts profile 0.
        assertEquals("/user/profile/0/override", server.takeRequest().getPath());

        job.onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "unknown"));
        job.onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "r1").putExtra("gms_error_code", 1000));
        // An unknown request id, or an intent carrying a Play services error code, sends nothing
        // to the server.
        assertEquals(0, server.requestCount());
    }

    @Test
    public void bootReaddsRemindersAndStartsLocationOnlyWithPermission() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootCompleteReceiver().onReceive(app, boot);
        // Both boot actions are accepted; with no permission and no reminder, neither starts a
        // service or schedules a job.
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(pendingJob(GeofenceAddAllJobIntentService.class));

        grantLocation();
        add(office());
        new BootCompleteReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        // With permission and a stored reminder, boot starts the location service in the
        // foreground and schedules the re-add job.
        assertEquals(LocationBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION.STARTFOREGROUND_ACTION", started.getAction());
        assertNotNull(pendingJob(GeofenceAddAllJobIntentService.class));

        Robolectric.buildService(GeofenceAddAllJobIntentService.class).create().get().onHandleWork(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // Running the job registers r1 again, so it is the second add after the one from add().
        assertEquals(2, geofencing.added.size());
        assertEquals("r1", geofencing.added.get(1).getGeofences().get(0).getRequestId());
    }
}
