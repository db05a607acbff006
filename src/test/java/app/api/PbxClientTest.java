/*
 * Runs ApiHelper, UnifiedApiClient and the call, contact and queue managers against a local
 * PbxServer under Robolectric, with tokens held in the Flutter shared preferences file. Before
 * each test, ApiHelper's static instance is cleared. Each test then scripts the server's answers
 * by method and path, drives the client, and reads back the recorded requests in arrival order
 * with takeRequest. The cases cover refreshing a token before a call, failures returned as the
 * string ERROR, building JSON bodies, parsing and ordering lists, the path and body of the channel
 * operations, and delivery of results to a ClientCallback.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pbx.CallInfo;
import app.pbx.Contact;
import app.pbx.Queue;
import app.pbx.User;
import pbx.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class PbxClientTest {
    /**
     * One call, c1, with two local channels. The assertions read the local id, state and line
     * index from ch-2 (state 6, pjsip_callid 3) and not from ch-1. WebSocketManagerTest pushes the
     * same text as an event.
     */
    static final String CALLS = "{\"calls\":{\"c1\":{\"pbx_user_id\":7,\"direction\":\"IN\",\"hold\":true,"
            + "\"recording\":{\"id\":\"rec-1\"},\"atxfer\":{\"extension_called\":\"205\"},"
            + "\"local\":[{\"id\":\"ch-1\",\"state\":\"4\",\"pjsip_callid\":\"1\",\"pbx_account_id\":\"11\"},"
            + "{\"id\":\"ch-2\",\"state\":\"6\",\"pjsip_callid\":\"3\",\"pbx_account_id\":\"12\"}],"
            + "\"remote\":[{\"number\":\"0701234\",\"name\":\"Alice\",\"pbx_contact_id\":\"9\"}]}}}";

    private PbxServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new PbxServer();
        // The file name and the flutter. key prefix follow how the Flutter shared_preferences
        // plugin stores values on Android, so the client reads what the Flutter side wrote.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Runs before any test code can build a helper, so helper() below cannot return an
        // instance left over from an earlier test.
        resetSingleton(ApiHelper.class);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** The helper is made once a process; each test starts a process of its own. */
    public static void resetSingleton(Class<?> type) throws Exception {
        // Works for any class with a static field named instance; a null target is what lets
        // Field.set write a static field.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void freshToken(String token) {
        // The token expires 3,600,000 ms (one hour) from now, so tests that use it send it without
        // a refresh; the near-expiry test stores only 600,000 ms and does see a refresh.
        prefs.edit().putString("flutter.auth_token_key", token)
                .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + 3_600_000L).commit();
    }

    private ApiHelper helper() {
        return ApiHelper.Factory.create(RuntimeEnvironment.getApplication(), "api.service.example", prefs);
    }

    @Test
    public void staleTokenIsRefreshedStoredAndUsedForTheCall() throws Exception {
        // Only a refresh token is stored and no access token, so the first request has to go to
        // /oauth2/refresh-token.
        prefs.edit().putString("flutter.refresh_token_key", "r1").commit();
        server.answer("POST", "/oauth2/refresh-token", 200, "application/json", "{\"access_token\":\"t2\",\"expires_in\":3600}");
        server.answer("GET", "/user/calls", 200, "application/json", CALLS);

        ApiHelper helper = helper();
        assertTrue(helper.isConnected());
        List<CallInfo> calls = helper.getCalls();

        // Requests are taken in arrival order: the refresh first, then the calls request that uses
        // the new token.
        RecordedRequest refresh = server.takeRequest();
        assertEquals("/oauth2/refresh-token", refresh.getPath());
        // The refresh carries no Authorization header; its JSON body holds the grant type, the
        // client id and the stored refresh token r1.
        assertNull(refresh.getHeader("Authorization"));
        assertEquals("{\"grant_type\":\"refresh_token\",\"client_id\":\"YOUR_CLIENT_ID\",\"refresh_token\":\"r1\"}", refresh.getBody().readUtf8());
        assertEquals("Bearer t2", server.takeRequest().getHeader("Authorization"));
        assertEquals("t2", prefs.getString("flutter.auth_token_key", null));
        long expires = prefs.getLong("flutter.oauth_token_expires_at", 0);
        // The expected expiry is now plus expires_in of 3600 s, which is 3,600,000 ms; the
        // one-minute tolerance covers the time between the refresh and this check.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 3_600_000L) < 60_000L);

        CallInfo call = calls.get(0);
        assertEquals("c1", call.getCallId());
        // Of the two local channels the helper reports ch-2, and the line index 3 is ch-2's
        // pjsip_callid.
        assertEquals("ch-2", call.getLocalId());
        assertEquals("6", call.getLocalState());
        assertEquals(3, call.getLineIndex());
        // hold true, a recording object and an atxfer object each turn on one flag; their ids come
        // from recording.id and atxfer.extension_called.
        assertTrue(call.isOnHold() && call.isRecorded() && call.isTransferred());
        assertEquals("rec-1", call.getRecordingId());
        assertEquals("205", call.getTransferExtension());
        assertEquals("Alice", call.getRemoteNamesText());
        assertEquals("0701234", call.getRemoteNumbersText());
        // Contact ids come from each remote's pbx_contact_id.
        assertEquals(List.of("9"), call.getRemoteContactIds());
    }

    @Test
    public void failuresComeBackAsError() throws Exception {
        freshToken("t1");
        // Built directly rather than through the helper factory, so the raw string each request
        // returns can be checked.
        UnifiedApiClient client = new UnifiedApiClient(RuntimeEnvironment.getApplication(), "api.service.example", prefs);
        server.answer("GET", "/ok", 200, "application/json", "{\"x\":1}");
        server.answer("GET", "/fail", 500, "application/json", "{}");
        server.answer("GET", "/moved", 302, "application/json", "{}");
        server.answer("GET", "/image", 200, "image/png", "png");
        assertEquals("{\"x\":1}", client.get("/ok", null));
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"));
        // A 500 status, a 302 redirect and a non-JSON content type each come back as the string
        // ERROR rather than as an exception.
        assertEquals("ERROR", client.get("/fail", null));
        assertEquals("ERROR", client.get("/moved", null));
        assertEquals("ERROR", client.get("/image", null));
        // Once the server is closed the request cannot connect, and that also returns ERROR.
        server.close();
        assertEquals("ERROR", client.get("/ok", null));
    }

    @Test
    public void tokenNearExpiryIsRefreshedAndAFailedRefreshSendsNothing() throws Exception {
        // The token still has ten minutes (600,000 ms) left, yet the helper refreshes before
        // sending, so a token this close to expiry counts as stale.
        prefs.edit().putString("flutter.auth_token_key", "t1")
                .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + 600_000L).commit();
        server.answer("POST", "/oauth2/refresh-token", 401, "application/json", "{}");
        // sendDigit returns nothing, so the request log is the only place its effect can be seen.
        helper().sendDigit("ch-1", "5");
        assertEquals("/oauth2/refresh-token", server.takeRequest().getPath());
        // The second helper still finds the old token and tries to refresh again; after that
        // refresh fails, toggleHold reports false.
        assertFalse(helper().toggleHold(true, "ch-1"));
        assertEquals("/oauth2/refresh-token", server.takeRequest().getPath());
        // With both refresh requests taken, a count of 0 is the check that neither the DTMF
        // request nor the hold request reached the server.
        assertEquals(0, server.requestCount());
    }

    @Test
    public void bodiesJoinPairsWithNullAndArrayValuesUnquoted() throws Exception {
        freshToken("t1");
        UnifiedApiClient client = new UnifiedApiClient(RuntimeEnvironment.getApplication(), "api.service.example", prefs);
        // a has a null value, b is text that already holds a JSON array, and c is text containing
        // quotes.
        List<NameValuePair> pairs = new ArrayList<>(Arrays.asList(
                new NameValuePair("a", null), new NameValuePair("b", "[1,2]"), new NameValuePair("c", "say \"hi\"")));
        client.post("/body", pairs);
        // The null and the array text are written unquoted, while c is quoted and its inner quotes
        // are escaped.
        assertEquals("{\"a\":null,\"b\":[1,2],\"c\":\"say \\\"hi\\\"\"}", server.takeRequest().getBody().readUtf8());
        // delete is given a plain string instead of a list of pairs, and it still sends an empty
        // object as the body.
        client.delete("/body", "not a list");
        RecordedRequest delete = server.takeRequest();
        assertEquals("DELETE", delete.getMethod());
        assertEquals("{}", delete.getBody().readUtf8());
    }

    @Test
    public void listsAreParsedSortedAndFiltered() {
        freshToken("t1");
        // The response lists contact id 2 before id 1; the assertions expect id 1 first, which
        // fits ordering by name.
        server.answer("GET", "/user/contacts?limit=9999", 200, "application/json",
                "{\"contacts\":[{\"id\":2,\"name\":\"Bert\",\"fields\":[{\"field\":\"0701\",\"type\":\"mobile\"}]},{\"id\":1,\"name\":\"Anna\",\"fields\":[]}]}");
        server.answer("GET", "/company/queues", 200, "application/json",
                "[{\"id\":1,\"name\":\"Support\",\"pbx_queue_number\":\"300\",\"member_total\":5,\"member_available\":\"2\"}]");
        // Four users come in and three are expected back. The entry with a null id is dropped. The
        // two users who share a first name come first, in surname order, which fits sorting by
        // first name and then surname.
        server.answer("GET", "/company/users", 200, "application/json",
                "[{\"id\":3,\"name\":\"Bo\",\"surname\":\"Ek\",\"extension\":\"203\",\"status\":1},{\"id\":null,\"name\":\"Ghost\"},"
                        + "{\"id\":1,\"name\":\"Anna\",\"surname\":\"Strom\"},{\"id\":2,\"name\":\"Anna\",\"surname\":\"Berg\",\"pbx_avatar_id\":\"a2\"}]");

        List<Contact> contacts = helper().getContacts();
        assertEquals("Anna", contacts.get(0).getContactName());
        assertEquals("2", contacts.get(1).getContactId());

        Queue queue = helper().getQueues().get(0);
        assertEquals("300", queue.getNumber());
        // member_total arrives as a number and member_available as the string 2; both are read as
        // ints.
        assertEquals(5, queue.getMemberTotal());
        assertEquals(2, queue.getMemberAvailable());

        List<User> users = helper().getUsers();
        assertEquals(3, users.size());
        assertEquals("Berg", users.get(0).getLastName());
        assertEquals("a2", users.get(0).getAvatarId());
        assertEquals("Strom", users.get(1).getLastName());
        assertEquals("203", users.get(2).getExtension());
        // The numeric status 1 is read back as the string 1.
        assertEquals("1", users.get(2).getStatus());
    }

    @Test
    public void channelOperationsReachTheirPathsWithTheirBodies() throws Exception {
        freshToken("t1");
        // Each row holds a method, a path and the expected body, in the order the helper calls
        // below make them; the checking loop depends on that order.
        String[][] expected = {
                {"POST", "/channel/ch-1/hold", "{}"}, {"DELETE", "/channel/ch-1/hold", "{}"},
                {"POST", "/channel/ch-1/record", "{}"}, {"POST", "/recording/live/rec-1/stop", "{}"},
                {"POST", "/channel/ch-1/dtmf", "{\"digit\":\"5\"}"}, {"POST", "/channel/ch-1/waiton/u1", "{}"},
                {"POST", "/channel/ch-1/transfer", "{\"exten\":\"200\"}"}, {"POST", "/channel/ch-1/atxfer", "{\"exten\":\"201\"}"},
                {"POST", "/channel/ch-1/atxfer/transfer", "{}"}, {"DELETE", "/channel/ch-1/atxfer", "{}"},
                {"POST", "/user/profile/5/override", "{}"}, {"POST", "/user/profile/0/override", "{}"}};
        // Every row is also registered as a 200 answer with an empty object body, so each
        // operation sees success.
        for (String[] call : expected) server.answer(call[0], call[1], 200, "application/json", "{}");
        ApiHelper helper = helper();
        assertTrue(helper.toggleHold(true, "ch-1"));
        assertTrue(helper.toggleHold(false, "ch-1"));
        assertTrue(helper.startRecording("ch-1"));
        assertTrue(helper.stopRecording("rec-1"));
        helper.sendDigit("ch-1", "5");
        assertTrue(helper.putCallWaitOnUser("ch-1", "u1"));
        assertTrue(helper.transferCall(false, "ch-1", "200"));
        assertTrue(helper.transferCall(true, "ch-1", "201"));
        assertTrue(helper.transferCallAttendedConfirm("ch-1"));
        assertTrue(helper.transferCallAttendedCancel("ch-1"));
        helper.setProfileOverride("5");
        // clearOverride posts to the same override path with profile 0.
        helper.clearOverride();
        // takeRequest returns requests in arrival order, so the i-th row must match the i-th call
        // made above.
        for (String[] call : expected) {
            RecordedRequest request = server.takeRequest();
            assertEquals(call[0] + " " + call[1], request.getMethod() + " " + request.getPath());
            assertEquals(call[2], request.getBody().readUtf8());
        }
        // A path the server does not know answers 404, which reads as failure.
        assertFalse(helper.startRecording("ch-9"));
    }

    @Test
    public void managersDeliverTheirListsToTheNamedCallbacks() throws Exception {
        freshToken("t1");
        server.answer("GET", "/user/calls", 200, "application/json", CALLS);
        server.answer("GET", "/user/contacts?limit=9999", 200, "application/json", "{\"contacts\":[{\"id\":1,\"name\":\"Anna\"}]}");
        server.answer("GET", "/company/users", 200, "application/json", "[{\"id\":1,\"name\":\"Anna\"}]");
        server.answer("GET", "/company/queues", 200, "application/json", "[{\"id\":1,\"name\":\"Support\"}]");
        // Expects one callback each for calls, contacts, users and queues, four in all.
        Recorder recorder = new Recorder(4);
        new CallsApiManager(recorder, helper()).getCalls();
        ContactApiManager contacts = new ContactApiManager(recorder, helper());
        contacts.fetchContacts();
        contacts.fetchUsers();
        new QueuesApiManager(recorder, helper()).fetchQueues();
        // Waits up to five seconds for all four lists; the fields are read only after the latch
        // reaches zero.
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        assertEquals("ch-2", recorder.calls.get(0).getLocalId());
        assertEquals("Anna", recorder.contacts.get(0).getContactName());
        assertEquals("Anna", recorder.users.get(0).getFirstName());
        assertEquals("Support", recorder.queues.get(0).getName());
    }

    /**
     * Stores each list a manager delivers and counts down once per list; the remaining callbacks
     * ignore their arguments.
     */
    static final class Recorder implements ClientCallback {
        final CountDownLatch done;
        volatile List<CallInfo> calls;
        volatile List<Contact> contacts;
        volatile List<Queue> queues;
        volatile List<User> users;

        Recorder(int expected) {
            done = new CountDownLatch(expected);
        }

        public void onCalls(List<CallInfo> list) { calls = list; done.countDown(); }
        public void onContacts(List<Contact> list) { contacts = list; done.countDown(); }
        public void onQueues(List<Queue> list) { queues = list; done.countDown(); }
        public void onUsers(List<User> list) { users = list; done.countDown(); }
        public void onTransfer(String number) { }
        public void onWaitOnUser(String userId) { }
        public void onDigit(String digit) { }
        public void onAttendedTransfer(String number) { }
    }
}
