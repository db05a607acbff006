/*
 * Feeds data-only push messages straight into the messaging service's onMessageReceived and reads
 * back what it posted or started. Each action maps to one notification id: profile 104, voicemail
 * 107, missed call 108, incoming call 106, and a chat id chosen per sender. Notifications are
 * checked through their text, channel, icon and the intent that opens MainActivity. Unknown or
 * incomplete messages must post nothing, and the voip action starts SipService only when the
 * softphone flag in the preferences file is set.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsip.SipService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sip.SipActions;
import se.zalvanix.communicativ.R;

@RunWith(RobolectricTestRunner.class)
public class UnifiedFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UnifiedFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void createService() {
        // The service is created once per test, before any message is pushed to it.
        service = Robolectric.buildService(UnifiedFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // The arguments alternate key, value; an odd count throws when the last key has no value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted(int id) {
        // Returns null when nothing is posted under that id.
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static int selected(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Fails the test unless the notification opens MainActivity, then returns the
        // NotificationSelected extra, or -1 when it is absent.
        return intent.getIntExtra("NotificationSelected", -1);
    }

    @Test
    public void chatMessageIsNotifiedPerSenderAndOpensMainActivity() {
        push("action", "incomingcall", "remote_name", "Alice");
        push("action", "ChatMessageCreate", "pbx_user_id", "7", "name", "Bob", "message", "Hi there", "pbx_chat_room_id", "3");
        push("action", "ChatMessageCreate", "pbx_user_id", "1", "name", "Eva", "message", "Hello", "pbx_chat_room_id", "5");
        // The incoming call sits under 106 and shows the caller's name.
        assertEquals("Alice", text(posted(106)));
        // Each chat sender gets its own notification id: user 1's is 110 and user 7's is 116, so
        // Bob's chat is not replaced by Eva's.
        assertEquals("5", shadowOf(posted(110).contentIntent).getSavedIntent().getStringExtra("pbx_chat_room_id"));
        Notification chat = posted(116);
        assertEquals("Bob", title(chat));
        assertEquals("Hi there", text(chat));
        assertEquals("se.zalvanix.weblinkunified.chat_channel", chat.getChannelId());
        assertEquals(R.drawable.ic_chat_black_24dp, chat.getSmallIcon().getResId());
        // Opening a chat notification selects 105, while the notification itself is posted under
        // the sender's id.
        assertEquals(105, selected(chat));
        assertEquals("3", shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("pbx_chat_room_id"));
        // The chat channel is one of five notification channels that exist after these pushes.
        assertEquals(5, notifications.getNotificationChannels().size());
    }

    @Test
    public void callsMissedCallsAndVoicemailsCarryTheirTexts() {
        push("action", "incomingcall", "remote_name", "Alice", "remote_number", "1003");
        Notification call = posted(106);
        assertEquals(app.getString(R.string.notification_action_incoming_call_title), title(call));
        assertEquals("Alice", text(call));
        assertEquals(106, selected(call));
        // The call notification clears itself when tapped and times out after 20000 ms, or 20
        // seconds.
        assertTrue((call.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(20000, call.getTimeoutAfter());

        // The action matches regardless of case, and a remote name of "UNKNOWN caller" gives way
        // to the number 1004.
        push("action", "INCOMINGCALL", "remote_name", "UNKNOWN caller", "remote_number", "1004");
        assertEquals("1004", text(posted(106)));
        push("action", "incomingcall");
        // With neither a name nor a number, the text is the unknown string.
        assertEquals(app.getString(R.string.unknown), text(posted(106)));

        push("action", "missed", "body", "Missed call from 1005");
        Notification missed = posted(108);
        assertEquals("Missed call from 1005", text(missed));
        assertEquals("se.zalvanix.weblinkunified.missed_call_channel", missed.getChannelId());
        assertEquals(108, selected(missed));

        push("action", "messagewaiting", "callerid", "\"Alice\" <1003>");
        Notification voicemail = posted(107);
        // A quoted name with the number in angle brackets becomes "Alice (1003)".
        assertEquals("Alice (1003)", text(voicemail));
        assertEquals(107, selected(voicemail));
    }

    @Test
    public void profileKeysGiveTheirLabelInOrder() {
        push("action", "profilechanged", "name", "Office", "default_pbx_profile_id", "1", "force_pbx_profile_id", "2");
        // The text is the profile name, " • ", then a type label. A forced id outranks the default
        // id.
        assertEquals("Office • " + app.getString(R.string.profile_notification_type_forced), text(posted(104)));
        push("action", "profilechanged", "name", "Away", "schedule_pbx_profile_id", "3", "override_default_pbx_profile_id", "4");
        // A schedule id outranks an override-default id and gives the calendar label.
        assertEquals("Away • " + app.getString(R.string.profile_notification_type_calendar), text(posted(104)));
        push("action", "profilechanged", "override_default_pbx_profile_id", "4");
        // With no name, the unknown string stands in front of the override label.
        assertEquals(app.getString(R.string.unknown) + " • " + app.getString(R.string.profile_notification_type_override), text(posted(104)));
        push("action", "profilechanged", "name", "Home", "default_pbx_profile_id", "1", "type", "override");
        // An explicit type key selects the label even when a default id is present.
        assertEquals("Home • " + app.getString(R.string.profile_notification_type_override), text(posted(104)));
        push("action", "profilechanged", "name", "Home", "default_pbx_profile_id", "1", "type", "default");
        assertEquals("Home • " + app.getString(R.string.profile_notification_type_default), text(posted(104)));
        assertEquals(104, selected(posted(104)));
    }

    @Test
    public void messagesWithoutAKnownActionPostNothing() {
        push();
        push("name", "Bob");
        push("action", "somethingelse", "name", "Bob");
        push("action", "profilechanged", "name", "Nobody");
        // An empty message, a message without an action, an unknown action, and a profile change
        // without any profile key all post nothing.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void voipStartsSipServiceOnlyWhenTheSoftphoneIsOn() {
        push("action", "voip");
        // With the softphone flag unset, a voip push starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.softphone_enabled", true).commit();
        // The flag is set in the same preferences file, and the mixed-case action still matches.
        push("action", "VoIP");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());
        assertEquals(SipActions.actionStartSip, started.getAction());
    }

    @Test
    public void manifestRegistersTheServiceForMessagingEvents() {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Exactly one service in this package answers the messaging event intent.
        assertEquals(1, found.size());
        assertEquals(UnifiedFirebaseMessagingService.class.getName(), found.get(0).serviceInfo.name);
    }
}
