/*
 * Registers reminders as circular geofences with Play services and keeps the list of added
 * reminders as a JSON array in shared preferences under "GEOFENCES". Adding a reminder converts it
 * to a geofence and registers it against one lazily built broadcast PendingIntent. Only after the
 * service reports success is the reminder appended to the stored list. Removing unregisters by
 * reminder id, then drops the matching stored entry. Failures reach the caller as localized
 * messages from GeofenceErrors. syncProfile separately sets or clears a profile override on an
 * ApiHelper built over the same preferences.
 */
package app.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.api.ApiHelper;

import app.network.AndroidUtilsKt;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import se.zalvanix.unified.geofence.GeofenceBroadcastReceiver;

public final class Repository {
    public static final Companion Companion = new Companion();
    private final Context context;
    /**
     * Private preferences file named "FlutterSharedPreferences". It holds the stored reminder list
     * and is also handed to ApiHelper.
     */
    private final SharedPreferences prefs;
    private final Gson gson;
    private final GeofencingClient geofencingClient;
    /**
     * The PendingIntent is created on first use and reused afterwards, so every registration
     * targets the same broadcast intent.
     */
    private final Lazy<PendingIntent> pendingIntentLazy;

    public Repository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        this.gson = new Gson();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        // Builds the broadcast to GeofenceBroadcastReceiver with request code 6.
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating another. From
        // Android 12 a mutability flag is mandatory, and FLAG_MUTABLE lets the geofencing service
        // attach transition details to the delivered intent.
        final class PendingIntentSupplier extends Lambda<PendingIntent> implements Function0<PendingIntent> {
            PendingIntentSupplier() {
                super(0);
            }

            @Override
            public final PendingIntent invoke() {
                Intent intent = new Intent(Repository.this.context, GeofenceBroadcastReceiver.class);
                return PendingIntent.getBroadcast(Repository.this.context, 6, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        this.pendingIntentLazy = LazyKt.lazy(new PendingIntentSupplier());
    }

    public static final Context getContext(Repository repository) {
        return repository.context;
    }

    /**
     * Returns null when the position or radius is missing. The radius is narrowed to float, so
     * 150.0 becomes 150f metres. The reminder id becomes the request id, which is what lets
     * removeGeofences find it later. Both enter and exit transitions are watched, and the fence
     * never expires.
     */
    private final Geofence toGeofence(Reminder reminder) {
        LatLng latLng = reminder.getLatLng();
        Double lat = latLng == null ? null : latLng.latitude;
        Double lng = latLng == null ? null : latLng.longitude;
        Double radius = reminder.getRadius();
        if (lat == null || lng == null || radius == null) {
            return null;
        }
        return new Geofence.Builder()
                .setRequestId(reminder.getReminderId())
                .setCircularRegion(lat.doubleValue(), lng.doubleValue(), (float) radius.doubleValue())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a device already inside the circle when the fence is added
     * receives an enter event right away.
     */
    private final GeofencingRequest toGeofencingRequest(Geofence geofence) {
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(CollectionsKt.listOf(geofence)).build();
    }

    private final PendingIntent getGeofencePendingIntent() {
        return this.pendingIntentLazy.getValue();
    }

    private final void saveReminders(List<Reminder> reminders) {
        // Replaces the whole stored list in one write. apply commits in memory immediately and
        // writes to disk asynchronously.
        this.prefs.edit().putString("GEOFENCES", this.gson.toJson(reminders)).apply();
    }

    @SuppressLint({"MissingPermission"})
    public final void addGeofence(final Reminder reminder, final Function0<Unit> success, final Function1<? super String, Unit> failure) {
        Intrinsics.checkNotNullParameter(reminder, "reminder");
        Intrinsics.checkNotNullParameter(success, "success");
        Intrinsics.checkNotNullParameter(failure, "failure");
        Geofence geofence = toGeofence(reminder);
        // In both cases neither callback is invoked: a reminder without a position or radius, or
        // missing background location permission, ends the call silently.
        if (geofence == null || !AndroidUtilsKt.hasBackgroundLocationPermission(this.context)) {
            return;
        }
        this.geofencingClient.addGeofences(toGeofencingRequest(geofence), getGeofencePendingIntent())
                .addOnSuccessListener(v -> onAddSuccess(Repository.this, reminder, success, v))
                .addOnFailureListener(e -> onAddFailure(failure, Repository.this, e));
    }

    private static final void onAddSuccess(final Repository repository, final Reminder reminder, final Function0<Unit> success, Void it) {
        // The reminder is appended without checking ids. Adding the same id twice stores two
        // entries, and findReminder then returns the first one.
        repository.saveReminders(CollectionsKt.plus(repository.getReminders(), reminder));
        success.invoke();
    }

    private static final void onAddFailure(Function1<? super String, Unit> failure, Repository repository, Exception it) {
        failure.invoke(GeofenceErrors.INSTANCE.getMessageForException(repository.context, it));
    }

    /**
     * Linear scan of the freshly parsed list, returning the first reminder whose id equals the
     * argument, or null when none does.
     */
    public final Reminder findReminder(String reminderId) {
        Reminder reminder;
        Iterator<Reminder> it = getReminders().iterator();
        while (true) {
            if (!it.hasNext()) {
                reminder = null;
                break;
            }
            reminder = it.next();
            if (Objects.equals(reminder.getReminderId(), reminderId)) {
                break;
            }
        }
        return reminder;
    }

    public final List<Reminder> getReminders() {
        // A missing key or a stored JSON "null" both give an empty list. The returned list is a
        // fixed-size view over the array, so callers copy it before removing entries.
        if (this.prefs.contains("GEOFENCES")) {
            Reminder[] reminderArr = this.gson.fromJson(this.prefs.getString("GEOFENCES", null), Reminder[].class);
            if (reminderArr != null) {
                return ArraysKt.asList(reminderArr);
            }
        }
        return CollectionsKt.emptyList();
    }

  public final void syncProfile(String profileId, boolean load) {
    Intrinsics.checkNotNullParameter(profileId, "profileId");
    // An empty or whitespace-only profile id leaves any existing override untouched.
    if (StringsKt.isBlank(profileId)) {
      return;
    }
    // Each call builds a new ApiHelper over the same preferences. load true sets the override to
    // this profile; false clears it, and in that case the id is only used for the blank check.
    if (load) {
      ApiHelper.Factory.create(context, "api.service.example", prefs).setProfileOverride(profileId);
    } else {
      ApiHelper.Factory.create(context, "api.service.example", prefs).clearOverride();
    }
  }

    public final void removeGeofence(final Reminder reminder, final Function0<Unit> success, final Function1<? super String, Unit> failure) {
        Intrinsics.checkNotNullParameter(reminder, "reminder");
        Intrinsics.checkNotNullParameter(success, "success");
        Intrinsics.checkNotNullParameter(failure, "failure");
        // Unregisters by id without consulting the stored list. Storage is only updated if the
        // service call succeeds.
        this.geofencingClient.removeGeofences(CollectionsKt.listOf(reminder.getReminderId()))
                .addOnSuccessListener(v -> onRemoveSuccess(Repository.this, success, reminder, v))
                .addOnFailureListener(e -> onRemoveFailure(failure, Repository.this, e));
    }

    private static final void onRemoveSuccess(final Repository repository, Function0<Unit> success, Reminder reminder, Void it) {
        // Works on a mutable copy because getReminders returns a fixed-size list. Only the first
        // entry with the matching id is removed, and the list is saved even when nothing matched.
        List<Reminder> reminders = CollectionsKt.toMutableList(repository.getReminders());
        Iterator<Reminder> iterator = reminders.iterator();
        Reminder stored = null;
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Reminder next = iterator.next();
            if (Objects.equals(next.getReminderId(), reminder.getReminderId())) {
                stored = next;
                break;
            }
        }
        if (stored != null) {
            reminders.remove(stored);
        }
        repository.saveReminders(CollectionsKt.toList(reminders));
        success.invoke();
    }

    private static final void onRemoveFailure(Function1<? super String, Unit> failure, Repository repository, Exception it) {
        failure.invoke(GeofenceErrors.INSTANCE.getMessageForException(repository.context, it));
    }

    /**
     * Has no members; the static field only provides an instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
