/*
 * Holds one stored geofence reminder: a required id plus an optional position, radius, label, note
 * and extra text. Gson reads and writes these fields directly when reminders are saved as JSON.
 */
package app.geofence;

import com.google.android.gms.maps.model.LatLng;

import kotlin.jvm.internal.Intrinsics;

public final class Reminder {
    private final String reminderId;
    private LatLng latLng;
    private Double radius;
    private String label;
    private String note;
    private String extra;

    /**
     * Only the id is checked for null. A reminder built without a position or radius is accepted,
     * but it cannot be turned into a geofence.
     */
    public Reminder(String id, LatLng latLng, Double radius, String label, String note, String extra) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.reminderId = id;
        this.latLng = latLng;
        this.radius = radius;
        this.label = label;
        this.note = note;
        this.extra = extra;
    }

    public final String getReminderId() {
        return this.reminderId;
    }

    public final LatLng getLatLng() {
        return this.latLng;
    }

    public final String getLabel() {
        return this.label;
    }

    public final Double getRadius() {
        return this.radius;
    }
}
