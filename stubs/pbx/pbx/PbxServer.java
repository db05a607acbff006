// Stand-in for the PBX's servers, which command other machines and are not rebuilt: its REST API
// over HTTPS and its events websocket, both on 127.0.0.1:443 under the host names that the app uses
// (the test JVM's hosts file and trust store point those names here). It answers each request with
// what its caller gives, and records every request and websocket frame that it receives.
package pbx;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class PbxServer implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final CountDownLatch eventsOpen = new CountDownLatch(1);
    private volatile WebSocket events;

    private final WebSocketListener eventsListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            events = webSocket;
            eventsOpen.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
        }
    };

    public PbxServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("pbx.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The events socket lives at /<three digits>/<eight characters>/websocket.
                if (request.getPath().matches("/\\d{3}/[a-z0-9_]{8}/websocket")) {
                    return new MockResponse().withWebSocketUpgrade(eventsListener);
                }
                requests.add(request);
                MockResponse answer = answers.get(request.getMethod() + " " + request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Answers every later request of this method and path (with its query) with this response, which it returns. */
    public MockResponse answer(String method, String path, int status, String contentType, String body) {
        MockResponse answer = new MockResponse().setResponseCode(status).setHeader("Content-Type", contentType).setBody(body);
        answers.put(method + " " + path, answer);
        return answer;
    }

    /** The next request received, in order; null when none comes within five seconds. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    public int requestCount() {
        return requests.size();
    }

    /** The next text frame the events socket received; null when none comes within five seconds. */
    public String takeFrame() throws InterruptedException {
        return frames.poll(5, TimeUnit.SECONDS);
    }

    /** Sends a text frame on the events socket, once a client has opened it. */
    public void send(String frame) throws InterruptedException {
        if (!eventsOpen.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("no events socket");
        events.send(frame);
    }

    @Override
    public void close() throws IOException {
        if (events != null) events.close(1000, null);
        server.shutdown();
    }
}
