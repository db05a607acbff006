/*
 * Reads the geofencing event carried by the job's intent and turns enter into true and exit into
 * false. An error code is logged and ends the work, and any other transition kind is ignored. For
 * each triggering fence it looks up the stored reminder whose id equals the fence's request id,
 * then hands that reminder's label and the flag to the repository's syncProfile. enqueueWork
 * schedules it under job id 573.
 */
package se.zalvanix.unified.geofence

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import app.geofence.GeofenceErrors
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import se.zalvanix.unified.AppApplication

/**
 * Acts on a geofence transition: entering a reminder's fence sets the profile override that the
 * reminder's label names, leaving it clears the override.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {
    private val tag = GeofenceTransitionsJobIntentService::class.java.simpleName

    override fun onHandleWork(intent: Intent) {
        // An intent that carries no geofencing event gives null here, and the work is dropped
        // without a log line.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            Log.e(tag, GeofenceErrors.INSTANCE.getMessageForCode(this, event.errorCode))
            return
        }
        val load = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> true
            Geofence.GEOFENCE_TRANSITION_EXIT -> false
            else -> return
        }
        val repository = (applicationContext as AppApplication).repository
        for (geofence in event.triggeringGeofences.orEmpty()) {
            // A fence with no matching stored reminder is skipped, and a reminder without a label
            // passes an empty string.
            val reminder = repository.findReminder(geofence.requestId) ?: continue
            repository.syncProfile(reminder.label.orEmpty(), load)
        }
    }

    companion object {
        private const val JOB_ID = 573

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, GeofenceTransitionsJobIntentService::class.java, JOB_ID, intent)
        }
    }
}
