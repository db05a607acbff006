/*
 * Drives SipService under Robolectric through its action intents and records what it reports to a
 * Screen listener. It checks that record together with the Endpoint state, the foreground
 * notification, started activities, ringtone, vibration, audio routing and reactions to network
 * changes. Each test builds the service, pumps the loopers with settle so that work queued on the
 * service's thread and the main thread runs, then sends commands through the ServiceController.
 * After each test the Endpoint library is destroyed, so the next test starts with no engine.
 */
package org.pjsip.pjsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsip.call.view.CallActivity;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.sip.CallListener;
import app.sip.CallRequest;
import app.sip.SipActions;
import app.sip.SipCall;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screen screen = new Screen();
    private ServiceController<SipService> controller;

    /**
     * Turns each callback into a short string, so a whole sequence of events can be compared as
     * one list.
     */
    static final class Screen implements CallListener.Screen {
        final List<String> events = new ArrayList<>();

        public void onCallAdded(int callId, String number) { events.add("added " + number); }
        public void onRegistrationChanged(int state) { events.add("registration " + state); }
        public void onEngineStateChanged(boolean started) { events.add("engine " + started); }
        /**
         * values()[state] maps the int back to its enum constant, so the int has to be a valid
         * ordinal.
         */
        public void onCallStateChanged(int state) { events.add("call " + pjsip_inv_state.values()[state]); }
        public void onSpeakerChanged(boolean speakerOn) { events.add("speaker " + speakerOn); }
    }

    /** Runs what the service's thread and the main thread have queued, until both are idle. */
    static void settle() {
        // Several passes let work that one looper posts to another while idling also run to the
        // end.
        for (int i = 0; i < 6; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), SipService.class).setAction(action);
    }

    private SipService start(String password) {
        // create runs onCreate; settle lets what it queued finish before the listener is attached.
        controller = Robolectric.buildService(SipService.class).create();
        settle();
        // The screen is attached before the start command so the engine and registration events
        // are captured.
        controller.get().getListener().setScreen(screen);
        Intent start = action(SipActions.actionStartSip)
                .putExtra(SipActions.extraCallRequest, new CallRequest("1001", password, "pbx.example", 5061, "tls"));
        // Flags 0 and start id 1; command below uses start id 2.
        controller.withIntent(start).startCommand(0, 1);
        settle();
        return controller.get();
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
        settle();
    }

    @After
    public void stopEngine() {
        // The instance is null when the engine was never started, as in the test without a request
        // or stored account.
        Endpoint endpoint = Endpoint.instance();
        if (endpoint != null) endpoint.libDestroy();
    }

    @Test
    public void startWithRequestRegistersAndStopEndsTheEngine() {
        SipService service = start("secret");
        // A successful start leaves the library running, reports engine true first and
        // registration state 1 last.
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, Endpoint.instance().libGetState());
        assertEquals("engine true", screen.events.get(0));
        assertEquals("registration 1", screen.events.get(screen.events.size() - 1));

        screen.events.clear();
        // actionNotifyState repeats the current registration state and reports nothing else.
        command(action(SipActions.actionNotifyState));
        assertEquals(List.of("registration 1"), screen.events);

        // actionStop makes the service stop itself; destroying it afterwards reports engine false
        // and leaves its call list null.
        command(action(SipActions.actionStop));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        settle();
        assertTrue(screen.events.contains("engine false"));
        assertNull(service.getCalls());
    }

    @Test
    public void refusedRegistrationRetriesTwiceThenStops() {
        // An empty password is refused. The expected events are three failures with state 0, one
        // for the first try and one for each of two retries, followed by -1 when the service gives
        // up and stops itself.
        SipService service = start("");
        assertEquals(List.of("engine true", "registration 0", "registration 0", "registration 0", "registration -1"), screen.events);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithoutRequestOrStoredAccountStops() {
        controller = Robolectric.buildService(SipService.class).create();
        settle();
        // There is no call request in the intent and no account in prefs, so the service stops
        // without ever creating an Endpoint.
        command(action(SipActions.actionStartSip));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(Endpoint.instance());
    }

    @Test
    public void storedAccountIsUsedWhenTheIntentHasNone() throws Exception {
        // The keys follow the Flutter shared_preferences naming, and the port is stored as a long.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.sip_username", "1001").putString("flutter.sip_password", "secret")
                .putString("flutter.sip_host", "pbx.example").putLong("flutter.sip_port", 5060L)
                .putString("flutter.sip_transport", "udp").commit();
        controller = Robolectric.buildService(SipService.class).create();
        settle();
        controller.get().getListener().setScreen(screen);
        command(action(SipActions.actionStartSip));
        assertEquals("registration 1", screen.events.get(screen.events.size() - 1));
        // Reads the endpoint's transports list and the service's transportId by reflection to
        // confirm the transport came from the stored udp setting.
        List<?> transports = (List<?>) field(Endpoint.instance(), "transports");
        assertEquals(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transports.get((Integer) field(controller.get(), "transportId")));
    }

    @Test
    public void placeCallAddsCallPostsNotificationAndOpensCallScreen() {
        SipService service = start("secret");
        // Dials 1002 on account 7; the new call is expected in CALLING state with 1002 as its
        // remote number.
        command(action(SipActions.actionPlaceCall).putExtra(SipActions.extraNumber, "1002").putExtra(SipActions.extraAccountId, "7"));

        SipCall call = service.getCalls().get(0);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CALLING, call.getInviteState());
        assertEquals("1002", call.getCallInfo().getRemoteNumber());
        assertTrue(screen.events.contains("added 1002"));
        // Placing a call brings the service to the foreground with a notification and starts
        // CallActivity.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incomingCallRingsWithRingtoneAndEndCallStopsIt() throws Exception {
        SipService service = start("secret");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Normal ringer mode with ring volume 5 and vibrate-when-ringing left unset, so the
        // ringtone is expected to play and the vibrator to stay off.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The device's default ringtone, as the media host would have it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The remote display name and the number 1003 are both taken from the quoted name and URI
        // of the caller string.
        Endpoint.instance().incomingCall("sip:1001@pbx.example", "\"Alice\" <sip:1003@pbx.example>");
        settle();

        SipCall call = service.getCalls().get(0);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_INCOMING, call.getInviteState());
        assertEquals("Alice", call.getCallInfo().getRemoteName());
        assertTrue(screen.events.contains("added 1003"));
        // The playing Ringtone is read from the service's private field, since nothing else
        // exposes it.
        Ringtone ringtone = (Ringtone) field(service, "ringtone");
        assertTrue(ringtone.isPlaying());
        assertFalse(vibrator().isVibrating());
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // endCallAndStop silences the ringtone.
        service.endCallAndStop();
        assertFalse(ringtone.isPlaying());
    }

    @Test
    public void incomingCallVibratesBySettingOrRingerMode() {
        SipService service = start("secret");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With vibrate-when-ringing on, an incoming call vibrates even in normal ringer mode.
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        Endpoint.instance().incomingCall("sip:1001@pbx.example", "<sip:1003@pbx.example>");
        settle();
        assertTrue(vibrator().isVibrating());
        service.endCallAndStop();
        assertFalse(vibrator().isVibrating());

        service.getCalls().get(0).hangup(new org.pjsip.pjsua2.CallOpParam(true));
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
        // With the setting off, vibrate ringer mode alone is enough to make the second incoming
        // call vibrate.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Endpoint.instance().incomingCall("sip:1001@pbx.example", "<sip:1004@pbx.example>");
        settle();
        assertTrue(vibrator().isVibrating());
    }

    @Test
    public void toggleSpeakerFlipsSpeakerAndMode() {
        start("secret");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each toggle flips the speakerphone and switches the audio mode: speaker on goes with
        // MODE_NORMAL and speaker off with MODE_IN_COMMUNICATION.
        command(action(SipActions.actionToggleSpeaker));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        command(action(SipActions.actionToggleSpeaker));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(screen.events.containsAll(List.of("speaker true", "speaker false")));
    }

    @Test
    public void networkChangeReregistersAndLeavingWifiStopsTheEngine() {
        // Set before start so the service sees Wi-Fi from the moment it begins.
        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        start("secret");
        screen.events.clear();
        // A connectivity broadcast while still on Wi-Fi only registers again, reporting state 1
        // and nothing else.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(List.of("registration 1"), screen.events);

        // Moving the active network to cellular makes the next broadcast stop the engine.
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue(screen.events.contains("engine false"));
    }

    private void setTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // Attaches the new capabilities to whichever network is currently active in the shadow
        // ConnectivityManager.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass would not be found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
