package org.linphone.plx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ApiManager against a local server. getDeviceConfig and postWifiData reach it through the
 * pref_plx_device_url setting; postEndDeviceConfig through the address it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private HttpServer server;
    private String base;
    private int status = 200;
    private String answer = "{\"body\":{}}";
    private final BlockingQueue<HttpExchange> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(read(exchange.getRequestBody()));
            requests.add(exchange);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_plx_device_url", "http://" + base + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    private HttpExchange nextRequest() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    private String nextResult() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void deviceConfigIsFetchedWithAPlainGet() throws Exception {
        answer = "{\"body\":{\"sessionId\":\"s1\",\"deviceCode\":\"1234\"}}";

        ApiManager.getDeviceConfig(callback);

        HttpExchange request = nextRequest();
        assertEquals("GET", request.getRequestMethod());
        assertEquals("/session/startdeviceconf", request.getRequestURI().getPath());
        assertNull(request.getRequestHeaders().getFirst("Authorization"));
        assertEquals("success:" + answer, nextResult());
    }

    @Test
    public void wifiPasswordIsPostedAsJsonWithTheSessionToken() throws Exception {
        ApiManager.postWifiData(3, "secret", "s1", callback);

        HttpExchange request = nextRequest();
        assertEquals("POST", request.getRequestMethod());
        assertEquals("/wifi", request.getRequestURI().getPath());
        assertEquals("Bearer s1", request.getRequestHeaders().getFirst("Authorization"));
        assertEquals("application/json", request.getRequestHeaders().getFirst("Accept"));
        assertTrue(request.getRequestHeaders().getFirst("Content-Type").startsWith("application/json"));
        assertEquals("{\"wifiId\":3,\"wifiPwd\":\"secret\"}", bodies.take());
        assertTrue(nextResult().startsWith("success:"));
    }

    @Test
    public void endOfConfigurationGoesToTheGivenDeviceAddress() throws Exception {
        ApiManager.postEndDeviceConfig(base, "s1", callback);

        HttpExchange request = nextRequest();
        assertEquals("GET", request.getRequestMethod());
        assertEquals("/session/enddeviceconf", request.getRequestURI().getPath());
        assertEquals("Bearer s1", request.getRequestHeaders().getFirst("Authorization"));
        assertTrue(nextResult().startsWith("success:"));
    }

    @Test
    public void refusedRequestsAndUnreachableDevicesReportAnError() throws Exception {
        status = 401;
        ApiManager.postEndDeviceConfig(base, "expired", callback);
        assertEquals("error", nextResult());

        server.stop(0);
        ApiManager.postEndDeviceConfig(base, "s1", callback);
        assertEquals("error", nextResult());
    }
}
