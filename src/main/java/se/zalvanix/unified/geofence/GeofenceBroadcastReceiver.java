/*
 * Passes every broadcast it receives, without filtering, to GeofenceTransitionsJobIntentService as
 * enqueued work.
 */
package se.zalvanix.unified.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTransitionsJobIntentService.Companion.enqueueWork(context, intent);
    }
}
