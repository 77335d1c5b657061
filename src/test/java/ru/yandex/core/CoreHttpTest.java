/*
 * Tests the HTTP paths against a local HttpServer that answers each request with an echo of its
 * method, URI, X-Test header and body. HttpImpl streams a response to the native side in logged
 * chunks. HttpNativeExcange requests either run queued on HttpEngine's threads in priority order,
 * or run synchronously and return a holder. The reachability listener signals network changes.
 * Paths go into received in arrival order, and each /block request holds its worker on the blocked
 * semaphore until the test releases a permit, which lets the priority test fill every engine
 * thread.
 */
package ru.yandex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.core.NativeStandin.await;
import static ru.yandex.core.NativeStandin.lines;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Reachability, HttpImpl and HttpNativeExcange (queued by HttpEngine, and synchronous). */
@RunWith(RobolectricTestRunner.class)
public class CoreHttpTest {

    private HttpServer server;
    private String url;
    /**
     * The server's pool threads fill this list, so it is synchronized.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * It starts with no permits, so every /block request waits until a release.
     */
    private final Semaphore blocked = new Semaphore(0);

    /** Answers "METHOD /path?query header request-body"; /block waits for a permit first. */
    @Before
    public void start() throws Exception {
        NativeStandin.init();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each blocked request its own thread, so other requests are still
        // served while some wait.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange x) -> {
            // The path is recorded before any wait, so the test can see blocked requests arrive.
            received.add(x.getRequestURI().getPath());
            if (x.getRequestURI().getPath().equals("/block")) {
                blocked.acquireUninterruptibly();
            }
            byte[] body = (x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Test")
                    + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
            x.sendResponseHeaders(200, body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() throws Exception {
        // Ten permits free any request still blocked so that the server can stop; JUnit makes a
        // new instance, and so a new semaphore, for each test.
        blocked.release(10);
        server.stop(0);
        NativeStandin.reset();
    }

    @Test
    public void httpImplGetStreamsTheBodyToTheNativeSide() throws Exception {
        HttpImpl http = new HttpImpl();
        // The base URL and path are joined with a trailing slash, as the echoed /data/ shows.
        http.setUrl(url, "data");
        // This parameter is 1502 characters long, so the echoed body of 1539 bytes needs more than
        // one write.
        String big = "b=" + "0123456789".repeat(150);
        http.setGetParams(new String[] {"a=1", big});
        // The header is split at its first colon only, so the value keeps the colon of its URL.
        http.setHeaders(new String[] {"X-Test:http://example.org/a"});
        assertTrue(http.get(77));
        assertTrue(lines().contains("setHttpStatus 77 200"));
        String expected = "GET /data/?a=1&" + big + " http://example.org/a ";
        StringBuilder body = new StringBuilder();
        for (String line : lines()) {
            if (line.startsWith("writeInputStream 77 ")) {
                // Each line holds writeInputStream, the handle, the length and the data; the
                // prefix takes indices 0 to 19, so the first space from 20 ends the length, which
                // holds for a two-digit handle.
                body.append(line.substring(line.indexOf(' ', 20) + 1));
            }
        }
        assertEquals(expected, body.toString());
        // The first chunk is exactly 1024 bytes.
        assertTrue(lines().contains("writeInputStream 77 1024 " + expected.substring(0, 1024)));

        HttpImpl emptyPath = new HttpImpl();
        emptyPath.setUrl(url, "");
        emptyPath.setGetParams(new String[] {"a=1"});
        assertTrue(emptyPath.get(78));
        // An empty path gives a bare slash; the 15 bytes are GET /?a=1, null for the missing
        // header, and an empty body.
        assertTrue(lines().contains("writeInputStream 78 15 GET /?a=1 null "));
    }

    @Test
    public void engineRunsQueuedRequestsByPriority() throws Exception {
        // One /block request per engine thread leaves every worker waiting.
        for (int i = 0; i < HttpEngine.THREADS; i++) {
            request(i, 0, "/block").start();
        }
        // Waiting until all of them reach the server makes sure the next two requests are queued
        // rather than running.
        while (received.size() < HttpEngine.THREADS) {
            Thread.sleep(10);
        }
        // The priority-1 request is queued before the priority-5 one.
        request(10, 1, "/low").start();
        request(11, 5, "/high").start();
        // One permit frees one worker, and it takes the priority-5 request first although that
        // request was queued later.
        blocked.release();
        String high = "GET /high?k=v yes ";
        // The body line holds the handle, offset 0, the length and the echoed text.
        await("didReceiveBodyData 11 0 " + high.length() + " " + high);
        assertEquals("/high", received.get(HttpEngine.THREADS));
        blocked.release();
        await("didFinish 10 200");
        assertEquals("/low", received.get(HttpEngine.THREADS + 1));
        assertTrue(lines().contains("registerCurrentThread"));
    }

    @Test
    public void synchronousRequestPostsAndCollectsTheAnswer() {
        // After the two handles and the priority come 5000, the method, the URL and the body, then
        // parallel arrays of parameter names and values and of header names and values.
        HttpNativeExcange.SyncResponseHolder answer = HttpNativeExcange.create(5, 5, 0, 5000, "POST", url + "/post",
                "hi".getBytes(), new String[0], new String[0], new String[] {"X-Test"}, new String[] {"yes"})
                .sendSynchronousRequest();
        assertEquals(0, answer.errorCode);
        assertEquals(200, answer.statusCode);
        // errorCode 0 with status 200, and the data is the echo of the POST with its header and
        // body.
        assertEquals("POST /post yes hi", new String(answer.data));

        answer = HttpNativeExcange.create(6, 6, 0, 5000, "GET", url + "/a%20b?x=%26y", new byte[0],
                new String[] {"k"}, new String[] {"v"}, new String[] {"X-Test"}, new String[] {"yes"}).sendSynchronousRequest();
        // Parameters are added to an existing query with &, and the escapes already in the URL are
        // sent unchanged.
        assertEquals("GET /a%20b?x=%26y&k=v yes ", new String(answer.data));
    }

    @Test
    public void reachabilityListenerSignalsOnlyChanges() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The status is 1 on Wi-Fi and 2 on mobile.
        assertEquals(1, CoreApplication.getNetworkReachabilityStatus());
        ((NetworkReachabilityListener) CoreApplication.createNetworkReachabilityListener(9)).start();
        // Only changes count: two Wi-Fi broadcasts in a row and then the switch to mobile give two
        // signals in all, as asserted below.
        broadcast();
        broadcast();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, CoreApplication.getNetworkReachabilityStatus());
        broadcast();
        assertEquals(2, Collections.frequency(lines(), "NetworkReachabilityListener.signal 9"));
    }

    private static void broadcast() {
        // Idling the main looper runs the receivers for the broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HttpNativeExcange request(long handle, int priority, String path) {
        // Every request made here carries the same parameter and header, so the echo shows ?k=v
        // and yes.
        return HttpNativeExcange.create(handle, handle, priority, 5000, "GET", url + path, new byte[0],
                new String[] {"k"}, new String[] {"v"}, new String[] {"X-Test"}, new String[] {"yes"});
    }
}
