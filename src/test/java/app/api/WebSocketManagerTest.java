/*
 * Connects WebSocketManager to a local PbxServer under Robolectric. It checks that the manager
 * first authenticates with the stored token and then turns each pushed event kind into a listener
 * call. The listener puts every result on a blocking queue, so the test can wait up to five
 * seconds for each result in turn and then confirm that nothing else arrived. The server sends an
 * o frame, then a frames whose array holds each event as a JSON-encoded string.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pbx.CallInfo;
import app.pbx.Queue;
import pbx.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {
    private PbxServer server;
    private WebSocketManager manager;
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        server = new PbxServer();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("flutter.auth_token_key", "t1").commit();
        // Clears the manager's static instance so obtain builds one that uses this test's prefs
        // with token t1.
        PbxClientTest.resetSingleton(WebSocketManager.class);
        manager = WebSocketManager.Companion.obtain(prefs);
        manager.setEventListener(new ChannelEventListener() {
            public void onCallsUpdated(List<CallInfo> calls) { received.add(calls); }
            public void onQueueUpdated(Queue queue) { received.add(queue); }
            public void onUserStatusChanged(String userId, String status) { received.add(userId + "=" + status); }
        });
        manager.connect();
    }

    @After
    public void disconnect() throws Exception {
        manager.disconnect();
        server.close();
    }

    /** An event as the PBX sends it: the event array encoded as a string inside a["..."]. */
    private static String event(String name, String body) throws Exception {
        // The inner [name, body] array is turned into a string first, so it arrives escaped inside
        // the outer array.
        String inner = new JSONArray().put(name).put(new JSONObject(body)).toString();
        // For example, event("queue", "{}") gives a["[\"queue\",{}]"].
        return "a" + new JSONArray().put(inner);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void authenticatesThenPassesEachEventKind() throws Exception {
        // The manager's first frame is the authenticate event with the bearer token t1, also
        // encoded as a string inside an array, and it is sent before the server's o frame.
        assertEquals("[\"[\\\"authenticate\\\",{\\\"authorization\\\":\\\"Bearer t1\\\"}]\"]", server.takeFrame());

        server.send("o");
        // The escaped quotes in the queue name check that they survive both levels of encoding;
        // the numeric id 4 is read back as the string 4.
        server.send(event("queue", "{\"queue\":{\"id\":4,\"name\":\"Sales \\\"EU\\\"\",\"member_total\":3,\"member_available\":1}}"));
        Queue queue = (Queue) received.poll(5, TimeUnit.SECONDS);
        assertEquals("4", queue.getQueueId());
        assertEquals("Sales \"EU\"", queue.getName());
        assertEquals(1, queue.getMemberAvailable());

        // Both UserCalls here and usercalls below are accepted, so event names match regardless of
        // case.
        server.send(event("UserCalls", PbxClientTest.CALLS));
        List<CallInfo> calls = (List<CallInfo>) received.poll(5, TimeUnit.SECONDS);
        assertEquals("ch-2", calls.get(0).getLocalId());
        assertEquals("Alice", calls.get(0).getRemoteNamesText());

        server.send(event("userstatus", "{\"pbx_user_id\":7,\"status\":2}"));
        // This status event has no status field, and the polls below show it produces no callback.
        server.send(event("userstatus", "{\"pbx_user_id\":8}"));
        server.send(event("usercalls", "{\"calls\":[]}"));
        assertEquals("7=2", received.poll(5, TimeUnit.SECONDS));
        assertTrue(((List<?>) received.poll(5, TimeUnit.SECONDS)).isEmpty());
        // Only the status 7=2 and the empty calls list arrived, so the event without a status was
        // dropped.
        assertTrue(received.isEmpty());
    }
}
