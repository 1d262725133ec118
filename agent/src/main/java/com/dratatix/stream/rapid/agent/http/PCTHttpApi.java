/*
 * Turns the callback-based RapidAgentPCTSDK.httpRequest into the blocking FallbackEndpoint.post.
 * The request goes out with a callback that completes a CompletableFuture, and the calling thread
 * then waits on that future. A 2xx status yields the body as a string, and any other status
 * becomes an HttpResponseException. A transport failure, a negative task id, a timeout or an
 * interrupt each surface as an IOException.
 */
package com.dratatix.stream.rapid.agent.http;

import com.dratatix.stream.rapid.agent.exception.HttpResponseException;
import com.dratatix.stream.rapid.agent.httpclient.FallbackEndpoint;
import com.dratatix.stream.rapid.pct.RapidAgentPCTSDK;
import com.pct.core.api.PctApi;
import com.pct.core.api.PctRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Posts through the PCT transport, RapidAgentPCTSDK.httpRequest.
 */
public class PCTHttpApi implements FallbackEndpoint {
    private final int timeoutMs;

    public PCTHttpApi(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String post(String url, Map<String, String> headers, String body) throws IOException {
        // The future is the only state shared between the caller's thread and the callback, and
        // whichever completion comes first wins.
        CompletableFuture<String> answer = new CompletableFuture<>();
        PctRequest request = new PctRequest("POST", url, headers, body.getBytes(StandardCharsets.UTF_8));
        // timeoutMs is given to the transport here and also bounds the wait below.
        long taskId = RapidAgentPCTSDK.httpRequest(request, PctApi.RspType.STRING, timeoutMs, new PctApi.ITaskCallBack() {
            @Override
            public void onResponse(long id, int statusCode, Map<String, String> responseHeaders, Object responseBody) {
                if (statusCode < 200 || statusCode >= 300) {
                    answer.completeExceptionally(new HttpResponseException(statusCode, String.valueOf(responseBody)));
                } else {
                    answer.complete((String) responseBody);
                }
            }

            @Override
            public void onFailure(long id, int errorCode, String message) {
                answer.completeExceptionally(new IOException("pct request failed " + errorCode + ": " + message));
            }
        });
        // A negative id is reported as an uninitialised transport at once, rather than by waiting
        // on the future.
        if (taskId < 0) {
            throw new IOException("pct is not initialized");
        }
        try {
            return answer.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause so that an HttpResponseException reaches callers as itself, with
            // its statusCode. Any other cause is wrapped in a new IOException.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            // Both a wait longer than timeoutMs and an interrupt of the waiting thread are
            // reported as IOException.
            throw new IOException(e);
        }
    }
}
