/*
 * Runs the patcher's network client under Robolectric against a real loopback HTTP server. The
 * tests check how replies, HTTP errors, timeouts and error reports reach callers, and how the
 * local file check and the shard connection rules behave. setUp starts the server with fixed
 * endpoints, points NXNetwork's report URL at it and clears NXNetwork's static handler and queue
 * so that each test builds its own. tearDown unblocks the slow endpoint and stops the server,
 * looper and queue. Replies arrive on the main looper, so the helpers poll by idling it between
 * short sleeps, and reports are read from a queue that the report endpoint fills.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.security.ProviderInstaller;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class NXNetworkTest {
    /**
     * Matches the shard pattern that LocalShard209.local accepts; the tests derive near variants
     * from it by string replacement, such as dropping the m1234 segment, changing 209_209 or
     * escaping the port colon.
     */
    private static final String SHARD_URL =
            "http://203.0.113.30:8/dof/555/an/m1234/patch_main/bundles/script_compressed_kor_209_209_u_p.bytes";

    /**
     * Bodies posted to /reportlog, added on the server's threads and drained by report() on the
     * test thread.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * Opened by /slow as soon as the request reaches the server, so the timeout test knows the
     * call is in flight.
     */
    private final CountDownLatch slowCalled = new CountDownLatch(1);
    /**
     * Holds back /slow's reply; tearDown counts it down so a blocked handler thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host app's manifest, merged with play-services-basement's, names the services version
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // The bundle goes into Robolectric's stored package info for this app, where later package
        // manager lookups find it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the server local to
        // the test machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/reportlog", ex -> {
            reports.add(body(ex));
            reply(ex, 200, "ok");
        });
        server.createContext("/echo", ex -> {
            String body = body(ex);
            // An empty request body is written as JSON null, so a GET echoes
            // {"method":"GET","body":null}, while a POST of {"version":3} echoes that object under
            // body.
            reply(ex, 200, "{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}");
        });
        // /status/<code>/<body>: error, empty, text or (none) a page
        server.createContext("/status/", ex -> {
            // Appending /none gives a default body kind: /status/503 becomes /status/503/none and
            // splits into "", status, 503, none, so parts[2] is the code and parts[3] selects the
            // HTML page. For /status/400/error, parts[3] stays error.
            String[] parts = (ex.getRequestURI().getPath() + "/none").split("/");
            String body = parts[3].equals("error") ? "{\"error\":{\"code\":7,\"message\":\"bad version\"}}"
                    : parts[3].equals("empty") ? "{}" : parts[3].equals("text") ? "not json" : "<p>failed</p>";
            reply(ex, Integer.parseInt(parts[2]), body);
        });
        server.createContext("/slow", ex -> {
            slowCalled.countDown();
            try {
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "{}");
        });
        // A cached pool lets /slow block one thread while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Error reports from the client go to this server instead of the usual endpoint.
        NXNetwork.REPORT_API_URL = base + "/reportlog";
        // a fresh network thread and queue for each test, as on a fresh start of the app
        staticField("_netHandler").set(null, null);
        staticField("_queue").set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Released first, so a /slow handler that is still waiting can reply and its thread can
        // end.
        release.countDown();
        server.stop(0);
        Handler handler = (Handler) staticField("_netHandler").get(null);
        // quitSafely lets messages that are already due run before the network looper ends.
        if (handler != null) handler.getLooper().quitSafely();
        RequestQueue queue = (RequestQueue) staticField("_queue").get(null);
        if (queue != null) queue.stop();
    }

    /**
     * Reflective access to NXNetwork's private statics, used to reset them between tests and to
     * reach the live queue.
     */
    private static Field staticField(String name) throws NoSuchFieldException {
        Field field = NXNetwork.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        // The length is sent up front, so the reply has a fixed Content-Length; the JSON content
        // type is sent on every reply, including HTML and plain text bodies.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // Volley hands its replies over on the main looper, which the test runs.
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 500 rounds of idling plus a 20 ms sleep, about 10 s, before failing with "no
        // answer".
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    /**
     * Sends a body-less GET and returns the JSON that the complete handler received.
     */
    private JSONObject get(String url) throws InterruptedException {
        AtomicReference<NXResponse> response = new AtomicReference<>();
        NXNetwork.sendRequest(app, new NXRequest(NXNetwork.Methods.GET, url, null, response::set));
        return await(response).getJson();
    }

    private JSONObject report() throws Exception {
        // Idles the main looper too, since a report may only be sent once a reply has been
        // handled; gives up after about 5 s.
        for (int i = 0; i < 250 && reports.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String report = reports.poll();
        assertNotNull("no report", report);
        return new JSONObject(report);
    }

    /**
     * Compares both the code and the message, and prints the whole JSON when the error object is
     * missing.
     */
    private static void assertError(JSONObject json, NXPatcher.Error expected) {
        JSONObject error = json.optJSONObject("error");
        assertNotNull(json.toString(), error);
        assertEquals(expected.getCode(), error.optInt("code"));
        assertEquals(expected.getMessage(), error.optString("message"));
    }

    @Test
    public void requestReturnsServerJsonToCompleteHandler() throws Exception {
        JSONObject got = get(base + "/echo");
        assertEquals("GET", got.getString("method"));
        assertTrue(got.isNull("body"));

        AtomicReference<NXResponse> response = new AtomicReference<>();
        NXNetwork.sendRequest(app, NXNetwork.Methods.POST, base + "/echo",
                new JSONObject().put("version", 3), response::set);
        JSONObject posted = await(response).getJson();
        assertEquals("POST", posted.getString("method"));
        assertEquals(3, posted.getJSONObject("body").getInt("version"));
    }

    @Test
    public void volleyErrorsBecomePatcherErrors() throws Exception {
        int closedPort;
        // Binding a socket and closing it at once leaves a loopback port with nothing listening,
        // so the request is refused and must map to connectionError.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertError(get("http://127.0.0.1:" + closedPort + "/echo"), NXPatcher.Error.connectionError());
        // A 503 with an HTML body becomes serverFailed, with the status passed as text.
        assertError(get(base + "/status/503"), NXPatcher.Error.serverFailed("503"));

        // A 400 whose body holds its own error object is passed through with the status added,
        // keeping the server's code 7 and its message.
        JSONObject refused = get(base + "/status/400/error");
        assertEquals(400, refused.getInt("status"));
        assertEquals(7, refused.getJSONObject("error").getInt("code"));
        assertEquals("bad version", refused.getJSONObject("error").getString("message"));
        // A 403 whose JSON body has no error gets serverFailed("403") added next to its status.
        JSONObject denied = get(base + "/status/403/empty");
        assertEquals(403, denied.getInt("status"));
        assertError(denied, NXPatcher.Error.serverFailed("403"));
        // None of the cases above produces a report.
        assertTrue(reports.isEmpty());

        // answers the client does not expect are reported as well
        assertError(get(base + "/status/404"), NXPatcher.Error.unexpectedNetworkResponse());
        // The 404 with an HTML body is reported, with Volley's ClientError named in the detail.
        assertTrue(report().getString("detail").contains("ClientError"));
        assertError(get(base + "/status/401/text"), NXPatcher.Error.unexpectedNetworkResponse());
        JSONObject report = report();
        // The detail is a JSONException stack trace and leaves out the response text itself.
        assertTrue(report.getString("detail").startsWith("org.json.JSONException\n\tat "));
        assertFalse(report.getString("detail").contains("not json"));
    }

    @Test
    public void requestTimesOutOnAndroidClock() throws Exception {
        AtomicReference<NXResponse> response = new AtomicReference<>();
        NXNetwork.sendRequest(app, new NXRequest(NXNetwork.Methods.GET, base + "/slow", null, response::set));
        assertTrue(slowCalled.await(10, TimeUnit.SECONDS));
        // Waits up to about 5 s for the client's network thread to enter a timed wait, so that the
        // clock jump lands after that wait has started.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                t.getName().equals("com.callalin.pub.bar.network") && t.getState() == Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(10);
        }

        // the request waits up to 150 s of Android's clock: move it on and wake the waiting future
        ShadowSystemClock.advanceBy(Duration.ofSeconds(151));
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        // The pending request is taken from Volley's private set of current requests, where the
        // /slow GET is the only request in flight.
        Request<?> pending = (Request<?>) ((java.util.Set<?>) current.get(staticField("_queue").get(null))).iterator().next();
        Field listener = com.android.volley.toolbox.JsonRequest.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The request's listener is the object the network thread waits on, and notifying it wakes
        // that thread so it reads the advanced clock.
        Object future = listener.get(pending);
        for (int i = 0; i < 100 && response.get() == null; i++) {
            // notifyAll needs the monitor to be held; the loop repeats for about 2 s until the
            // handler has a response.
            synchronized (future) {
                future.notifyAll();
            }
            Thread.sleep(20);
        }
        assertError(response.get().getJson(), NXPatcher.Error.timedOut());
    }

    @Test
    public void reportErrorPostsMessageAndDetail() throws Exception {
        get(base + "/echo"); // reports go out on the client's running network thread
        // The posted report carries the given message and detail plus the build's log type and
        // service version.
        NXReport.getInstance().reportError("patch failed", "at step 2");
        JSONObject report = report();
        assertEquals("patch failed", report.getString("message"));
        assertEquals("at step 2", report.getString("detail"));
        assertEquals(BuildConfig.REPORT_LOG_TYPE, report.getString("type"));
        assertEquals(BuildConfig.SERVICE_VERSION, report.getString("version"));
    }

    @Test
    public void requestRunsWhenSecurityProviderCannotBeInstalled() throws Exception {
        // Robolectric has no Play services, so installing the provider throws; the request must
        // still go through.
        assertThrows(GooglePlayServicesNotAvailableException.class, () -> ProviderInstaller.installIfNeeded(app));
        assertEquals("GET", get(base + "/echo").getString("method"));
    }

    @Test
    public void direct209FallsBackToLocalFileCheck() throws Exception {
        byte[] data = "patch bytes".getBytes(StandardCharsets.UTF_8);
        String md5 = Direct209.hex(MessageDigest.getInstance("MD5").digest(data));
        String path = "patch_main/bundles/ui.bytes";
        // The file is written where NXFileManager resolves the patch path, which is where
        // Direct209.check looks.
        Files.write(NXFileManager.getResourceFilePath(app, path).toPath(), data);

        // With the last argument true, a matching size and MD5 pass. With it false, a mismatched
        // MD5 still passes, while a wrong size, a missing file or a null file fail.
        assertTrue(Direct209.check(app, new NXPatcherFile(path, base + "/ui", data.length, md5), true));
        String wrongMd5 = "00000000000000000000000000000000";
        assertTrue(Direct209.check(app, new NXPatcherFile(path, base + "/ui", data.length, wrongMd5), false));
        assertFalse(Direct209.check(app, new NXPatcherFile(path, base + "/ui", data.length, wrongMd5), true));
        assertFalse(Direct209.check(app, new NXPatcherFile(path, base + "/ui", data.length + 1, md5), false));
        assertFalse(Direct209.check(app, new NXPatcherFile("patch_main/missing.bytes", base, 1, md5), false));
        assertFalse(Direct209.check(app, null, false));

        // the shard's own path, with a URL off the fixed pattern, takes the same check
        Files.write(NXFileManager.getResourceFilePath(app, Direct209.PATH).toPath(), data);
        assertTrue(Direct209.check(app, new NXPatcherFile(Direct209.PATH, base + "/shard", data.length, md5), true));
        assertFalse(Direct209.check(app, new NXPatcherFile(Direct209.PATH, base + "/shard", data.length, wrongMd5), true));
    }

    @Test
    public void localShardOpensOnlyLocalOrHttps() throws Exception {
        // local accepts the shard URL with or without the m1234 segment, but not with 201_201 in
        // place of 209_209.
        assertTrue(LocalShard209.local(SHARD_URL));
        assertTrue(LocalShard209.local(SHARD_URL.replace("m1234/", "")));
        assertFalse(LocalShard209.local(SHARD_URL.replace("209_209", "201_201")));

        // The port colon written as %3A is decoded, so the opened connection carries the plain
        // shard URL, and it does not follow redirects.
        URLConnection local = LocalShard209.open(new URL(SHARD_URL.replace(":8/", "%3A8/")));
        assertEquals(SHARD_URL, local.getURL().toExternalForm());
        assertFalse(((HttpURLConnection) local).getInstanceFollowRedirects());
        // Other hosts open only over HTTPS; a plain http URL throws ProtocolException with "HTTPS
        // required".
        assertTrue(LocalShard209.open(new URL("https://example.org/x")) instanceof HttpsURLConnection);
        ProtocolException refused = assertThrows(ProtocolException.class,
                () -> LocalShard209.open(new URL("http://example.org/x")));
        assertEquals("HTTPS required", refused.getMessage());
    }

    @Test
    public void localShardSetupRefusesOtherPlainConnections() throws Exception {
        // setup accepts a connection opened for the shard URL, but refuses a plain connection to
        // any other address, here the test server, with "Local shard required".
        LocalShard209.setup((HttpURLConnection) LocalShard209.open(new URL(SHARD_URL)), null);
        ProtocolException refused = assertThrows(ProtocolException.class,
                () -> LocalShard209.setup((HttpURLConnection) new URL(base + "/echo").openConnection(), null));
        assertEquals("Local shard required", refused.getMessage());
    }
}
