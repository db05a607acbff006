/*
 * Creates the app's notification channels and builds and posts notifications on them. On Android 8
 * and later the constructor registers five channels, for chat, incoming calls, missed calls,
 * profile changes and voicemail, each named from a string resource. Callers then get a builder
 * from buildNotification, passing one of those channel IDs, and hand it to notify with an ID.
 * Titles are read once at construction and kept for the channel names.
 */
package app.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.annotation.RequiresApi

import se.zalvanix.communicativ.R

class NotificationHelper(private val context: Context) : ContextWrapper(context) {

    private val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * These fields must stay above the init block, because Kotlin runs initialisers in declaration
     * order and createChannels reads them.
     */
    private val chatTitle: String = getString(R.string.notification_action_new_chat_message_title)
    private val callTitle: String = getString(R.string.notification_action_incoming_call_title)
    private val missedCallTitle: String = getString(R.string.notification_action_missed_call_title)
    private val profileTitle: String = getString(R.string.notification_action_profile_changed_title)
    private val voicemailTitle: String = getString(R.string.notification_action_new_voicemail_title)

    /**
     * Channels exist only from Android 8, so older releases skip creation and build notifications
     * without a channel.
     */
    init { if (isAndroid8OrLater()) { createChannels() } }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannels() {
        // Sound informative for the user
        val soundUriForUser = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Chat channel
        val notificationChannels = arrayListOf<NotificationChannel>()
        // These IDs are the values callers must pass as channelId to buildNotification; once a
        // channel exists on a device its importance and sound stay as first set, so edits here
        // reach only devices where the ID is new.
        val chatNotificationChannel = NotificationChannel("se.zalvanix.weblinkunified.chat_channel", chatTitle, NotificationManager.IMPORTANCE_HIGH)
        chatNotificationChannel.enableLights(true)
        chatNotificationChannel.lightColor = Color.BLUE
        chatNotificationChannel.setShowBadge(true)
        // Sound is the default notification tone, with null audio attributes.
        chatNotificationChannel.setSound(soundUriForUser, null)
        chatNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannels.add(chatNotificationChannel)

        // Call channel
        val callNotificationChannel = NotificationChannel("se.zalvanix.weblinkunified.call_channel", callTitle, NotificationManager.IMPORTANCE_HIGH)
        callNotificationChannel.enableLights(true)
        callNotificationChannel.lightColor = Color.BLUE
        callNotificationChannel.setShowBadge(true)
        callNotificationChannel.setSound(soundUriForUser, null)
        callNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannels.add(callNotificationChannel)

        // Missed call channel
        val missedCallNotificationChannel = NotificationChannel("se.zalvanix.weblinkunified.missed_call_channel", missedCallTitle, NotificationManager.IMPORTANCE_HIGH)
        missedCallNotificationChannel.enableLights(true)
        missedCallNotificationChannel.lightColor = Color.BLUE
        missedCallNotificationChannel.setShowBadge(true)
        missedCallNotificationChannel.setSound(soundUriForUser, null)
        missedCallNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannels.add(missedCallNotificationChannel)

        // Profile changed channel
        val profileNotificationChannel = NotificationChannel("se.zalvanix.weblinkunified.profile_channel", profileTitle, NotificationManager.IMPORTANCE_DEFAULT)
        // Unlike the other four channels, profile changes use default importance and a green
        // light.
        profileNotificationChannel.enableLights(true)
        profileNotificationChannel.lightColor = Color.GREEN
        profileNotificationChannel.setShowBadge(true)
        profileNotificationChannel.setSound(soundUriForUser, null)
        profileNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannels.add(profileNotificationChannel)

        // Voicemail channel
        val voicemailNotificationChannel = NotificationChannel("se.zalvanix.weblinkunified.voicemail_channel", voicemailTitle, NotificationManager.IMPORTANCE_HIGH)
        voicemailNotificationChannel.enableLights(true)
        voicemailNotificationChannel.lightColor = Color.BLUE
        voicemailNotificationChannel.setShowBadge(true)
        voicemailNotificationChannel.setSound(soundUriForUser, null)
        voicemailNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannels.add(voicemailNotificationChannel)

        // All five channels are registered in one call; registering an ID that already exists
        // updates it rather than duplicating it.
        notificationManager.createNotificationChannels(notificationChannels)
    }

    /**
     * channelId is used only on Android 8 and later; a null intent leaves the notification without
     * a content intent.
     */
    fun buildNotification(title: String, body: String, intent: PendingIntent? = null, channelId: String,
                          smallIcon: Int, autoCancel: Boolean = false): Notification.Builder {

        // The channel-less constructor is the only one available below Android 8.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId) else Notification.Builder(context)
        builder.setSmallIcon(smallIcon)
        builder.setColor(Color.WHITE)

        if (intent != null) {
            builder.setContentIntent(intent)
        }

        // Auto-cancel and the timeout need Android 8, so on older releases autoCancel true falls
        // to the plain branch and the notification is neither auto-cancelled nor timed out.
        if (autoCancel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))

            // Create a timeout (20 sec) for the notification
            // After the specified timeout has elapsed, the notification will be
            // canceled and no longer visible to the user.

            builder.setAutoCancel(true)
                .setOngoing(false)
                .setTimeoutAfter(20000)

        } else {
            // Both branches set the same title, text and expandable big-text style; only the
            // cancellation behaviour differs.
            builder.setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
        }

        return builder
    }

    /**
     * Posting again with the same id replaces the earlier notification; returning this lets calls
     * be chained.
     */
    fun notify(notificationBuilder: Notification.Builder, id: Int): NotificationHelper {
        notificationManager.notify(id, notificationBuilder.build())
        return this
    }

    companion object
}
