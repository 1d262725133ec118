/*
 * Two Robolectric tests of the HttpURLConnection client path. The first selects the default client
 * type, inits against the local gateway, and checks that the primary client is a DefaultHttpClient
 * and that init sent exactly one request. The second sets http_rt to 3 and http_ri to 10 and
 * serves two local endpoints: one answers 500 with no body, and one closes the connection without
 * a response. It checks that postWithRetry makes one attempt on the error status, with the
 * HttpResponseException as the cause, while the dropped connection is retried.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratatix.stream.rapid.agent.api.ApiClientHolder;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.exception.HttpResponseException;
import com.dratatix.stream.rapid.agent.httpclient.DefaultHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientDefaultTest {

    @Test
    public void typeZeroCarriesTheGatewayRequestsOverHttpUrlConnection() throws Exception {
        // The client type is set before init, which the check of the holder's primary client
        // relies on.
        RapidAgentSDK.setHttpClientType(RapidAgentSDK.HTTP_CLIENT_TYPE_DEFAULT);
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            assertTrue(ApiClientHolder.httpClient.primaryClient instanceof DefaultHttpClient);
            assertEquals(1, gateway.requests.size());
        }
    }

    @Test
    public void postWithRetryRetriesFailuresButNotHttpErrorStatuses() throws Exception {
        // The values are stored as Long, which is how the test expects the config to hold them.
        AgentConfig.configValues.put("http_rt", 3L);
        AgentConfig.configValues.put("http_ri", 10L);
        RapidAgentHttpClient client = new RapidAgentHttpClient(RapidAgentHttpClient.ClientType.Default);
        AtomicInteger statusHits = new AtomicInteger();
        AtomicInteger dropHits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", exchange -> {
            statusHits.incrementAndGet();
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/drop", exchange -> {
            dropHits.incrementAndGet();
            // Closing without sending headers makes the client see an I/O failure instead of a
            // status.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            try {
                client.postWithRetry(client.primaryClient, base + "/status", Map.of(), "x");
                throw new AssertionError("an error status must throw");
            } catch (IOException e) {
                assertTrue(e.getCause() instanceof HttpResponseException);
                assertEquals(500, ((HttpResponseException) e.getCause()).statusCode);
            }
            // A single hit shows that the error status was not retried.
            assertEquals(1, statusHits.get());
            try {
                client.postWithRetry(client.primaryClient, base + "/drop", Map.of(), "x");
                throw new AssertionError("a dropped connection must throw");
            } catch (IOException e) {
                // One attempt each as the config counts; the error status made one attempt only.
                assertEquals(4, ShadowLog.getLogsForTag("RapidAgentHttpClient").stream()
                        .filter(l -> l.msg.startsWith("postWithRetry error:")).count());
                // Only a lower bound on server hits is checked, not an exact count.
                assertTrue(dropHits.get() >= 3);
            }
        } finally {
            // Stop delay 0 closes the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }
}
