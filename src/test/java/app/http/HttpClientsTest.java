/*
 * Tests the shared HTTP client helpers and CbTimer under Robolectric, each test with a fresh
 * MockWebServer. They check that the header client stamps every request and falls back to an
 * address set as a system property when a host can't be resolved, that the proxyless client
 * ignores the JVM's default ProxySelector, and that the buffer time drains with wall-clock time.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String get(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void headerClientStampsEveryRequestAndFallsBackToTheSetAddress() throws Exception {
        System.setProperty("app.http.fallbackAddress", "127.0.0.1");
        server.enqueue(new MockResponse().setBody("fallback"));
        server.enqueue(new MockResponse());
        OkHttpClient client = HeaderHttpClient.getInstance("t0ken", "app1", "player/1.0").getClient();
        // Later arguments are ignored and the first call's client is returned, so the values given
        // first are the ones that stick.
        assertSame(client, HeaderHttpClient.getInstance("other", "other", "other").getClient());

        // The .invalid top-level domain never resolves, so this request reaches the server only
        // through the fallback address.
        assertEquals("fallback", get(client, "http://unresolvable.invalid:" + server.getPort() + "/a"));
        get(client, server.url("/b").toString());
        // Both the fallback request and the direct one must carry all three headers.
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("player/1.0", request.getHeader("User-Agent"));
            assertEquals("t0ken", request.getHeader("token"));
            assertEquals("app1", request.getHeader("appid"));
        }
    }

    @Test
    public void proxylessClientGoesDirectWhenTheJvmHasAProxy() throws Exception {
        ProxySelector saved = ProxySelector.getDefault();
        // The default selector is JVM-wide, so any client that consults it would be sent to a port
        // where nothing answers.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // nothing listens there
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            server.enqueue(new MockResponse().setBody("direct"));
            // Getting the body back shows the client connected directly.
            assertEquals("direct", get(ProxylessHttpClient.getClient(), server.url("/").toString()));
        } finally {
            // Restored so that later tests get the JVM's own selector back.
            ProxySelector.setDefault(saved);
        }
    }

    @Test
    public void bufferTimeDrainsWithWallClockTime() throws Exception {
        CbTimer timer = CbTimer.getInstance();
        // Resetting first makes the drain count from now.
        timer.reset();
        timer.setBufferTime(5);
        Thread.sleep(300);
        float left = timer.getBufferTime();
        // About 5 - 0.3 = 4.7 seconds should remain, and the bounds leave room for the sleep
        // running over.
        assertTrue(left > 3 && left < 4.8f);
        timer.setBufferTime(0.1f);
        // 0.1 less the 0.3 or more seconds already elapsed is negative, so the value is clamped to
        // 0.
        assertEquals(0, timer.getBufferTime(), 0);
    }
}
