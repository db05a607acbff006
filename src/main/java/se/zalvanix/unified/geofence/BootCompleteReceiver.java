/*
 * Runs on device boot and, only when background location permission is granted, enqueues the boot
 * intent as work for GeofenceAddAllJobIntentService. It then starts LocationBackgroundService with
 * the start-foreground action.
 */
package se.zalvanix.unified.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.network.AndroidUtilsKt;

public final class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            if(AndroidUtilsKt.hasBackgroundLocationPermission(context)) {
                GeofenceAddAllJobIntentService.Companion.enqueueWork(context, intent);
                Intent serviceIntent = new Intent(context, LocationBackgroundService.class);
                serviceIntent.setAction("ACTION.STARTFOREGROUND_ACTION");
                // From Android O on, startForegroundService must be used here. The service's
                // onCreate calls startForeground on those versions, which meets that requirement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
