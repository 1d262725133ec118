/*
 * Checks that metrics from PCT HTTP requests made before a metric callback exists are held, then
 * replayed in order once one is set, and that later metrics go straight to the callback. request
 * makes one GET to a LoopbackServer and blocks until it finishes.
 */
package com.dratatix.stream.rapid.pct;

import static org.junit.Assert.assertEquals;

import com.pct.core.api.PctApi;
import com.pct.core.api.PctParams;
import com.pct.core.api.PctRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PctMetricTest {

    /**
     * Sends a GET and waits up to 5 s for either callback. The result of the wait is ignored, so a
     * timeout does not stop the test.
     */
    private static void request(String url) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        RapidAgentPCTSDK.httpRequest(new PctRequest("GET", url, null, null), new PctApi.ITaskCallBack() {
            public void onResponse(long taskId, int statusCode, Map<String, String> headers, Object body) {
                done.countDown();
            }

            public void onFailure(long taskId, int errorCode, String message) {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void cachedEventsAreReplayedInOrderThenLaterOnesPassStraightOn() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            RapidAgentPCTSDK.initPCT(RuntimeEnvironment.getApplication(), "vno7", new PctParams());
            // Both requests finish before any metric callback exists, so their metrics must be
            // held.
            request(server.url("/first"));
            request(server.url("/second"));

            List<String> seen = new CopyOnWriteArrayList<>();
            // Setting the callback replays the held events synchronously: the assertion right
            // after it already sees both, in request order.
            RapidAgentPCTSDK.setMetricCallback((event, metrics) ->
                    seen.add(event + " " + metrics.get("url") + " " + metrics.get("vno_id")));
            assertEquals(List.of("pct_http_request " + server.url("/first") + " vno7",
                    "pct_http_request " + server.url("/second") + " vno7"), seen);

            request(server.url("/third"));
            // The short sleep gives the third metric time to arrive after the response callback
            // has released the latch.
            Thread.sleep(100);
            // The third metric is at index 2, after the two replayed events.
            assertEquals("pct_http_request " + server.url("/third") + " vno7", seen.get(2));
        }
    }
}
