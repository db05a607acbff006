/*
 * Turns geofencing failures into localized user messages by choosing a string resource key and
 * resolving it through getStringResource. An ApiException's status code selects one of three
 * specific keys. Any other code, or any other exception type, falls back to the generic
 * unknown-error key. The class holds no state, so the single shared instance serves every caller.
 */
package app.geofence;

import android.content.Context;

import app.network.AndroidUtilsKt;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

import kotlin.jvm.internal.Intrinsics;

public final class GeofenceErrors {
    public static final GeofenceErrors INSTANCE = new GeofenceErrors();

    private GeofenceErrors() {
    }

    public final String getMessageForCode(Context context, int code) {
        String key;
        Intrinsics.checkNotNullParameter(context, "context");
        // Each status code maps to a resource name, not an id. For example,
        // GEOFENCE_TOO_MANY_PENDING_INTENTS yields "geofence_too_many_pending_intents", and any
        // unlisted code yields "geofence_unknown_error".
        switch (code) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                key = "geofence_not_available";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                key = "geofence_too_many_geofences";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                key = "geofence_too_many_pending_intents";
                break;
            default:
                key = "geofence_unknown_error";
                break;
        }
        return AndroidUtilsKt.getStringResource(context, key);
    }

    public final String getMessageForException(Context context, Exception e) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(e, "e");
        // Only ApiException carries a Play services status code, so other exceptions skip the code
        // lookup entirely.
        if (e instanceof ApiException) {
            return getMessageForCode(context, ((ApiException) e).getStatusCode());
        }
        return AndroidUtilsKt.getStringResource(context, "geofence_unknown_error");
    }
}
