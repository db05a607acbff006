/*
 * Drives the call screen under Robolectric against a local fake PBX server. Setup scripts the
 * server's replies, stores an expired token, starts the SIP service and places a call to 1002,
 * then opens the activity that the service launched, bound to that same running service. Each test
 * clicks views and then checks which request reached the PBX next, or what the screen shows. The
 * server keeps one queue of recorded requests per test, and each takeRequest consumes one, so the
 * assertions must follow the order in which the screen sent them. settle and nextOperation pump
 * every looper so that work crossing threads finishes before a check.
 */
package org.pjsip.pjsip.call.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsip.SipService;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiHelper;
import app.api.PbxClientTest;
import app.api.WebSocketManager;
import app.pbx.User;
import app.pjsip.adapters.UsersAdapter;
import app.sip.CallRequest;
import app.sip.SipActions;
import app.sip.SipCall;
import io.flutter.util.PathUtils;
import pbx.PbxServer;
import se.zalvanix.communicativ.R;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh fake PBX is built for each test and closed in close().
     */
    private PbxServer server;
    private ServiceController<SipService> service;
    /**
     * Kept so that a test can recreate the activity; after recreate, activity must be read again
     * from the controller.
     */
    private ActivityController<CallActivity> controller;
    private CallActivity activity;

    /** The PBX's view of SIP call 0: local channel ch-1, held or not. */
    private static String calls(boolean hold) {
        // calls(true) adds "hold":true to c1 and leaves the rest unchanged; the events test sends
        // that variant to flip the shown call onto hold.
        return "{\"calls\":{\"c1\":{" + (hold ? "\"hold\":true," : "")
                + "\"local\":[{\"id\":\"ch-1\",\"state\":\"6\",\"pjsip_callid\":\"0\",\"pbx_account_id\":\"11\"}],"
                + "\"remote\":[{\"number\":\"1002\",\"name\":\"Bert\"}]}}}";
    }

    @Before
    public void placeCallAndOpenScreen() throws Exception {
        server = new PbxServer();
        // The three GET answers feed the call state and the two transfer lists, which the screen
        // loads when it opens.
        server.answer("GET", "/user/calls", 200, "application/json", calls(false));
        server.answer("GET", "/company/users", 200, "application/json",
                "[{\"id\":2,\"name\":\"Bo\",\"surname\":\"Ek\",\"extension\":\"202\",\"status\":1},{\"id\":1,\"name\":\"Anna\",\"surname\":\"Berg\",\"extension\":\"201\",\"status\":0}]");
        server.answer("GET", "/company/queues", 200, "application/json",
                "[{\"id\":4,\"name\":\"Support\",\"pbx_queue_number\":\"300\",\"member_total\":5,\"member_available\":2}]");
        String[] posts = {"/channel/ch-1/hold", "/channel/ch-1/record", "/channel/ch-1/dtmf", "/channel/ch-1/transfer",
                "/channel/ch-1/atxfer", "/channel/ch-1/atxfer/transfer", "/channel/ch-1/waiton/2"};
        // Every channel operation the tests trigger gets a 200 reply with an empty JSON object, so
        // the screen sees each one succeed.
        for (String path : posts) server.answer("POST", path, 200, "application/json", "{}");
        // The screen reads its tokens from this preferences file, under keys with the "flutter."
        // prefix.
        SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // A stale token that the screen refreshes before its lists and its events socket use it.
        prefs.edit().putString("flutter.auth_token_key", "t1").putString("flutter.refresh_token_key", "r1")
                .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() - 1000L).commit();
        // The refresh answers with t2 but only after half a second, so anything that needs the new
        // token has to wait for this reply.
        server.answer("POST", "/oauth2/refresh-token", 200, "application/json", "{\"access_token\":\"t2\",\"expires_in\":3600}")
                .setHeadersDelay(500, TimeUnit.MILLISECONDS);
        // Cached instances from an earlier test are dropped, so that the helper and socket manager
        // are built fresh against this test's server and token.
        PbxClientTest.resetSingleton(ApiHelper.class);
        PbxClientTest.resetSingleton(WebSocketManager.class);

        // The service is created first, then sent start-sip with the account (start id 1), then
        // place-call to 1002 (start id 2), with a settle after each so every step finishes before
        // the next.
        service = Robolectric.buildService(SipService.class).create();
        settle();
        service.withIntent(new Intent(app, SipService.class).setAction(SipActions.actionStartSip)
                .putExtra(SipActions.extraCallRequest, new CallRequest("1001", "secret", "pbx.example", 5060, "udp"))).startCommand(0, 1);
        settle();
        service.withIntent(new Intent(app, SipService.class).setAction(SipActions.actionPlaceCall)
                .putExtra(SipActions.extraNumber, "1002")).startCommand(0, 2);
        settle();

        // The host binds the screen to the running service.
        Intent opened = shadowOf(app).getNextStartedActivity();
        // A bind to SipService now yields the running service's own binder, so the screen controls
        // the call placed above rather than a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), service.get().onBind(null));
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(CallActivity.class, opened).setup();
        activity = controller.get();
        // The refresh is the first request the PBX sees, and the three list GETs follow it, which
        // shows that the lists waited for the new token.
        assertEquals("/oauth2/refresh-token", server.takeRequest().getPath());
        for (int i = 0; i < 3; i++) assertEquals("GET", server.takeRequest().getMethod());
        settle();
    }

    @After
    public void close() throws Exception {
        activity.finish();
        server.close();
        if (Endpoint.instance() != null) Endpoint.instance().libDestroy();
    }

    /**
     * Six rounds of idling every looper and sleeping 20 ms, about 120 ms in all, let work that
     * hops between a background thread and a looper complete.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            Thread.sleep(20);
        }
    }

    /** The next channel operation that reached the PBX, skipping the list refreshes. */
    private RecordedRequest nextOperation() throws InterruptedException {
        // Tries up to ten rounds. It returns the first non-GET request, or null when takeRequest
        // gives null; ten GETs in a row also end in null.
        for (int i = 0; i < 10; i++) {
            settle();
            RecordedRequest request = server.takeRequest();
            if (request == null || !request.getMethod().equals("GET")) return request;
        }
        return null;
    }

    /**
     * The click is followed by a settle, so the request or view change it causes has happened
     * before the caller asserts.
     */
    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    private SipCall shownCall() {
        ListView list = activity.findViewById(R.id.call_list_view);
        // Row 0 is the first call in the list, which is the call placed in setup.
        return (SipCall) list.getAdapter().getItem(0);
    }

    @Test
    public void placedCallIsListedAndButtonsReachThePbxOnItsChannel() throws Exception {
        // The status line shows the registration that followed start-sip.
        assertEquals("Registered", ((TextView) activity.findViewById(R.id.call_status_text)).getText().toString());
        ListView list = activity.findViewById(R.id.call_list_view);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row title is the dialed number.
        assertEquals("1002", ((TextView) row.findViewById(R.id.callItemTitle)).getText().toString());

        click(R.id.call_hold_button);
        // Hold and record each post once, on the channel ch-1 that the PBX tied to SIP call 0.
        assertEquals("POST /channel/ch-1/hold", line(nextOperation()));
        click(R.id.call_record_button);
        assertEquals("POST /channel/ch-1/record", line(nextOperation()));

        click(R.id.call_dialpad_button);
        // The dial pad is found by its fragment tag; the recreate test relies on the same tag.
        Fragment dialPad = activity.getSupportFragmentManager().findFragmentByTag("dialpad");
        dialPad.requireView().findViewById(R.id.dial_button_5).performClick();
        RecordedRequest digit = nextOperation();
        assertEquals("POST /channel/ch-1/dtmf", line(digit));
        // The pressed key is sent as a JSON body; readUtf8 consumes the body, so it can be read
        // only once.
        assertEquals("{\"digit\":\"5\"}", digit.getBody().readUtf8());

        click(R.id.call_speaker_button);
        // The speaker button's own label reports the new state.
        assertEquals("Speaker on", ((TextView) activity.findViewById(R.id.call_speaker_button)).getText().toString());
    }

    @Test
    public void transferPagesListUsersAndQueuesAndTransferOnTheCallsChannel() throws Exception {
        click(R.id.call_transfer_button);
        // The transfer dialog holds two child pages: users at index 0 and queues at index 1.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("transfer");
        List<Fragment> pages = dialog.getChildFragmentManager().getFragments();
        ListView users = pages.get(0).requireView().findViewById(R.id.transfer_users_list_view);
        assertEquals(2, users.getAdapter().getCount());
        View anna = users.getAdapter().getView(0, null, users);
        // Row 0 is Anna although the server sent Bo first, so the users list is reordered before
        // it is shown.
        assertEquals("Anna Berg", ((TextView) anna.findViewById(R.id.user_item_name_text_view)).getText().toString());
        // A row's action buttons stay hidden until the row is clicked.
        assertEquals(View.GONE, anna.findViewById(R.id.user_item_buttons_layout).getVisibility());

        shadowOf(users).performItemClick(0);
        settle();
        anna = users.getAdapter().getView(0, null, users);
        assertEquals(View.VISIBLE, anna.findViewById(R.id.user_item_buttons_layout).getVisibility());
        anna.findViewById(R.id.user_item_direct_button).performClick();
        RecordedRequest direct = nextOperation();
        assertEquals("POST /channel/ch-1/transfer", line(direct));
        // A direct transfer sends the user's extension, 201 for Anna, as exten.
        assertEquals("{\"exten\":\"201\"}", direct.getBody().readUtf8());

        anna.findViewById(R.id.user_item_attended_button).performClick();
        assertEquals("POST /channel/ch-1/atxfer", line(nextOperation()));
        // Starting an attended transfer shows the attended panel on the call screen itself, not in
        // the dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_attended_layout).getVisibility());
        click(R.id.call_transfer_confirm_button);
        assertEquals("POST /channel/ch-1/atxfer/transfer", line(nextOperation()));
        settle();
        // Confirming completes the attended transfer and hides the panel again.
        assertEquals(View.GONE, activity.findViewById(R.id.call_attended_layout).getVisibility());

        users.getAdapter().getView(1, null, users).findViewById(R.id.user_item_wait_button).performClick();
        // Wait-on uses Bo's user id 2 in the path, not his extension 202.
        assertEquals("POST /channel/ch-1/waiton/2", line(nextOperation()));

        shadowOf(users).performItemClick(0);
        settle();
        // A second click on the open row closes its buttons again.
        assertEquals(View.GONE, users.getAdapter().getView(0, null, users).findViewById(R.id.user_item_buttons_layout).getVisibility());

        ListView queues = pages.get(1).requireView().findViewById(R.id.transfer_queues_list_view);
        View support = queues.getAdapter().getView(0, null, queues);
        // The members label is member_available / member_total, here 2 of 5.
        assertEquals("2 / 5", ((TextView) support.findViewById(R.id.queue_item_members_available)).getText().toString());
        shadowOf(queues).performItemClick(0);
        settle();
        support = queues.getAdapter().getView(0, null, queues);
        assertEquals(View.VISIBLE, support.findViewById(R.id.queue_item_direct_cardView).getVisibility());
        support.findViewById(R.id.queue_item_direct_button).performClick();
        RecordedRequest queue = nextOperation();
        assertEquals("POST /channel/ch-1/transfer", line(queue));
        // A queue transfer sends pbx_queue_number 300 as the exten.
        assertEquals("{\"exten\":\"300\"}", queue.getBody().readUtf8());
    }

    @Test
    public void openTransferAndDialPadComeBackWorkingWhenTheScreenIsRecreated() throws Exception {
        click(R.id.call_transfer_button);
        click(R.id.call_dialpad_button);
        // Both fragments are open when the activity is destroyed and rebuilt.
        controller.recreate();
        activity = controller.get();
        settle();
        // The restored dial pad is found again by its tag and still posts to channel ch-1, so it
        // is wired to the new activity.
        Fragment dialPad = activity.getSupportFragmentManager().findFragmentByTag("dialpad");
        dialPad.requireView().findViewById(R.id.dial_button_5).performClick();
        assertEquals("POST /channel/ch-1/dtmf", line(nextOperation()));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("transfer");
        ListView queues = dialog.getChildFragmentManager().getFragments().get(1).requireView().findViewById(R.id.transfer_queues_list_view);
        shadowOf(queues).performItemClick(0);
        settle();
        queues.getAdapter().getView(0, null, queues).findViewById(R.id.queue_item_direct_button).performClick();
        // The restored transfer dialog still posts on the call's channel.
        assertEquals("POST /channel/ch-1/transfer", line(nextOperation()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usersWithoutAFirstNameOrWithABrokenCachedAvatarGetATextAvatar() throws Exception {
        // The file is named for avatar id 9 in the app's data directory, which matches user 4's
        // pbx_avatar_id.
        File avatar = new File(PathUtils.getDataDirectory(app), "unified-app-file-user-avatar-9.png");
        // Only the four bytes of the PNG signature are written, with no image data, so decoding
        // this cached avatar fails.
        Files.write(avatar.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        List<User> users = new ArrayList<>(List.of(new User(new JSONObject("{\"id\":3,\"name\":\"\",\"surname\":\"Lund\"}")),
                new User(new JSONObject("{\"id\":4,\"name\":\"Cid\",\"pbx_avatar_id\":\"9\"}"))));
        ListView list = new ListView(activity);
        UsersAdapter adapter = new UsersAdapter(activity, users, activity);
        TextView noName = adapter.getView(0, null, list).findViewById(R.id.user_item_text_avatar);
        // With an empty first name, the text avatar is empty rather than using the surname's
        // initial.
        assertEquals("", noName.getText().toString());
        View broken = adapter.getView(1, null, list);
        assertEquals(View.GONE, broken.findViewById(R.id.user_item_avatar).getVisibility());
        // The broken image is hidden, and the first letter of "Cid" is shown in its place.
        assertEquals("C", ((TextView) broken.findViewById(R.id.user_item_text_avatar)).getText().toString());
    }

    @Test
    public void answerAndHangUpGoThroughTheServiceAndOnlyJoinedCallsReachThePbx() throws Exception {
        // A second, incoming call from 1005 arrives alongside the placed call.
        Endpoint.instance().incomingCall("sip:1001@pbx.example", "<sip:1005@pbx.example>");
        settle();
        click(R.id.call_answer_button);
        ListView list = activity.findViewById(R.id.call_list_view);
        // The answered call is row 1, after the placed call in row 0.
        SipCall answered = (SipCall) list.getAdapter().getItem(1);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, answered.getInviteState());
        assertTrue(answered.isAnswered());

        // The PBX knows only line 0, so the answered call has no channel and its hold reaches nothing.
        shadowOf(list).performItemClick(1);
        click(R.id.call_hold_button);
        // The server has recorded no request for the hold.
        assertEquals(0, server.requestCount());

        click(R.id.call_hangup_button);
        // The first hang-up removes one call but leaves the screen open while a call remains.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        click(R.id.call_hangup_button);
        // Hanging up the last call finishes the screen and takes the service out of the
        // foreground.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void pbxEventsUpdateTheScreenOnceSignedInWithTheRefreshedToken() throws Exception {
        // The events socket's first frame signs in with t2, the refreshed token, not the stale t1.
        assertEquals("[\"[\\\"authenticate\\\",{\\\"authorization\\\":\\\"Bearer t2\\\"}]\"]", server.takeFrame());
        assertEquals(false, shownCall().isOnHold());
        // The event is the array ["usercalls", calls(true)]; it is sent as a string inside a JSON
        // array, prefixed with "a".
        String inner = new JSONArray().put("usercalls").put(new JSONObject(calls(true))).toString();
        server.send("a" + new JSONArray().put(inner));
        // Polls for up to 50 settles, about six seconds, until the shown call reports hold.
        for (int i = 0; i < 50 && !shownCall().isOnHold(); i++) settle();
        assertTrue(shownCall().isOnHold());
    }

    private static String line(RecordedRequest request) {
        // For example "POST /channel/ch-1/hold", which matches the strings the tests compare
        // against.
        return request.getMethod() + " " + request.getPath();
    }
}
