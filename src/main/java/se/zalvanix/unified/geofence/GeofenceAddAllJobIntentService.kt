/*
 * Loops over the repository's stored reminders and asks the repository to register a geofence for
 * each one. The success callback does nothing and a failure message is only written to the log
 * under this class's name. enqueueWork schedules the job under its own fixed job id.
 */
package se.zalvanix.unified.geofence

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import se.zalvanix.unified.AppApplication

/**
 * Registers every stored reminder with Play services geofencing again, as after a reboot, which
 * drops all geofences.
 */
class GeofenceAddAllJobIntentService : JobIntentService() {
    private val tag = GeofenceAddAllJobIntentService::class.java.simpleName

    override fun onHandleWork(intent: Intent) {
        val repository = (applicationContext as AppApplication).repository
        for (reminder in repository.reminders) {
            repository.addGeofence(reminder, {}, { message -> Log.e(tag, message) })
        }
    }

    companion object {
        /**
         * Kept different from the transitions service's 573, because JobIntentService ties each
         * job id to a single service class.
         */
        private const val JOB_ID = 574

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, GeofenceAddAllJobIntentService::class.java, JOB_ID, intent)
        }
    }
}
