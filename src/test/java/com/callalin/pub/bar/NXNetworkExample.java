/*
 * Exercises the patcher's network and file code against a loopback HTTP server that records each
 * request as "METHOD URI body" and answers every path with the same JSON. It posts a manifest
 * request and waits for its callback, then sends an error report to the redirected report URL.
 * Finally it writes a file at the patcher's path and checks it with its real size and MD5. The
 * server is stopped in finally, so the port is freed even if a step throws.
 */
package com.callalin.pub.bar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the caller's part against a loopback server, with Robolectric as the Android host, and
 * prints what came back. Run: mvn -q test -Dtest=NXNetworkExample
 */
@RunWith(RobolectricTestRunner.class)
public class NXNetworkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host app's merged manifest names the Play services version
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back for the base URL; backlog 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            byte[] reply = "{\"patch\":\"m1234\",\"files\":1}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A static field, pointed at the loopback server so the report request lands in the
        // received queue.
        NXNetwork.REPORT_API_URL = base + "/reportlog";
        try {
            AtomicReference<NXResponse> response = new AtomicReference<>();
            NXNetwork.sendRequest(app, new NXRequest(NXNetwork.Methods.POST, base + "/api-patch/manifest",
                    new JSONObject().put("version", "v1.1"), response::set));
            // The main looper runs only when idled, so each pass idles it and sleeps 20 ms,
            // waiting up to 500 passes, about ten seconds, for the callback.
            for (int i = 0; i < 500 && response.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // take blocks until the server has recorded a request, so each printed line matches
            // the call just made.
            System.out.println("Server got: " + received.take());
            System.out.println("Response: " + response.get().getJson());

            // No Context or callback is passed, and the request still reaches the same server
            // queue.
            NXReport.getInstance().reportError("patch failed", "example detail");
            System.out.println("Report server got: " + received.take());

            byte[] data = "bundle bytes".getBytes(StandardCharsets.UTF_8);
            String path = "patch_main/bundles/ui.bytes";
            Files.write(NXFileManager.getResourceFilePath(app, path).toPath(), data);
            // The hash is taken from the exact bytes written, so both size and MD5 match; letter
            // case does not matter because the check ignores it.
            String md5 = Direct209.hex(MessageDigest.getInstance("MD5").digest(data));
            System.out.println("Direct209.check fresh: "
                    + Direct209.check(app, new NXPatcherFile(path, base + "/download/" + path, data.length, md5), true));
        } finally {
            server.stop(0);
        }
    }
}
