/*
 * Checks that ApiManager.postEndDeviceConfig reports onError in two cases: when a local HttpServer
 * answers every request with 401 and no body, and when that server has been stopped so nothing
 * listens on its port. The callback puts each outcome on a queue, and nextResult waits for them
 * one at a time.
 */
package org.linphone.plx.api;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiManager's errors, against a local server playing the device. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private HttpServer server;
    private String base;
    /**
     * The blocking queue lets the test thread wait for callbacks that arrive asynchronously, in
     * the order they came.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final ApiCallback callback = new ApiCallback() {
        @Override
        public void onSuccess(String response) {
            results.add("success:" + response);
        }

        @Override
        public void onError() {
            results.add("error");
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        // base holds only host and port, with no scheme, and is passed to ApiManager in that form.
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String nextResult() throws InterruptedException {
        // Waits up to 10 seconds, so a callback that never comes yields null and fails the
        // assertEquals instead of hanging the test.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void refusedRequestsAndUnreachableDevicesReportAnError() throws Exception {
        ApiManager.postEndDeviceConfig(base, "expired", callback);
        assertEquals("error", nextResult());

        // Once the server is stopped its port is unbound, so the second request has nothing to
        // connect to.
        server.stop(0);
        ApiManager.postEndDeviceConfig(base, "s1", callback);
        assertEquals("error", nextResult());
    }
}
