/*
 * Keeps a service that requests periodic fused location updates and only logs each result. The
 * interval and priority come from Flutter shared preferences. onCreate posts the foreground
 * notification on Android O and above, builds the request and callback, and builds a
 * GoogleApiClient without connecting it. onStartCommand connects the client or handles the start,
 * restart and stop actions, and onConnected then requests updates. The static
 * locationUpdatesActive flag is set by request success listeners and cleared by removals and
 * onDestroy; it keeps requestLocationUpdates from requesting twice, and isLocationActive and
 * Companion.isActive report it.
 */
package se.zalvanix.unified.geofence;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.network.AndroidUtilsKt;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

public final class LocationBackgroundService extends Service implements ConnectionCallbacks, OnConnectionFailedListener {

    public static final Companion Companion = new Companion();
    private final String logTag = "[ANDROIDLOCATION]";
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The foreground notification is posted under this id, and channelId repeats the same digits
     * for its channel.
     */
    private final int notificationId = 21324354;
    private final String channelId = "geofenceChannelId21324354";
    /**
     * Built once and changed in place by updateLocationRequest. New preference values therefore
     * take effect only when that method runs again and updates are requested again.
     */
    private LocationRequest locationRequest;
    /**
     * The same callback instance is passed to the request and to every removal, since removal
     * matches updates by callback. It is created only in onCreate.
     */
    private LocationCallback locationCallback;
    /**
     * Built in onCreate but connected only from onStartCommand. A successful connection then
     * triggers the first request through onConnected.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Static so that isLocationActive reflects the last successful request or removal across
     * service instances; it is set from task success listeners and cleared when the service is
     * destroyed, which removes its updates.
     */
    private static boolean locationUpdatesActive = false;
    /**
     * Loaded in onCreate before buildNotification runs. The title is used both as the channel name
     * and as the notification title.
     */
    private String notificationTitle="";
    private String notificationDesc="";
    /**
     * LocalBinder declares no members, so a bound client gets a handle with no methods. The
     * service state is read through the static isLocationActive instead.
     */
    private final LocalBinder binder = new LocalBinder();

    public static final boolean isLocationActive() {
        return locationUpdatesActive;
    }

    public final class LocalBinder extends Binder{
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "LocationBackgroundService onBind");
        return binder;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        notificationTitle = AndroidUtilsKt.getStringResource(this, "geofence_notification_title");
        notificationDesc = AndroidUtilsKt.getStringResource(this, "geofence_notification_desc");
        Log.i(logTag, "LocationBackgroundService onCreate");

        // Below O the service runs as a plain started service, and buildNotification, whose
        // NotificationChannel needs O, is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, buildNotification());
        }

            // Built before any connection, so the already-connected branch in onStartCommand has a
            // request to send.
            updateLocationRequest();

            createLocationCallback();

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "LocationBackgroundService onDestroy");
        // fusedLocationClient stays null until the first request, so a service that never
        // requested updates skips removal.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        // Cleared at once rather than in a success listener, so that a later start of the service
        // is free to request again.
        locationUpdatesActive = false;
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "LocationBackgroundService onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // Start, and the system's sticky restart with a null intent, keep the service sticky; if
        // the client is not yet connected it is connected here and onConnected requests updates.
        if (intent == null || "ACTION.STARTFOREGROUND_ACTION".equals(intent.getAction())) {
            Log.i(logTag, "onStartCommand Received Start Foreground Intent ");

            if(googleApiClient != null && googleApiClient.isConnected()){
                requestLocationUpdates();
            } else {
                if(googleApiClient != null){
                    googleApiClient.connect();
                }
            }
            return START_STICKY;
        } else if ("ACTION.RESTART_ACTION".equals(intent.getAction())) {
            Log.i(logTag, "onStartCommand Received RESTART Intent ");

            if(googleApiClient != null && googleApiClient.isConnected()){
                Log.i(logTag, "onStartCommand Received RESTART Intent google is connected ");
                // If updates are running, they are removed first, and the request is rebuilt and
                // sent again only once removal succeeds. This order is needed because
                // requestLocationUpdates returns early while locationUpdatesActive is true.
                if(locationUpdatesActive){
                    if (fusedLocationClient != null) {
                        // If removal fails, the listener never runs, the flag stays true and no
                        // new request is made.
                        Task<Void> task = fusedLocationClient.removeLocationUpdates(locationCallback);
                        if (task != null) {
                            task.addOnSuccessListener(v -> {
                                Log.i(logTag, "onStartCommand Received RESTART Intent removed location updates");
                                locationUpdatesActive = false;
                                updateLocationRequest();
                                requestLocationUpdates();
                            });
                        }
                    }
                } else{
                    updateLocationRequest();
                    requestLocationUpdates();
                }
                return START_STICKY;

            } else{
                // With no connection, a restart tears the service down instead: updates are
                // removed, the client is disconnected, and the method falls through to
                // START_NOT_STICKY.
                if (fusedLocationClient != null) {
                    Task<Void> task = fusedLocationClient.removeLocationUpdates(locationCallback);
                    if (task != null) {
                        task.addOnSuccessListener(v -> {
                            locationUpdatesActive = false;
                        });
                    }
                }
                if (googleApiClient != null) {
                    googleApiClient.disconnect();
                }
            }

            stopForeground(true);
            stopSelf();
        } else if ("ACTION.STOPFOREGROUND_ACTION".equals(intent.getAction())) {
            Log.i(logTag, "onStartCommand Received Stop Foreground Intent ");
            // The flag is cleared only after removal succeeds, but stopSelf is issued without
            // waiting, and onDestroy clears the flag anyway.
            if (fusedLocationClient != null) {
                Task<Void> task = fusedLocationClient.removeLocationUpdates(locationCallback);
                if (task != null) {
                    task.addOnSuccessListener(v -> {
                        locationUpdatesActive = false;
                    });
                }
            }
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            stopForeground(true);
            stopSelf();
        }
        // Reached for stop, for a restart while disconnected and for any other action.
        return START_NOT_STICKY;
    }

    /**
     * Failure and suspension are ignored, so updates resume only when a later start command
     * connects the client again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Reached after connect() in onStartCommand. Preferences are read again, so a slow
        // connection still uses current values.
        if(googleApiClient != null && googleApiClient.isConnected()){
            updateLocationRequest();
            requestLocationUpdates();
        }
    }


    /**
     * Stores the client in the field as well as returning it, so onDestroy and the removal paths
     * use the same client that made the request.
     */
    private FusedLocationProviderClient createFusedLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        return fusedLocationClient;
    }


    private void createLocationCallback() {

    locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Results are only logged, and a null result logs null instead of throwing.
            Log.i(logTag, "ANDROIDLOCATION onLocationResult: " + (locationResult == null ? null : locationResult.getLastLocation()));
            }

        };
    }

    private void updateLocationRequest() {

        // Reads the file the Flutter shared preferences plugin writes, whose keys carry the
        // flutter. prefix.
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        String priorityText = prefs.getString("flutter.geofence_android_priority", "default");
        String locationUpdatesInterval = prefs.getString("flutter.geofence_android_interval", "10");

        // The interval preference is given in minutes
        long locationRequestInterval =
            ((locationUpdatesInterval == null ? 10L : Long.parseLong(locationUpdatesInterval)) * 1000 * 60);

        if (this.locationRequest == null) {
            this.locationRequest = new LocationRequest();
        }

        // Any text other than high, low or none, including the "default" fallback, keeps balanced
        // power accuracy.
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if ("high".equals(priorityText)) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if ("low".equals(priorityText)) {
            priority = LocationRequest.PRIORITY_LOW_POWER;
        } else if ("none".equals(priorityText)) {
            priority = LocationRequest.PRIORITY_NO_POWER;
        }

        if (this.locationRequest != null) {
            this.locationRequest.setInterval(locationRequestInterval);
        }
        if (this.locationRequest != null) {
            this.locationRequest.setFastestInterval(locationRequestInterval / 2);
        }
        if (this.locationRequest != null) {
            this.locationRequest.setPriority(priority);
        }
    }

    private FusedLocationProviderClient getFusedLocationClient() {
        if (this.fusedLocationClient == null) {
            return createFusedLocationClient();
        } else {
            return this.fusedLocationClient;
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates(){
        // Without a built GoogleApiClient nothing is requested.
        if(this.googleApiClient != null){

            // Without background location permission, the service disconnects and stops itself
            // instead of requesting.
            if(!AndroidUtilsKt.hasBackgroundLocationPermission(this)){
                if (this.googleApiClient != null) {
                    this.googleApiClient.disconnect();
                }
                stopForeground(true);
                stopSelf();
                return;
            }

            // Stops a second request while one is active. The flag becomes true only when the
            // request task succeeds.
            if(locationUpdatesActive){
                return;
            }

            // The none priority means no updates are requested at all, and the flag stays false.
            if (locationRequest != null && locationRequest.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
                Log.i(logTag, "ANDROIDGEOFENCE PRIORITY: LocationRequest.PRIORITY_NO_POWER, don't start location update");
                return;
            }

            FusedLocationProviderClient client = getFusedLocationClient();
            if (client != null) {
                // Results are delivered on the looper of the thread that calls this method.
                Task<Void> task = client.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        Looper.myLooper()
                );
                if (task != null) {
                    task.addOnSuccessListener(v -> {
                        locationUpdatesActive = true;
                    });
                }
            }
        }
    }


    private Notification buildNotification() {
        // createNotificationChannel does nothing for an id that already exists, so each onCreate
        // can call this again safely.
        NotificationChannel notificationChannel = new NotificationChannel(
            channelId,
            this.notificationTitle,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(notificationChannel);
        Notification.Builder builder = new Notification.Builder(
            getApplicationContext(),
            channelId
        )
            .setAutoCancel(true);

        if (AndroidUtilsKt.alwaysTrue()) {
            builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
            builder.setColor(Color.WHITE);
        }

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationDesc);
        return builder.build();
    }


    /**
     * Gives callers going through the static Companion field the same answer as isLocationActive.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean isActive() {
            return LocationBackgroundService.isLocationActive();
        }
    }
}
