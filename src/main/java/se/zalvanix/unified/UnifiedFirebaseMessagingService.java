/*
 * Turns data messages pushed through Firebase Cloud Messaging into local notifications, or into a
 * SIP service start. onMessageReceived reads the "action" key, lowercases it and calls one handler
 * per action. Each notification handler builds an Intent to MainActivity tagged with a
 * "NotificationSelected" value and wraps it in a PendingIntent with its own request code. It then
 * passes that to the shared NotificationHelper, which builds and posts the notification under a
 * fixed or derived id. The helper is created in onCreate, which the system runs before any message
 * is delivered.
 */
package se.zalvanix.unified;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.network.AndroidUtilsKt;
import app.network.NotificationHelper;
import app.network.SettingsStore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import se.zalvanix.communicativ.R;

import app.sip.SipServiceLauncher;

public final class UnifiedFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Tag for Log output; only the missed-call handler logs.
     */
    private final String logTag;
    /**
     * Set in onCreate; every show method posts through it.
     */
    private NotificationHelper notificationHelper;


    public UnifiedFirebaseMessagingService() {
        logTag = "UnifiedFirebaseToken";
    }

    /**
     * Chat notifications use id and request code destinationUserId + 109, past the fixed ids
     * 104-108, so each sender replaces only its own notification and keeps its own room and
     * message; with no "pbx_user_id" the id is 109.
     */
    private void showChatNotification(Map<String, String> data) {
        Intent chatIntent = new Intent(this, MainActivity.class);
        // Marks a tap as coming from a chat notification; unlike the other handlers, this value
        // differs from the notification id posted below.
        chatIntent.putExtra("NotificationSelected", 105);

        int destinationUserId;
        String name;

        String unknown = getString(R.string.unknown);

        if (data.containsKey("name")) {
            name = MapsKt.getValue(data, "name");
        } else {
            name = unknown;
        }

        String notificationType = "se.zalvanix.weblinkunified.chat_channel";

        if (data.containsKey("pbx_user_id")) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which ends
            // the handler before anything is posted.
            destinationUserId = Integer.parseInt(MapsKt.getValue(data, "pbx_user_id"));
        } else {
            destinationUserId = 0;
        }
        // Example: pbx_user_id "7" gives id 116.
        int notificationId = destinationUserId + 109;

        // Room and message ids are added only when present, so the Intent may carry neither.
        if (data.containsKey("pbx_chat_room_id")) {
            chatIntent.putExtra("pbx_chat_room_id", MapsKt.getValue(data, "pbx_chat_room_id"));
        }
        if (data.containsKey("id")) {
            chatIntent.putExtra("pbx_message_id", MapsKt.getValue(data, "id"));
        }

        // Kotlin's getValue throws NoSuchElementException for a missing key, so a chat payload
        // without "message" posts nothing.
        String message = MapsKt.getValue(data, "message");
        // The per-sender request code keeps this PendingIntent apart from the other notification
        // types and senders; FLAG_UPDATE_CURRENT replaces the extras of the same sender's earlier one.
        PendingIntent chatPendingIntent = PendingIntent.getActivity(
                this, notificationId, chatIntent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The sender name is the title and the message is the text.
        Notification.Builder notificationBuilder = notificationHelper.buildNotification(
                name, message, chatPendingIntent, notificationType, AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_chat_black_24dp : R.drawable.ic_png_chat,
                false
        );
        notificationHelper.notify(notificationBuilder, notificationId);
    }

    private void showCallNotification(Map<String, String> data) {
        Intent callIntent = new Intent(this, MainActivity.class);
        // 106 matches the fixed notification id used below.
        callIntent.putExtra("NotificationSelected", 106);
        String name;
        // The remote name is used unless it contains "unknown" in any letter case, e.g. "Unknown
        // caller"; then the number is shown, and the localized unknown string is shown only when
        // neither key is present.
        if (data.containsKey("remote_name") && !StringsKt.contains(MapsKt.getValue(data, "remote_name"), "unknown", true)) {
            name = MapsKt.getValue(data, "remote_name");
        } else {
            if (data.containsKey("remote_number")) {
                name = MapsKt.getValue(data, "remote_number");
            } else {
                name = getString(R.string.unknown);
            }
        }
        String type = "se.zalvanix.weblinkunified.call_channel";
        String title = getString(R.string.notification_action_incoming_call_title);
        // Request code 4 is the incoming call's own; missed calls use 7, so neither replaces the
        // other's extras.
        PendingIntent callPendingIntent = PendingIntent.getActivity(
                this, 4, callIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The fixed incoming-call title goes in the title and the caller in the text, the reverse
        // of chat; this is the only builder call here that passes true as its last argument.
        Notification.Builder notificationBuilder = notificationHelper.buildNotification(
                title, name, callPendingIntent, type, (AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_local_phone_black_24dp : R.drawable.ic_png_phone),
                true
        );
        // With a fixed id, a new incoming call replaces the earlier call notification instead of
        // adding another.
        notificationHelper.notify(notificationBuilder, 106);
    }

    private void showMissedCallNotification(Map<String, String> data) {
        Log.i(logTag, " handleMissedCallNotification - data: " + data);
        Intent missedCallIntent = new Intent(this, MainActivity.class);
        missedCallIntent.putExtra("NotificationSelected", 108);
        // The text comes from "body"; getValue throws when that key is absent.
        String text = data.isEmpty() ? getString(R.string.unknown) : MapsKt.getValue(data, "body");
        String type = "se.zalvanix.weblinkunified.missed_call_channel";
        String title = getString(R.string.notification_action_missed_call_title);
        PendingIntent missedCallPendingIntent = PendingIntent.getActivity(
                this, 7, missedCallIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder notificationBuilder = notificationHelper.buildNotification(
                title, text, missedCallPendingIntent, type, R.drawable.ic_phone_missed_24, false
        );
        // With a fixed id 108, each missed call replaces the previous notification rather than
        // stacking.
        notificationHelper.notify(notificationBuilder, 108);
    }

    private void showProfileNotification(Map<String, String> data) {
        Intent profileNotificationIntent = new Intent(this, MainActivity.class);
        profileNotificationIntent.putExtra("NotificationSelected", 104);
        // Request code 2 keeps this PendingIntent apart from the call, voicemail and missed-call
        // ones (4, 5, 7).
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                this, 2, profileNotificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        String name;
        String text = "";
        // Keys are checked in a fixed order: forced, then scheduled, then override default, then
        // default. A payload with several keys is labeled by the first one found; for example,
        // force_pbx_profile_id plus schedule_pbx_profile_id gives "<name> • " followed by the
        // forced label.
        if (data.containsKey("force_pbx_profile_id")) {
            if (data.containsKey("name")) {
                name = MapsKt.getValue(data, "name");
            } else {
                name = getString(R.string.unknown);
            }
            text = name + " • " + getString(R.string.profile_notification_type_forced);
        } else {
            if (data.containsKey("schedule_pbx_profile_id")) {
                if (data.containsKey("name")) {
                    name = MapsKt.getValue(data, "name");
                } else {
                    name = getString(R.string.unknown);
                }
                text = name + " • " + getString(R.string.profile_notification_type_calendar);
            } else {
                if (data.containsKey("override_default_pbx_profile_id")) {
                    if (data.containsKey("name")) {
                        name = MapsKt.getValue(data, "name");
                    } else {
                        name = getString(R.string.unknown);
                    }
                    text = name + " • " + getString(R.string.profile_notification_type_override);
                } else {
                    if (data.containsKey("default_pbx_profile_id")) {
                        // Under default_pbx_profile_id, type "override" picks the override label;
                        // "default", any other type, or no type all give the default label.
                        if (data.containsKey("type")) {
                            String profileType = MapsKt.getValue(data, "type");
                            if ("default".equals(profileType)) {
                                if (data.containsKey("name")) {
                                    name = MapsKt.getValue(data, "name");
                                } else {
                                    name = getString(R.string.unknown);
                                }
                                text = name + " • " + getString(R.string.profile_notification_type_default);
                            } else {
                                if ("override".equals(profileType)) {
                                    if (data.containsKey("name")) {
                                        name = MapsKt.getValue(data, "name");
                                    } else {
                                        name = getString(R.string.unknown);
                                    }
                                    text = name + " • " + getString(R.string.profile_notification_type_override);
                                } else {
                                    if (data.containsKey("name")) {
                                        name = MapsKt.getValue(data, "name");
                                    } else {
                                        name = getString(R.string.unknown);
                                    }
                                    text = name + " • " + getString(R.string.profile_notification_type_default);
                                }
                            }
                        } else {
                            if (data.containsKey("name")) {
                                name = MapsKt.getValue(data, "name");
                            } else {
                                name = getString(R.string.unknown);
                            }
                            text = name + " • " + getString(R.string.profile_notification_type_default);
                        }
                    }
                }
            }
        }


        // With none of the four profile keys, the text stays empty and nothing is posted.
        if (text.length() > 0) {
            String title = getString(R.string.notification_action_profile_changed_title);
            Notification.Builder notificationBuilder = notificationHelper.buildNotification(
                    title, text, notificationPendingIntent, "se.zalvanix.weblinkunified.profile_channel", AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_event_black_24dp : R.drawable.ic_png_event_available,
                    false
            );
            // A fixed id 104 means a newer profile change replaces the older notification.
            notificationHelper.notify(notificationBuilder, 104);
        }
    }

    private void showVoicemailNotification(Map<String, String> data) {
        // The title comes from a string resource; the caller id is required, since getValue throws
        // without "callerid".
        String type = getString(R.string.notification_action_new_voicemail_title);
        // Drop quotes and show "<number>" as "(number)".
        String callerId = MapsKt.getValue(data, "callerid").replace("\"", "").replace("<", "(").replace(">", ")");
        Intent voicemailIntent = new Intent(this, MainActivity.class);
        voicemailIntent.putExtra("NotificationSelected", 107);
        // Request code 5 is used only by voicemail, so its extras are never replaced by another
        // type's PendingIntent.
        PendingIntent voicemailPendingIntent = PendingIntent.getActivity(
                this, 5, voicemailIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder notificationBuilder = notificationHelper.buildNotification(
                type, callerId, voicemailPendingIntent, "se.zalvanix.weblinkunified.voicemail_channel", AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_voicemail_black_24dp : R.drawable.ic_png_voicemail,
                false
        );
        notificationHelper.notify(notificationBuilder, 107);
    }

    /**
     * Starts the SIP service only when the stored settings report it as enabled, passing null as
     * the launcher's second argument; this action posts no notification.
     */
    private void handleVoip() {
        SettingsStore ss = SettingsStore.Companion.getInstance(this);
        if (ss.isEnabled()) {
            SipServiceLauncher.companion.launch(this, null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Messages with no data or no "action" key are ignored, so payloads that carry only a
        // notification post nothing here.
        boolean isDataPayloadAvailable = !message.getData().isEmpty();
        if (!isDataPayloadAvailable || !message.getData().containsKey("action")) {
            return;
        }
        String string = message.getData().get("action");
        String action = null;
        if (string != null) {
            // Locale.ENGLISH keeps lowercasing independent of the device locale, so "IncomingCall"
            // becomes "incomingcall" even where a Turkish default locale would map "I" to a
            // dotless i.
            action = string.toLowerCase(Locale.ENGLISH);
        }
        // A key that maps to null gives null here, and the message is dropped.
        if (action == null) {
            return;
        }
        // Matching is exact after lowercasing; any other action falls through with no effect.
        switch (action) {
            case "missed":
                showMissedCallNotification(message.getData());
                break;
            case "messagewaiting":
                showVoicemailNotification(message.getData());
                break;
            case "voip":
                handleVoip();
                break;
            case "incomingcall":
                showCallNotification(message.getData());
                break;
            case "chatmessagecreate":
                showChatNotification(message.getData());
                break;
            case "profilechanged":
                showProfileNotification(message.getData());
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than in the constructor because the service's Context is attached only
        // before onCreate is called.
        this.notificationHelper = new NotificationHelper(this);
    }

    @Override
    public void onNewToken(String token) {
        // Only calls the superclass; this class neither stores the new token nor sends it
        // anywhere.
        super.onNewToken(token);
    }
}
