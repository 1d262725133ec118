/*
 * Checks PCT HTTP requests against a LoopbackServer: a request before initPCT is refused, and
 * after it both the short and the long request form get the server's answer. into adapts the
 * callback interface to a CompletableFuture, so the test can wait with a timeout.
 */
package com.dratatix.stream.rapid.pct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pct.core.api.PctApi;
import com.pct.core.api.PctParams;
import com.pct.core.api.PctRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PctHttpTest {

    /**
     * A response gives "status body", with byte[] bodies decoded as UTF-8 and other bodies
     * converted by string concatenation. A failure gives "failed message".
     */
    private static PctApi.ITaskCallBack into(CompletableFuture<String> answer) {
        return new PctApi.ITaskCallBack() {
            public void onResponse(long taskId, int statusCode, Map<String, String> headers, Object body) {
                answer.complete(statusCode + " " + (body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8) : body));
            }

            public void onFailure(long taskId, int errorCode, String message) {
                answer.complete("failed " + message);
            }
        };
    }

    @Test
    public void bothRequestFormsGetTheServersAnswerOnlyAfterInit() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            CompletableFuture<String> early = new CompletableFuture<>();
            // Before initPCT a request is refused with -1 and the version is empty.
            assertEquals(-1, RapidAgentPCTSDK.httpRequest(new PctRequest("GET", server.url("/early"), null, null), into(early)));
            assertEquals("", RapidAgentPCTSDK.getVersion());

            RapidAgentPCTSDK.initPCT(RuntimeEnvironment.getApplication(), "vno1", new PctParams());
            assertEquals("1.0.0-standin", RapidAgentPCTSDK.getVersion());

            CompletableFuture<String> plain = new CompletableFuture<>();
            // A request that was started gets a positive task id.
            long task = RapidAgentPCTSDK.httpRequest(new PctRequest("GET", server.url("/a"), null, null), into(plain));
            assertTrue(task > 0);
            // The GET has no body, so the echo after status 200 is just "GET:".
            assertEquals("200 GET:", plain.get(5, TimeUnit.SECONDS));

            CompletableFuture<String> bytes = new CompletableFuture<>();
            // The long form names the BYTES response type and a 3000 timeout. The body reaches the
            // callback as byte[] and decodes to the echo.
            RapidAgentPCTSDK.httpRequest(new PctRequest("POST", server.url("/b"), Map.of("Content-Type", "text/plain"),
                    "hello".getBytes(StandardCharsets.UTF_8)), PctApi.RspType.BYTES, 3000, into(bytes));
            assertEquals("200 POST:hello", bytes.get(5, TimeUnit.SECONDS));
            // The request made before init was dropped: its callback never ran, even after init
            // and two later requests.
            assertTrue(!early.isDone());
        }
    }
}
